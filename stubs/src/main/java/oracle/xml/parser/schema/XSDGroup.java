/*
 * Stand-in for the vendor XML parser's model group: the element declarations it holds.
 */
package oracle.xml.parser.schema;

import java.util.List;
import java.util.Vector;

public class XSDGroup
{
  private final Vector<XSDNode> nodes;

  XSDGroup(List<XSDNode> nodes)
  {
    this.nodes = new Vector<XSDNode>(nodes);
  }

  public Vector getNodeVector()
  {
    return nodes;
  }
}
