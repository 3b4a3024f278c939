/*
 * Turns discovery results into Targets XML. toXml marshals a Targets tree, and createRackNumber
 * and createAssociate add a rack property or a rack association for it. createTargetsXmlError
 * instead builds a warning-only document from collected messages. getDiscoverHostDetails resolves
 * a host's short name, domain and canonical name, first from HostCommands and then from the
 * Constants defaults, and getBNP derives a name prefix from the rack's IB switch names. All
 * methods are static and share only the logger.
 */
package oracle.sysman.gcagent.addon.examan.targets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.model.targets.AssocTargetInstance;
import oracle.sysman.gcagent.addon.examan.model.targets.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.targets.Property;
import oracle.sysman.gcagent.addon.examan.model.targets.Target;
import oracle.sysman.gcagent.addon.examan.model.targets.Targets;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class TargetUtils {
  protected static Logger logger = Logger.getLogger(TargetUtils.class.getName());

  public static String toXml(Targets targets) {
    boolean wrapMessagesCdata = false;
    return toXml(targets, wrapMessagesCdata);
  }

  /**
   * Creates a new JAXBContext on every call and wraps the tree in a JAXBElement named Targets,
   * which supplies the root element name. On JAXBException the error is only logged and whatever
   * bytes were written, possibly none, are returned, so callers can get an empty string instead of
   * an exception.
   */
  public static String toXml(Targets targets, boolean wrapMessagesCdata) {
    String targetsXml = "";
    ByteArrayOutputStream esXML = new ByteArrayOutputStream();
    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(Targets.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty("jaxb.formatted.output", Boolean.valueOf(true));      
      jaxbMarshaller.marshal(new JAXBElement(new QName("Targets"), Targets.class, targets), esXML);
    }
    catch (JAXBException e) {
      TargetUtils.logger.info(e.toString());
    }

    targetsXml = esXML.toString();
    // The markers are added by plain text replacement: <DiscoveryWarning
    // DISCOVERY_SCRIPT="dbmDiscovery.pl">x</DiscoveryWarning> becomes
    // ...dbmDiscovery.pl"><![CDATA[x]]></DiscoveryWarning>, so the opening tag must end with
    // exactly that attribute text.
    if (wrapMessagesCdata) {
      targetsXml = targetsXml.replace("dbmDiscovery.pl\">", "dbmDiscovery.pl\"><![CDATA[");
      targetsXml = targetsXml.replace("</DiscoveryWarning>", "]]></DiscoveryWarning>");
    }
    return targetsXml;
  }

  /**
   * Appends a new RackNumber property to the given target and returns that same object; calling it
   * twice adds a second property rather than replacing the first.
   */
  public static Target createRackNumber(Target target, String rackNumber) {
    ObjectFactory factory = new ObjectFactory();
    Property prop = factory.createProperty();

    prop.setVALUE(rackNumber);
    prop.setNAME(ExadataConstants.RackNumberName);
    target.getProperty().add(prop);
    return target;
  }

  /**
   * Builds a membership link from the named source target to a rack target; the association name
   * and rack type are fixed, so only the source type and the two names vary.
   */
  public static AssocTargetInstance createAssociate(String target_name, String assoc_target_name, String source_target_type) {
    ObjectFactory factory = new ObjectFactory();
    AssocTargetInstance associate = factory.createAssocTargetInstance();
    associate.setASSOCIATIONNAME("member_of_composite_app");
    associate.setSOURCETARGETNAME(target_name);
    associate.setSOURCETARGETTYPE(source_target_type);
    associate.setASSOCTARGETNAME(assoc_target_name);
    associate.setASSOCTARGETTYPE("oracle_si_rack");
    return associate;
  }

  /**
   * Converts only InSchematic values: "true" or "TRUE" becomes "1" and "False" becomes "0". Any
   * other text, an empty value or any other property name is returned unchanged.
   */
  public static String updateValueTo(String translate, String value) {
    String updatedValue = value;
    if (("InSchematic".equals(translate)) && (StringUtils.notEmpty(value))) {
      if (value.toUpperCase().equals("TRUE")) {
        updatedValue = "1";
      }
      else if (value.toUpperCase().equals("FALSE")) {
        updatedValue = "0";
      }
    }
    return updatedValue;
  }

  /**
   * Returns a table with domain (always with a leading dot once set), hostName and canonicalName,
   * which is hostName followed by domain. The HostCommands lookup is used first, and the Constants
   * defaults fill in when it leaves either part empty.
   */
  public static Hashtable<String, String> getDiscoverHostDetails(String host)
  {
    Hashtable<String, String> discMap = new Hashtable<String, String>();
    String domain = "";
    String nodeShortName = "";

    logger.info("TOP getDiscoverHostDetails(" + host + ") Constants.HOST_DOMAIN=" + Constants.HOST_DOMAIN + " Constants.DISCOVER_HOST_SHORT_NAME:" + Constants.DISCOVER_HOST_SHORT_NAME);

    if (StringUtils.notEmpty(host)) {
      try {
        // If the lookup yields no domain, nodeShortName stays empty even when a hostName came
        // back, which sends control into the fallback below.
        discMap = HostCommands.getHostDetails(host);

        if ((discMap != null) && (discMap.get("domain") != null)) {
          // A domain of "lab" becomes ".lab", while ".lab" is kept as it is; with hostName "db01"
          // the canonical name is "db01.lab".
          if (discMap.get("domain").startsWith(".")) {
            domain = discMap.get("domain");
          }
          else {
            domain = "." + discMap.get("domain");
          }
          discMap.put("domain", domain);

          if ((discMap != null) && (discMap.get("hostName") != null)) {
            nodeShortName = discMap.get("hostName");
            discMap.put("hostName", nodeShortName);
            discMap.put("canonicalName", nodeShortName + domain);
          }
        }
      }
      catch (IOException e)
      {
        logger.log(Level.WARNING, "getHostDetails issue for host: " + host, e);
      }
    }

    // The fallback overwrites hostName and canonicalName, with DISCOVER_HOST_SHORT_NAME taking
    // precedence over the host argument. HOST_DOMAIN replaces the domain only when it is longer
    // than one character; otherwise whatever domain was already found, possibly empty, is
    // appended.
    if ((StringUtils.isEmpty(domain)) || (StringUtils.isEmpty(nodeShortName))) {
      if ((StringUtils.notEmpty(Constants.HOST_DOMAIN)) && (Constants.HOST_DOMAIN.length() > 1)) {
        domain = Constants.HOST_DOMAIN;

        if (domain.startsWith("."))
          domain = domain.trim(); else
          domain = "." + domain.trim();
        discMap.put("domain", domain);
      }

      if (StringUtils.notEmpty(Constants.DISCOVER_HOST_SHORT_NAME)) {
        nodeShortName = Constants.DISCOVER_HOST_SHORT_NAME;
        discMap.put("hostName", nodeShortName);
        discMap.put("canonicalName", nodeShortName + domain);
      }
      else if (StringUtils.notEmpty(host)) {
        discMap.put("hostName", host);
        discMap.put("canonicalName", host + domain);
        nodeShortName = host;
      }
    }
    // Fewer than two entries means the domain or name could not be filled; this is only logged at
    // SEVERE and the table is still returned.
    if ((discMap == null) || (discMap.size() < 2)) {
      logger.log(Level.SEVERE, "getDiscoverHostDetails can not get domain or short name, issue for host: " + host);
    }
    logger.info("returning from getDiscoverHostDetails discMap.get(\"domain\")=" + discMap.get("domain"));
    return discMap;
  }

  /**
   * Returns an empty string for an empty list; a null list throws NullPointerException from
   * size(). Otherwise it hand-builds one Targets document whose single DiscoveryWarning holds,
   * inside CDATA, the XML of each message with a new problem text.
   */
  public static String createTargetsXmlError(List<MessageType> messages)
  {
    String errMsg = "";
    String targetXML = "";

    if (messages.size() == 0) {
      errMsg = "No Messages available.";
      targetXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Targets AGENT_TOKEN=\"" + "AGENT_TOKEN" + "\">\n" + "<DiscoveryWarning DISCOVERY_SCRIPT=\"dbmDiscovery.pl\"><![CDATA[\n" + errMsg + "]]></DiscoveryWarning>" + "\n" + "</Targets>";

      return "";
    }

    // Keeps only the first message for each problem text: for problems A, B, A the output holds
    // the fragments for the first A and for B, in list order. Messages with a null problem also
    // collapse into one, since HashSet accepts a null entry.
    Set<String> problems = new HashSet<String>();
    for (MessageType m : messages) {
      String problemText = m.getProblem();
      if (problems.contains(problemText))
      {
        continue;
      }
      problems.add(problemText);
      String xml = MessageTypeWrapper.toXml(m);
      errMsg = errMsg + xml;
    }
    targetXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Targets AGENT_TOKEN=\"" + "AGENT_TOKEN" + "\">\n" + "<DiscoveryWarning DISCOVERY_SCRIPT=\"dbmDiscovery.pl\"><![CDATA[\n" + errMsg + "]]></DiscoveryWarning>" + "\n" + "</Targets>";

    return targetXML;
  }

  /**
   * Returns true at the first message whose code equals errorCode. A null errorCode throws
   * NullPointerException once the list is non-empty, while null codes in the messages simply never
   * match.
   */
  public static boolean isErrorCode(List<MessageType> messages, String errorCode)
  {
    for (MessageType m : messages) {
      if (errorCode.equals(m.getCode()))
        return true;
    }
    return false;
  }

  /**
   * Returns an empty string when the rack has no components or no switch ADMIN_NAME contains "sw".
   */
  public static String getBNP(RackType rack)
  {
    String BNP = "";

    ComponentsType comptmp = rack.getComponents();
    if (comptmp != null) {
      for (int i = 0; i < comptmp.getIbSwitches().size(); i++) {
        IBSwitchType ibswitch = new IBSwitchType();
        ibswitch = comptmp.getIbSwitches().get(i);

        // Only this inner loop is broken, so every IB switch is scanned and the last switch with a
        // matching ADMIN_NAME decides the result.
        for (int j = 0; j < ibswitch.getProperties().getProperty().size(); j++) {
          PropertyType p = ibswitch.getProperties().getProperty().get(j);

          String name = p.getNAME();
          String value = p.getVALUE();

          // prefer the part before "sw-", fall back to the part before "sw"
          if ((name.equals("ADMIN_NAME")) && (StringUtils.notEmpty(value)) && value.contains("sw-")) {
            // For "dbswx01sw-ib2" this gives "dbswx01", where cutting at the first "sw" would give
            // "db".
            BNP = value.substring(0, value.indexOf("sw-"));
            logger.info("--> Setting BNP from ib switch: " + value + " BNP=" + BNP);
            break;
          }
          else if ((name.equals("ADMIN_NAME")) && (StringUtils.notEmpty(value)) && value.contains("sw")) {
            logger.info("--> Setting BNP from ib switch: " + value + " BNP=" + BNP);
            // For "adm01sw1" this gives "adm01"; a name that begins with "sw" gives an empty
            // prefix.
            BNP = value.substring(0, value.indexOf("sw"));
            break;
          }
        }
      }
    }

    return BNP;
  }
}
