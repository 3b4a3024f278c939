/*
 * Takes the system type and machine names of a rack from its static data (the flattened
 * catalog.xml of the rack), for a discovery that cannot ask the rack itself.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class MachineNameUtil {

  /**
   * systemType is the first word of RACK1.MACHINETYPES (e.g. X7-2), machineName the whole value,
   * setupMachineName RACK1.SETUP_MACHINE_NAME, or machineName when that is absent. Without
   * MACHINETYPES the map is empty.
   */
  public Map<String, String> getMachineNameFromStaticData(Map<String, String> staticData, List<MessageType> messages) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    String machineTypes = (staticData == null) ? null : staticData.get("RACK1.MACHINETYPES");
    if (StringUtils.isEmpty(machineTypes)) {
      return map;
    }
    machineTypes = machineTypes.trim();
    map.put("systemType", machineTypes.split("\\s+")[0]);
    map.put("machineName", machineTypes);
    String setupName = staticData.get("RACK1.SETUP_MACHINE_NAME");
    map.put("setupMachineName", StringUtils.isEmpty(setupName) ? machineTypes : setupName);
    return map;
  }
}
