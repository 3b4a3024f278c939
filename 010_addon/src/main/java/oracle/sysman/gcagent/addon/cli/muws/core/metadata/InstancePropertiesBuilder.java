/*
 * Collects the instance properties a target needs for the defined metrics, once per name.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.emSDK.emd.dtd.Display;
import oracle.sysman.emSDK.emd.dtd.DtdNode;

/**
 * Builds one InstanceProperty node per distinct name, in the order first added. toNode wraps them
 * under a single InstanceProperties node.
 */
public class InstancePropertiesBuilder
{
  private final Map<String, DtdNode> properties = new LinkedHashMap<String, DtdNode>();

  public void addInstanceProperty(String name, String description, String optional)
  {
    // The first call for a name wins, and later descriptions or optional flags for that name are
    // dropped.
    if (properties.containsKey(name))
      return;
    DtdNode property = new DtdNode("InstanceProperty");
    property.setAttribute("NAME", name);
    property.setAttribute("OPTIONAL", optional);
    // The display key is the name with the NLS_INSTPROP_ prefix, for example NLS_INSTPROP_url.
    property.addChild(new Display("NLS_INSTPROP_" + name, description));
    properties.put(name, property);
  }

  public boolean isEmpty()
  {
    return properties.isEmpty();
  }

  DtdNode toNode()
  {
    DtdNode node = new DtdNode("InstanceProperties");
    for (DtdNode property : properties.values())
      node.addChild(property);
    return node;
  }
}
