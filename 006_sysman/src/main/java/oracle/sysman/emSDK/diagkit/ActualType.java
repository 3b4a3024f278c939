/*
 * A column type of the internal metrics with the Java type (T) of its values; its simple name
 * ("Long", "String", ...) is that of the Java type.
 */
package oracle.sysman.emSDK.diagkit;

public class ActualType<T> extends ColTypes
{
  ActualType(COLTYPES type, Class<T> javaType)
  {
    super(type, javaType);
  }
}
