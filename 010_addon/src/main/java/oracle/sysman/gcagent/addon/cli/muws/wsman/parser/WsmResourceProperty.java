/*
 * A property of a WS-Management resource found in its schema: name, qualified name, type, whether
 * it is an element, a key, simple, an array, and the child properties of a complex (method) type.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WsmResourceProperty
{
  /** Type of a property whose content is child elements. */
  public static final String METHODTYPE = "METHODTYPE";

  private String name;
  private QName qname;
  private String type;
  private boolean element;
  private boolean key;
  private boolean simple;
  private boolean array;
  private final List<WsmResourceProperty> children = new ArrayList<WsmResourceProperty>();

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public QName getQName() { return qname; }
  public void setQName(QName qname) { this.qname = qname; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public boolean isElement() { return element; }
  public void setIsElement(boolean element) { this.element = element; }
  public boolean isKey() { return key; }
  public void setIsKey(boolean key) { this.key = key; }
  public boolean isSimple() { return simple; }
  public void setSimple(boolean simple) { this.simple = simple; }
  public boolean isArray() { return array; }
  public void setArrayFlag(boolean array) { this.array = array; }
  public List<WsmResourceProperty> getChildren() { return children; }

  public void addChildren(List<WsmResourceProperty> properties)
  {
    children.addAll(properties);
  }
}
