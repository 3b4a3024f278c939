/*
 * One attribute (name and value) of an XML tag that the XMLWriter writes.
 */
package oracle.sysman.gcagent.util;

public class XMLAttribute
{
  private final String name;

  private final String value;

  public XMLAttribute(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
