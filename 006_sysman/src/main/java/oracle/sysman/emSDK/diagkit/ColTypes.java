/*
 * The types of the columns of the agent's internal (diagnostic) metrics. COLTYPES names each type,
 * and getInstance (or the get<Type>ColInstance shortcuts) gives its one ColTypes object (an
 * ActualType of the Java type of its values), which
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
    STRING_TYPE(String.class), INTEGER_TYPE(Integer.class), LONG_TYPE(Long.class), FLOAT_TYPE(Float.class),
    DOUBLE_TYPE(Double.class), BOOLEAN_TYPE(Boolean.class), BYTE_TYPE(Byte.class), DATE_TYPE(Date.class),
    MSEC_DATE_TYPE(Long.class), TARGETID_TYPE(Object.class);

    private COLTYPES(Class<?> javaType)
    {
      instance = new ActualType<Object>(this, (Class<Object>) javaType);
    }

    private final ColTypes instance;

    public ColTypes getInstance()
    {
      return instance;
    }
  }

  private final COLTYPES type;

  private final Class<?> javaType;

  ColTypes(COLTYPES type, Class<?> javaType)
  {
    this.type = type;
    this.javaType = javaType;
  }

  /** The simple name of the Java type of the column's values, e.g. "Long". */
  public String getSimpleName()
  {
    return javaType.getSimpleName();
  }

  public COLTYPES getType()
  {
    return type;
  }

  @SuppressWarnings("unchecked")
  public static ActualType<String> getStringColInstance()
  {
    return (ActualType<String>) COLTYPES.STRING_TYPE.getInstance();
  }

  @SuppressWarnings("unchecked")
  public static ActualType<Integer> getIntegerColInstance()
  {
    return (ActualType<Integer>) COLTYPES.INTEGER_TYPE.getInstance();
  }

  @SuppressWarnings("unchecked")
  public static ActualType<Long> getLongColInstance()
  {
    return (ActualType<Long>) COLTYPES.LONG_TYPE.getInstance();
  }

  @SuppressWarnings("unchecked")
  public static ActualType<Float> getFloatColInstance()
  {
    return (ActualType<Float>) COLTYPES.FLOAT_TYPE.getInstance();
  }

  @SuppressWarnings("unchecked")
  public static ActualType<Boolean> getBooleanColInstance()
  {
    return (ActualType<Boolean>) COLTYPES.BOOLEAN_TYPE.getInstance();
  }

  @SuppressWarnings("unchecked")
  public static ActualType<Date> getDateColInstance()
  {
    return (ActualType<Date>) COLTYPES.DATE_TYPE.getInstance();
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
