/*
 * The types of the columns of the agent's internal (diagnostic) metrics. COLTYPES names each type,
 * and getInstance gives its one ColTypes object.
 */
package oracle.sysman.emSDK.diagkit;

public class ColTypes
{
  public static enum COLTYPES
  {
    STRING_TYPE, INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE, BOOLEAN_TYPE, BYTE_TYPE, DATE_TYPE,
    MSEC_DATE_TYPE, TARGETID_TYPE;

    private final ColTypes instance = new ColTypes(this);

    public ColTypes getInstance()
    {
      return instance;
    }
  }

  private final COLTYPES type;

  private ColTypes(COLTYPES type)
  {
    this.type = type;
  }

  public COLTYPES getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    return type.name();
  }
}
