/*
 * The properties of a WS-Management resource read from its schema, by name, with the resource's
 * type name. generateXPath gives an XPath for each simple value: "//" and the property, then its
 * children, each step prefixed by the namespace prefix of the property's namespace.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman.parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsmResourceMetadata
{
  private final Map<String, WsmResourceProperty> properties = new LinkedHashMap<String, WsmResourceProperty>();
  private String typeName;

  public void addProperty(String name, WsmResourceProperty property)
  {
    properties.put(name, property);
  }

  public WsmResourceProperty getProperty(String name)
  {
    return properties.get(name);
  }

  public boolean containsProperty(String name)
  {
    return properties.containsKey(name);
  }

  public String[] getPropertyNames()
  {
    return properties.keySet().toArray(new String[0]);
  }

  public String getTypeName()
  {
    return typeName;
  }

  public void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }

  /** Puts XPath to type for every simple value; namespaceMap gives the prefix of each namespace URI. */
  public void generateXPath(Map<String, String> xpathMap, Map<String, String> namespaceMap)
  {
    for (WsmResourceProperty property : properties.values())
    {
      String prefix = property.getQName() == null ? null : namespaceMap.get(property.getQName().getNamespaceURI());
      String step = prefix == null || prefix.length() == 0 || property.getQName().getNamespaceURI().length() == 0
          ? "" : prefix + ":";
      addXPath(xpathMap, "/", step, property);
    }
  }

  private void addXPath(Map<String, String> xpathMap, String parent, String prefix, WsmResourceProperty property)
  {
    String path = parent + "/" + prefix + property.getName();
    List<WsmResourceProperty> children = property.getChildren();
    if (children.isEmpty())
      xpathMap.put(path, property.getType() == null ? "string" : property.getType());
    for (WsmResourceProperty child : children)
      addXPath(xpathMap, path, prefix, child);
  }

  public void printSchema()
  {
    for (WsmResourceProperty property : properties.values())
      print(property, "");
  }

  private void print(WsmResourceProperty property, String indent)
  {
    System.out.println(indent + property.getName() + " <" + property.getType() + ">"
                       + (property.isKey() ? " key" : "") + (property.isArray() ? " array" : ""));
    for (WsmResourceProperty child : property.getChildren())
      print(child, indent + "  ");
  }
}
