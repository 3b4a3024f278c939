/*
 * An XML tag that the XMLWriter writes: its name and its attributes (none for null).
 */
package oracle.sysman.gcagent.util;

import java.util.Collections;
import java.util.List;

public class XMLTag
{
  private final String name;

  private final List<XMLAttribute> attributes;

  public XMLTag(String name, List<XMLAttribute> attributes)
  {
    this.name = name;
    this.attributes = attributes == null ? Collections.<XMLAttribute>emptyList() : attributes;
  }

  public String getName()
  {
    return name;
  }

  public List<XMLAttribute> getAttributes()
  {
    return attributes;
  }
}
