/*
 * Answers the value of a named property for StringUtils.doSubstitute; null means the name is not
 * known to this source.
 */
package oracle.sysman.gcagent.common;

public interface PropertiesSource
{
  String getProperty(String name);
}
