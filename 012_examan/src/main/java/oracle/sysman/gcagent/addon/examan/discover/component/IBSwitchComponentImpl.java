/*
 * A discovered IB switch, with the parsing of its node GUID and its XML form for the logs.
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.addon.examan.model.java.IBSwitchComponent;

public class IBSwitchComponentImpl extends IBSwitchComponent {
  protected static Logger logger = Logger.getLogger(IBSwitchComponentImpl.class.getName());

  /**
   * Splits a node GUID such as 0x0021283a8620a0a0 into its parts: the MAC address is the GUID's
   * first three bytes (the vendor OUI) and its last three, the MAC location the byte after the
   * OUI, the board type the bytes in between. A GUID of any other form gives an empty map.
   */
  public static Map<String, String> parseGuid(String guid) {
    Map<String, String> map = new Hashtable<String, String>();
    if (guid == null) {
      return map;
    }
    String hex = guid.trim().toLowerCase().replaceFirst("^0x", "");
    if (!hex.matches("[0-9a-f]{16}")) {
      return map;
    }
    String mac = hex.substring(0, 6) + hex.substring(10, 16);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 12; i += 2) {
      sb.append(i > 0 ? ":" : "").append(mac, i, i + 2);
    }
    map.put("MacAddress", sb.toString());
    map.put("MacLocation", String.valueOf(Integer.parseInt(hex.substring(6, 8), 16)));
    map.put("BoardType", hex.substring(8, 10));
    return map;
  }

  /** This switch as XML; null when JAXB fails (logged). */
  public String toXML() {
    try {
      Marshaller m = JAXBContext.newInstance(IBSwitchComponent.class).createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      StringWriter sw = new StringWriter();
      m.marshal(this, sw);
      return sw.toString();
    } catch (JAXBException ex) {
      logger.log(Level.SEVERE, "Unexpected error in toXML()", ex);
      return null;
    }
  }
}
