/*
 * Derives from the IB fabric links which switch port each rack component is cabled to.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchConnectorImpl;

public class IBNodeUtil {
  protected static Logger logger = Logger.getLogger(IBNodeUtil.class.getName());

  /**
   * One connector for each link from a switch port to a component that is not a switch; links
   * whose ports are not numbers are skipped.
   */
  public static List<IBSwitchConnectorImpl> getIBSwitchConnectorList(List<IBFabricImpl> ibFabricList) {
    List<IBSwitchConnectorImpl> list = new ArrayList<IBSwitchConnectorImpl>();
    for (IBFabricImpl item : ibFabricList) {
      if (!"switch".equals(item.getFromType()) || "switch".equals(item.getToType())) {
        continue;
      }
      try {
        list.add(new IBSwitchConnectorImpl(item.getFromName(), Integer.parseInt(item.getFromPort().trim()),
                item.getToName(), Integer.parseInt(item.getToPort().trim())));
      } catch (NumberFormatException | NullPointerException ex) {
        logger.warning("Skipping link without port numbers: " + item);
      }
    }
    return list;
  }
}
