/*
 * The types of the columns of the agent's internal (diagnostic) metrics. COLTYPES names each type,
 * and getInstance (or the get<Type>ColInstance shortcuts) gives its one ColTypes object, which
 * writes a value of the type as text: dates (Date or milliseconds) as "yyyy-MM-dd HH:mm:ss,SSS z",
 * everything else as its own text.
 */
package oracle.sysman.emSDK.diagkit;

import java.text.SimpleDateFormat;
import java.util.Date;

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

  public static ColTypes getStringColInstance()
  {
    return COLTYPES.STRING_TYPE.getInstance();
  }

  public static ColTypes getIntegerColInstance()
  {
    return COLTYPES.INTEGER_TYPE.getInstance();
  }

  public static ColTypes getLongColInstance()
  {
    return COLTYPES.LONG_TYPE.getInstance();
  }

  public static ColTypes getFloatColInstance()
  {
    return COLTYPES.FLOAT_TYPE.getInstance();
  }

  public static ColTypes getBooleanColInstance()
  {
    return COLTYPES.BOOLEAN_TYPE.getInstance();
  }

  public static ColTypes getDateColInstance()
  {
    return COLTYPES.DATE_TYPE.getInstance();
  }

  /** The value as text of this type; null stays null. */
  public String toString(Object value)
  {
    if (value == null)
      return null;
    if ((type == COLTYPES.DATE_TYPE || type == COLTYPES.MSEC_DATE_TYPE) && (value instanceof Date || value instanceof Long))
    {
      Date date = (value instanceof Date) ? (Date) value : new Date((Long) value);
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z").format(date);
    }
    return value.toString();
  }

  @Override
  public String toString()
  {
    return type.name();
  }
}
