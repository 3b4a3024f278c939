/*
 * Discovers the components of an engineered-system rack from one compute node and one IB switch,
 * and builds a RackType model of them. setupStaticData must run first. It calls
 * runExamanDataScript to fill all_cn_data, all_sw_data and ibFabricList, loads rawMap from static
 * catalog data and settles es_cn_host. doExamanDiscovery then loads rawMap into essdh, derives the
 * naming attributes and calls discoverEngSystem. All steps share these instance fields, the
 * messages list that collects problems, and dynamicDiscStatus, a string of comma-terminated
 * failure flags. Several steps also write static Constants fields, so those values are visible
 * process-wide.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.ExamanXMLFileHandler;
import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchConnectorImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.SubnetDiscoverComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.ExamanSSCUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.IBNodeUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.IBPrivateNameUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.IBSwitchUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.KnownIpswUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.KnownKvmUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.KnownPduUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.MultiRackUtils;
import oracle.sysman.gcagent.addon.examan.discover.util.RackLocationUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.RemoteDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.SearchSubnetUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.VirtualExadataUtil;
import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.ILOMType;
import oracle.sysman.gcagent.addon.examan.model.IPSwitchType;
import oracle.sysman.gcagent.addon.examan.model.KVMType;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PDUType;
import oracle.sysman.gcagent.addon.examan.model.PropertiesType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.model.ZFSType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.ExamanSystemUtil;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface;
import oracle.sysman.gcagent.addon.examan.view.EsUtils;
import oracle.sysman.gcagent.addon.examan.view.ExadataPropertiesImpl;
import oracle.sysman.gcagent.addon.examan.view.SuperclusterPropertiesImpl;

/**
 * Subclasses supply credentials and the system type through the protected fields and setters. The
 * methods here only add to lists such as messages and all_cn_data, so one instance carries the
 * state of one discovery run.
 */
public abstract class DiscoverAbstract {
  protected static Logger logger = Logger.getLogger(DiscoverAbstract.class.getName());

  /**
   * Passed to the compute node and switch data gathering calls, and scanned for earlier result
   * files by getPreviouslyRunExamanSchemaFile.
   */
  private String outputDirectory = "/tmp";
  /**
   * Collects failure flags, each ending in a comma, which callers append to. For example, a run
   * that cannot reach the compute node and then finds no BNP ends with
   * "CN_ACCESS_FAILED,BNP_FAILED,".
   */
  private String dynamicDiscStatus = "";

  /**
   * When set, runExamanDataScript copies this into all_cn_data under "onecommand_path" after the
   * compute node data is gathered.
   */
  private String onecommandCustomPath = "";

  /**
   * setEngSystemAttributes stores a serial here only when it is non-empty, shorter than 30
   * characters and does not start with "WARN:" or "ERROR:".
   */
  private String rackSerial = "";

  public void setRackSerial(String rackSerial) {
    this.rackSerial = rackSerial;
  }

  public String getRackSerial() {
    return rackSerial;
  }

  private String imageVersion = "";
  /**
   * discoverEngSystem keeps an IB switch, compute node or cell only when its hostname starts with
   * this value. When the value is empty, every name matches.
   */
  private String baseNamePrefix = "";
  private String computeShortName = "";
  private String storageShortName = "";
  private String cellShortName = "";
  /**
   * Appended to a node's short hostname to form its ILOM hostname. When empty, ILOMs come from the
   * supercluster lookup or from static data instead.
   */
  private String ilomSuffix = "";
  /**
   * Starts from the shared Constants.HOST_DOMAIN. runExamanDataScript overwrites it with the
   * domain from the compute node lookup.
   */
  private String domain = Constants.HOST_DOMAIN;
  /**
   * Taken from OS_NAME in the compute node data, or from Constants.OS_NAME when that is empty. The
   * value "SunOS" also sets Constants.isSunOs.
   */
  private String osName = "";

  /**
   * Filled by setEngSystemAttributes. A cell or compute node that equals one of these entries is
   * marked included when its model object is built.
   */
  private List<ServerComponentImpl> partialPCells = new ArrayList<ServerComponentImpl>();
  private List<ServerComponentImpl> partialPCNs = new ArrayList<ServerComponentImpl>();

  /**
   * Lower-cased by setEsType and trimmed by setupStaticData. It is compared with the exact
   * literals "exadata", "supercluster" and "exalogic".
   */
  private String esType = "";
  private List<MessageCompValues> compFilterList = new ArrayList<MessageCompValues>();

  // DB node user name / passwd for host details
  protected String es_cn_host = "";
  /**
   * Replaced by its short hostname when the given name starts with a digit. All later lookups and
   * the BNP prefix checks use the shortened name.
   */
  protected String cn_host = "";
  /**
   * When this is "root", setEngSystemAttributes reads the rack serial through the compute node
   * rather than through the switch.
   */
  protected String cn_user = null;
  protected String cn_user_passwd = null;

  // IB Switch used to determine the rack
  protected String sw_host = null;
  protected String sw_user = "";
  protected String sw_user_passwd = null;

  // Hold host connection info related to Compute node and IB Switch
  private HostCommands es_cn_host_cmd = null;
  private HostCommands cn_host_cmd = null;
  private HostCommands sw_host_cmd = null;

  /**
   * Details of the compute node the rack is discovered from. This is the same map object as
   * cn_host_details unless remote discovery picks a different node.
   */
  private Map<String, String> es_cn_host_details = null;
  private Map<String, String> cn_host_details = null;
  private Map<String, String> sw_host_details = null;

  // list of SubnetDiscoverComponentImpl holding the arp data
  private List<SubnetDiscoverComponentImpl> arpNodeList = new ArrayList<SubnetDiscoverComponentImpl>();

  // list of IBSwitchComponentImpl holding nodes discovered via ibnetdiscover
  private List<IBSwitchComponentImpl> ibSwitchList = new ArrayList<IBSwitchComponentImpl>();

  // list of ServerComponentImpl (CN and CELLs) holding nodes discovered via
  // ibnetdiscover
  private List<ServerComponentImpl> ibNodeList = new ArrayList<ServerComponentImpl>();

  // list of IBSwitchConnectorImpl holding connection info for IBSW to components
  private List<IBSwitchConnectorImpl> ibSwConnectors = null;

  /**
   * Created in discoverEngSystem only when the rack has a machine name. The add* methods check for
   * null; processZfsController catches the NullPointerException that a null value produces.
   */
  private RackLocationUtil rlu = null;

  /**
   * Built at the start of doExamanDiscovery. calculateBaseNamePrefix, setEngSystemAttributes and
   * discoverEngSystem all read static data through it, so they cannot run before it exists.
   */
  protected ESStaticDataHelper essdh = null;

  // holds the 'raw' data from all the commands executed via HostCommand for the
  // CN
  protected Map<String, String> all_cn_data = new LinkedHashMap<String, String>();

  // holds the 'raw' data from all the commands executed via HostCommand for the
  // IBSW
  protected Map<String, String> all_sw_data = new LinkedHashMap<String, String>();

  // holds the IBNetDiscover command output parsed out
  private List<IBFabricImpl> ibFabricList = null;

  // list of MessageType wrappers capturing errors, warnings, etc for the host
  // discovery
  protected List<MessageType> messages = null;

  /**
   * A single stopwatch that is restarted before each timed step; every timing log measures from
   * the latest start. setEngSystemAttributes times its sub-steps with its own localWatch, so its
   * closing TOTAL log still measures from its own start of this one.
   */
  private Stopwatch watch = null;

  /**
   * When true, four things change. The data script runs in remote mode, es_cn_host is chosen from
   * the fabric, ARP data is ignored, and a missing /etc/hosts is reported as EXM-5001.
   */
  private boolean remoteDiscovery = false;

  protected MultiRackHybridDiscover multiRackHybridDiscover = null;

  /**
   * Catalog properties loaded in setupStaticData. Keys of the form RACKn.MACHINETYPES are counted
   * to detect a multi-rack, and more than 30 entries counts as usable static data.
   */
  public Map<String, String> rawMap = new LinkedHashMap<String, String>();

  /**
   * Set by setupStaticData when the number of racks in rawMap reaches the multi-rack threshold for
   * the system type.
   */
  boolean foundMultiRackStaticFile = false;

  /**
   * messages is created before the three HostCommands objects because each is handed that same
   * list. Problems they record therefore end up beside every other discovery message.
   */
  public DiscoverAbstract() {
    watch = new Stopwatch();
    messages = new ArrayList<MessageType>();

    es_cn_host_cmd = new HostCommands(messages);
    cn_host_cmd = new HostCommands(messages);
    sw_host_cmd = new HostCommands(messages);

  }

  public void setFoundMultiRackStaticFile(boolean foundMultiRackStaticFile) {
    this.foundMultiRackStaticFile = foundMultiRackStaticFile;
  }

  public boolean isFoundMultiRackStaticFile() {
    return foundMultiRackStaticFile;
  }

  /**
   * runExamanDataScript copies extraFilesMultiRackXml into all_cn_data only when this flag is true
   * and the XML is longer than 2000 characters.
   */
  boolean extraFiles = false;
  String extraFilesMultiRackXml = "";

  public void setExtraFiles(boolean extraFiles) {
    this.extraFiles = extraFiles;
  }

  public boolean isExtraFiles() {
    return extraFiles;
  }

  public void setExtraFilesMultiRackXml(String extraFilesMultiRackXml) {
    this.extraFilesMultiRackXml = extraFilesMultiRackXml;
  }

  public String getExtraFilesMultiRackXml() {
    return extraFilesMultiRackXml;
  }

  /**
   * Gathers raw data in a fixed order: compute node host details, compute node command output,
   * switch host details, switch command output, and finally the parsed IB fabric. Each stage
   * catches its own failures and records a message or a dynamicDiscStatus flag. The next stage
   * then still runs, so callers get partial maps rather than an exception. It also writes
   * Constants.HOST_DOMAIN, DISCOVER_HOST_SHORT_NAME and isSunOs.
   */
  private void runExamanDataScript() throws ExamanException {
    // Use HostCommands to get compute node host information
    watch.start();
    try {
      logger.fine("--> get host details for: " + cn_host);
      cn_host_details = HostCommands.getHostDetails(cn_host);
      // if the host was given as an IP address, replace it with the short host name
      if (Character.isDigit(cn_host.charAt(0))) {
        String hostname = cn_host_details.get("hostName");
        String tmpHostName = cn_host;
        cn_host = ExamanDiscoverUtil.getShortHostname(hostname);
        logger.fine("--> " + tmpHostName + " is now shortened '" + hostname + "':" + cn_host);
      }
      // take the domain from the host details
      domain = cn_host_details.get("domain");

      logger.fine("--> Domain from java " + domain);

      if (StringUtils.notEmpty(domain)) {
        Constants.HOST_DOMAIN = domain;
      }

      // Prefers the hostName from the lookup. Without one, a cn_host of "localhost" leaves
      // DISCOVER_HOST_SHORT_NAME as it was.
      if (cn_host_details != null && StringUtils.notEmpty(cn_host_details.get("hostName"))) {

        Constants.DISCOVER_HOST_SHORT_NAME = cn_host_details.get("hostName");
        logger.fine("--> Discover host short name 1:" + Constants.DISCOVER_HOST_SHORT_NAME);
      } else if (!cn_host.equals("localhost")) {

        Constants.DISCOVER_HOST_SHORT_NAME = ExamanDiscoverUtil.getShortHostname(cn_host);
        logger.fine("--> Discover host short name 2:" + Constants.DISCOVER_HOST_SHORT_NAME);
      }

      String ip = cn_host_details.get("HostAddress");
      if (StringUtils.notEmpty(ip)) {
        // Subnet and SubnetStart are stored back into the host details map for later readers.
        // SubnetStart is the text after the last '.', the final octet of the address.
        cn_host_details.put("Subnet", SearchSubnetUtil.getIPSubnet(ip));

        // get the suffix of the subnet for the node that was discovered
        int lastDotPos = ip.lastIndexOf(".");
        cn_host_details.put("SubnetStart", ip.substring(lastDotPos + 1));

        logger.fine("--> Subnet: " + cn_host_details.get("Subnet"));
        logger.fine("--> SubnetStart: " + cn_host_details.get("SubnetStart"));
      }
    } catch (IOException ex) {
      // EXM-0007 is recorded and CN_ACCESS_FAILED is flagged. The method carries on with whatever
      // cn_host_details holds.
      String code = "EXM-0007";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host });
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
      exmnMsg.setRawMessageFromException(ex);
      messages.add(exmnMsg);
      setDynamicDiscStatus(getDynamicDiscStatus() + "CN_ACCESS_FAILED,");

    } finally {
      logger.info("--> Checking CN host [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    }

    // Use HostCommands to get all data from the various commands/files
    // the examan_data.sh executed to get RAW data
    watch.start();
    try {

      // A fresh HostCommands on the shared messages list gathers the command output. Any exception
      // is only logged, and all_cn_data then lacks those entries.
      HostCommands hc = new HostCommands(messages);

      logger.fine("--> Getting all host data from compute node: " + cn_user + "@" + cn_host + ", isRemoteDiscovery:"
          + this.isRemoteDiscovery());

      // The remote flag is passed through, so the same call serves both local and remote
      // discovery. An empty or null result adds nothing to all_cn_data.
      Map<String, String> allHostData = hc.GetAllHostData(cn_host, cn_user, cn_user_passwd, outputDirectory, this.isRemoteDiscovery());
      if (allHostData != null && allHostData.size() > 0) {
        logger.fine("--> Adding all host data to all_cn_data ");
        all_cn_data.putAll(allHostData);
      }

    } catch (Exception ex) {
      // could not connect to the compute node; log and continue
      logger.log(Level.INFO, "GetAllHostData() failed.", ex);

    } finally {
      logger.info("--> CN.GetAllHostData() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    }

    // The XML is added only when longer than 2000 characters. A shorter non-empty value is logged
    // and dropped; an empty one is ignored without a log entry.
    if (isExtraFiles() && getExtraFilesMultiRackXml().length() > 2000) {
      logger.info("--> isExtraFiles = true, adding: all_cn_data EXTRAFILE_MULTIRACK_XML size: " + getExtraFilesMultiRackXml().length());
      all_cn_data.put("EXTRAFILE_MULTIRACK_XML", getExtraFilesMultiRackXml());
    } else if (isExtraFiles() && getExtraFilesMultiRackXml().length() > 0) {
      logger.info("Ignoring extrafile content due to unexpected length: " + getExtraFilesMultiRackXml().length());
    }

    // If we could not find domain name from host details then use it from examan_data.sh
    if (StringUtils.isEmpty(this.domain) && StringUtils.notEmpty(all_cn_data.get("DOMAIN_NAME"))) {
      logger.fine("--> Setting domain name from examan_data.sh output: " + all_cn_data.get("DOMAIN_NAME"));
      logger.fine("--> Overriding the domain name from host name " + Constants.HOST_DOMAIN);
      Constants.HOST_DOMAIN = all_cn_data.get("DOMAIN_NAME");
    }

    String etcHosts = all_cn_data.get("ETC_HOSTS");
    // The /etc/hosts content in all_cn_data is rewritten with comment and blank lines removed and
    // each kept line trimmed and newline-terminated. Later readers such as IBPrivateNameUtil
    // receive only entry lines.
    if (StringUtils.notEmpty(etcHosts)) {
      StringBuilder sb = new StringBuilder();
      String tmpLines[] = StringUtils.getLinesFromString(etcHosts);
      for (int i = 0; i < tmpLines.length; i++) {
        String tmpLine = tmpLines[i].trim();
        if (tmpLine.startsWith("#") || tmpLine.length() == 0) {
          continue;
        }
        sb.append(tmpLine + "\n");
      }
      all_cn_data.put("ETC_HOSTS", sb.toString());
      logger.fine("--> Set ETC_HOSTS content ");
    } else {
      logger.fine("--> ETC_HOSTS file not found");
    }

    // OS_NAME from the compute node data takes precedence over the local value. Constants.isSunOs
    // is only ever set to true here; any other OS name leaves it unchanged.
    osName = all_cn_data.get("OS_NAME");

    // default to the host Java's OS name when OS_NAME was not detected
    if (StringUtils.isEmpty(osName)) {
      osName = Constants.OS_NAME;
    }

    // if we are solaris set the reference
    if ("SunOS".equals(osName)) {
      Constants.isSunOs = true;
    }

    // set in Examan flow if custom onecommand is found
    if (StringUtils.notEmpty(this.getOnecommandCustomPath())) {
      // This put comes after the gathered data was merged in, so a custom path overrides any
      // onecommand_path entry the script returned.
      all_cn_data.put("onecommand_path", this.getOnecommandCustomPath());
      logger.fine("--> Setting onecommand path in all_cn_data " + this.getOnecommandCustomPath());
    }

    // Use HostCommands to get IB switch host information
    watch.start();
    try {
      // An IOException only flags IBSWITCH_ACCESS_FAILED. sw_host keeps the given name and
      // sw_host_details is not assigned.
      sw_host_details = HostCommands.getHostDetails(sw_host);
      if (Character.isDigit(sw_host.charAt(0))) {
        String hostname = sw_host_details.get("hostName");
        sw_host = ExamanDiscoverUtil.getShortHostname(hostname);
      }
    } catch (IOException ex) {
      setDynamicDiscStatus(getDynamicDiscStatus() + "IBSWITCH_ACCESS_FAILED,");

    } finally {
      logger.info("Checking IB switch [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    }

    // Use IBSwitchUtil to get all data from the various commands executed
    try {
      watch.start();
      logger.info("--> Getting all host data for ibswitch " + sw_user + "@" + sw_host);

      // The result is used only when it is non-empty and has no ERROR key. Otherwise
      // failedConnection is set and all_sw_data keeps its earlier content.
      Map<String, String> allSWData = IBSwitchUtil.GetAllSwitchData(sw_host, sw_user, sw_user_passwd, outputDirectory, messages);

      logger.info("--> IBSW.GetAllSwitchData() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");

      // flag a failed connection when the switch returned no data or an ERROR entry
      boolean failedConnection = false;
      if (allSWData != null && allSWData.size() > 0) {
        // check if the result contains the ERROR entry as set in IBSwitchUtil
        String msg = allSWData.get("ERROR");
        if (msg != null) {
          failedConnection = true;
        } else {
          all_sw_data.putAll(allSWData);
        }
      } else {
        failedConnection = true;
      }

      // A failed connection adds EXM-0400 but does not stop the method. The output checks below
      // still run against all_sw_data and the compute node fallback.
      if (failedConnection) {
        String code = "EXM-0400";
        String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { sw_host });
        String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN,
            null, problem, solution, null, null);
        messages.add(exmnMsg);
        logger.log(Level.SEVERE, "IBSwitchUtil.GetAllSwitchData() failed connecting to switch: " + sw_host);
      }

      // Storing "" instead of the error text means getConnectorToSwitchPortMap later receives an
      // empty string rather than an iberror message.
      String ibsw_dcsport_CmdOut = all_sw_data.get("SWITCH_DCSPORTS");
      if (StringUtils.isEmpty(ibsw_dcsport_CmdOut) || ibsw_dcsport_CmdOut.contains("iberror: failed:")) {
        // empty due to iberror: failed:: Empty Error[ranges]: Port is not ACTIVE
        all_sw_data.put("SWITCH_DCSPORTS", "");
      }

      // The switch output is preferred, with the compute node's IBNETDISCOVER_P as the fallback.
      // When both are missing or contain "iberror: failed:", an empty string is stored and
      // IBNETDISCOVER_FAILED is flagged.
      String ibnetdiscover_pOut = all_sw_data.get("IBNETDISCOVER_P");
      if (StringUtils.isEmpty(ibnetdiscover_pOut) || ibnetdiscover_pOut.contains("iberror: failed:")) {
        // fall back to the ibnetdiscover output gathered on the compute node by examan_data.sh
        ibnetdiscover_pOut = all_cn_data.get("IBNETDISCOVER_P");
      }

      if (StringUtils.isEmpty(ibnetdiscover_pOut) || ibnetdiscover_pOut.contains("iberror: failed:")) {
        ibnetdiscover_pOut = "";
        all_sw_data.put("IBNETDISCOVER_P", ibnetdiscover_pOut);
      }

      if (ibnetdiscover_pOut.isEmpty()) {
        setDynamicDiscStatus(getDynamicDiscStatus() + "IBNETDISCOVER_FAILED,");
      }

      // Parse unix ibnetdiscover command, if ibnetdiscover command failed
      // it returns an empty ibnetdiscover data
      watch.start();
      ibFabricList = IBSwitchUtil.parseIBFabric(ibnetdiscover_pOut);
      logger.info("parseIBFabric(ibnetdiscover_pOut) [Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    } catch (Exception ex) {
      String code = "EXM-0400";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { sw_host });
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN,
          null, prob, sol, null, null);
      exmnMsg.setRawMessageFromException(ex);
      messages.add(exmnMsg);
      logger.log(Level.SEVERE, "IBSwitchUtil.GetAllSwitchData() failed.", ex);
      setDynamicDiscStatus(getDynamicDiscStatus() + "IBSWITCH_ACCESS_FAILED,");

    }

  }

  /**
   * Must run before doExamanDiscovery. It gathers the raw data, reads catalog.xml through the
   * type-specific properties reader into rawMap, sets the multi-rack flag and fixes es_cn_host and
   * its details. Returns true only when rawMap has more than 30 entries. Exceptions are logged or
   * turned into messages, never thrown.
   */
  public boolean setupStaticData() {
    boolean staticDataAvailable = false;
    logger.info("--> setupStaticData() to see if Multi-Rack for type: " + this.getEsType());

    // See if a Static Data file is present for a multi-rack
    ESPropertiesInterface esFileData = null;

    // Trimming matters because the type checks below use exact literals. A null esType reaches
    // esType.equals, and the resulting exception is caught below and recorded as an internal error
    // message.
    if (esType != null) {
      esType = esType.trim();
    }

    try {
      // run the data script so the compute node and switch data is available below
      runExamanDataScript();

      // Only "exadata" and "supercluster" get a properties reader. Any other type leaves
      // esFileData null, so rawMap stays empty and the method returns false.
      if (esType.equals("exadata")) {
        ExadataPropertiesImpl edpi = new ExadataPropertiesImpl(cn_host, cn_user, cn_user_passwd, messages, all_cn_data);
        esFileData = edpi;
      } else if (esType.equals("supercluster")) {
        SuperclusterPropertiesImpl scpi = new SuperclusterPropertiesImpl(cn_host, cn_user, cn_user_passwd, messages, all_cn_data);
        esFileData = scpi;
      }

      // we didn't get a host name for connecting or other issue
    } catch (ExamanException ex) {
      // An ExamanException with the message "STOP" is the expected way to abandon this step; any
      // other message is logged as unexpected. Neither is rethrown, and the es_cn_host step below
      // still runs.
      if (!ex.getLocalizedMessage().equals("STOP")) {
        logger.severe("Expected STOP exception but got " + ex.getLocalizedMessage());
      } else {
        logger.severe("Got STOP exception. " + ex.getLocalizedMessage());
      }
    } catch (Exception ex) {
      messages.add(ErrorMessageHandler.createInternalErrorMessage(ex));
    }

    if (esFileData != null && ("exadata".equals(esType) || "supercluster".equals(esType))) {
      try {
        logger.fine("--> Calling: esFileData.getFileProperty with .* to create the rawMap");
        // Every property of catalog.xml is requested with the pattern ".*", and the whole result
        // replaces rawMap.
        rawMap = esFileData.getFileProperty("catalog.xml", ".*");

        logger.info("--> rawMap size=" + rawMap.size());
        logger.info("--> rawMap.toString()" + rawMap.toString());

        // count the racks in the static data to detect a multi-rack
        int racks = 0;
        boolean M6_or_M7 = false;
        for (int i = 0; i < 15; i++) {
          String machineType = rawMap.get("RACK" + i + ".MACHINETYPES");
          if (StringUtils.notEmpty(machineType)) {
            racks++;
            if (machineType.indexOf("M6") > -1 || machineType.indexOf("M7") > -1) {
              M6_or_M7 = true;
              logger.fine("--> M6/M7 is set to true ");
            }
          }
        }
        if ("exadata".equals(esType) && racks >= 2) {
          this.setFoundMultiRackStaticFile(true);
          logger.fine("--> Exadata multi rack with " + racks + " racks");

        } else if (M6_or_M7 && "supercluster".equals(esType) && racks >= 3) {
          this.setFoundMultiRackStaticFile(true);
          logger.fine("--> Supercluster M6/M7 multi-rack with " + racks + " racks");

        } else if (!M6_or_M7 && "supercluster".equals(esType) && racks >= 2) {
          this.setFoundMultiRackStaticFile(true);
          logger.fine("--> Supercluster multi-rack with " + racks + " racks");
        }

        if (rawMap != null && rawMap.size() > 30) { // i.e. not a failure map for a remote discovery
          logger.fine("--> rawMap is not valid, size is " + rawMap.size() + ". Setting staticDataAvailable.");
          staticDataAvailable = true;
        }
      } catch (Exception e) {
        logger.severe("Got STOP exception. " + e.getLocalizedMessage());
      }
    }

    // for remote discovery pick the ES compute node from the switch and the IB fabric
    if (isRemoteDiscovery()) {
      logger.fine("--> remote discovery is true ");

      // RemoteDiscoverUtil picks the node from the switch name, the parsed fabric and rawMap.
      // ibFabricList may still be null if the switch stage failed.
      es_cn_host = RemoteDiscoverUtil.getRemoteCN(sw_host, ibFabricList, rawMap);
      logger.fine("--> Setting " + es_cn_host + " as es_cn_host");

      // A failed lookup adds EXM-0006 and leaves es_cn_host_details unassigned; es_cn_host keeps
      // the chosen name.
      try {
        es_cn_host_details = HostCommands.getHostDetails(es_cn_host);

      } catch (IOException ex) {
        String code = "EXM-0006";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { es_cn_host });
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
        exmnMsg.setRawMessageFromException(ex);
        messages.add(exmnMsg);

      } finally {
        logger.info("Checking ES CN host [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
      }
    } else {
      logger.fine("--> es_cn_host and cn_host are same ");
      // Both fields now refer to one map object, so a change through either is seen through the
      // other.
      es_cn_host = cn_host;
      es_cn_host_details = cn_host_details;
    }

    return staticDataAvailable;
  }

  // Helper function to construct the ExamanSystem object
  protected RackType doExamanDiscovery() {
    RackType rack = new RackType();

    try {

      logger.fine("--> Creating ESStaticDataHelper to load the static data map from rawMap");
      essdh = new ESStaticDataHelper(getEsType(), cn_host, cn_user, cn_user_passwd, messages, all_cn_data);
      essdh.loadStaticDataIntoMap(rawMap);

      // Remote discovery without /etc/hosts content adds only the informational EXM-5001, and the
      // run continues.
      if (remoteDiscovery && StringUtils.isEmpty(this.all_cn_data.get("ETC_HOSTS"))) {
        String code = "EXM-5001";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { "/etc/hosts" });
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, null,
            prob, sol, null, null);
        messages.add(exmnMsg);
      }

      String ibnodesCmdOut = "";

      ibnodesCmdOut = all_sw_data.get("IBNODES");

      // Missing output, or output containing "iberror: failed:", is replaced by "" in all_sw_data.
      // Every later reader of IBNODES then sees either real output or an empty string.
      if (StringUtils.isEmpty(ibnodesCmdOut) || ibnodesCmdOut.contains("iberror: failed:")) {
        ibnodesCmdOut = "";
        all_sw_data.put("IBNODES", ibnodesCmdOut);
      }

      logger.fine("--> Extracting ibswitches from ibnodes output ");

      String ibswitchesCmdOut = "";
      // Keeps only the trimmed lines that start with "Switch". When IBNODES is empty, no
      // IBSWITCHES entry is written at all.
      if (StringUtils.notEmpty(ibnodesCmdOut)) {
        // parse out the switch lines of the ibnodes output
        StringBuilder sb = new StringBuilder();
        String tmpLines[] = StringUtils.getLinesFromString(ibnodesCmdOut);
        for (int i = 0; i < tmpLines.length; i++) {
          String tmpLine = tmpLines[i].trim();
          if (tmpLine.startsWith("Switch")) {
            sb.append(tmpLine + "\n");
          }
        }
        all_sw_data.put("IBSWITCHES", sb.toString());
        ibswitchesCmdOut = all_sw_data.get("IBSWITCHES");
      }

      watch.start();
      // ibNodeList is replaced only for a non-empty fabric. An empty but non-null fabric still
      // goes on to build the switch lists and the rack.
      if (ibFabricList != null && ibFabricList.size() > 0) {
        ibNodeList = IBSwitchUtil.getIBNodeList(ibFabricList);
      }
      logger.info("getIBNodes() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");

      watch.start();
      if (ibFabricList != null) {

        logger.fine("--> Getting IB Switch list & IB connector list");

        ibSwConnectors = IBNodeUtil.getIBSwitchConnectorList(ibFabricList);
        ibSwitchList = IBSwitchUtil.getIBSwitchList(ibFabricList);

        logger.info("getIBSwitchList() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");

        // sets the base name prefix and the other attributes used by the discovery
        setEngSystemAttributes();
        logger.fine("--> setEngSystemAttributes() completed ");

        rack = discoverEngSystem();
      } else {
        logger.info("ibFabricList is NULL - probably cannot connect to switch.");
      }

    } catch (ExamanException ex) {
      if (!ex.getLocalizedMessage().equals("STOP")) {
        logger.severe("Expected STOP exception but got " + ex.getLocalizedMessage());
      } else {
        logger.severe("Got STOP exception. " + ex.getLocalizedMessage());
      }
    } catch (Exception ex) {
      messages.add(ErrorMessageHandler.createInternalErrorMessage(ex));
    }

    return rack;
  }

  // It is not straight forward to obtain the previous run out
  // file name; so need to do some extra work here to retrieve it
  protected File getPreviouslyRunExamanSchemaFile(String dataId) {

    String lastXML = null;
    String lastFile = "";
    ExamanXMLFileHandler xfh = new ExamanXMLFileHandler();
    TreeMap<String, String> tmap = xfh.getExamanXMLFiles(outputDirectory, "examan");
    if (tmap.size() > 0) {
      lastFile = tmap.lastEntry().getValue();

      // retrieve a previous data set from the Data Id
      if (StringUtils.notEmpty(dataId) && !dataId.equalsIgnoreCase("last")) {
        lastFile = tmap.get(dataId);
      }

      logger.info("Previously run Examan XML data file is " + lastFile);

    } else {
      String msg = "No previously run Examan XML data found.";
      lastXML = ExamanSystemUtil.generateExamanSystemXML4Error(new ExamanException(msg));
      logger.severe(msg);
    }

    return new File(lastFile);
  }

  // Try and calculate the base name prefix (i.e. abc) from switch host
  private String calculateBaseNamePrefix() throws Exception {
    Stopwatch localWatch = new Stopwatch();
    localWatch.start();

    String BNP = "";

    logger.info("--> Obtaining the BNP ");

    // Try and get the base name from the switch first
    String switchBNP = MultiRackUtils.getBnpFromSwitch(ExamanDiscoverUtil.getShortHostname(sw_host));
    logger.info("--> Switch BNP:" + switchBNP);

    if (StringUtils.notEmpty(switchBNP)) {
      BNP = switchBNP;
      return BNP;
    }

    // Try and get the base name
    Map<String, String> staticData = essdh.getESDataMap();

    String csv_cnbasename = null;

    // csv_cnbasename gains a leading comma: "" plus "," plus the configured value. For example,
    // ",X" splits into "" and "X", and the loop below skips the empty element.
    if (StringUtils.isEmpty(csv_cnbasename)) {
      csv_cnbasename = "";
    }
    if ("exadata".equals(esType)) {
      csv_cnbasename = csv_cnbasename + "," + Constants.ESShortName.EXADATA.cnbase;
    } else if ("supercluster".equals(esType)) {
      csv_cnbasename = csv_cnbasename + "," + Constants.ESShortName.SUPERCLUSTER.cnbase;

    }

    logger.fine("--> Looking for csv_cnbasename: " + csv_cnbasename);
    String cnbases[] = csv_cnbasename.split(",");

    try {
      // hostname short needed
      String calculatedBNP = "";
      String shortHostname = (cn_host_details.get("hostName")).toString();
      logger.fine("--> Looking for base name from: " + shortHostname);
      for (int i = 0; i < cnbases.length; i++) {
        String cnbase = cnbases[i];
        if (StringUtils.isEmpty(cnbase)) {
          continue;
        }
        // The pattern needs word characters before cnbase and digits after it. For example, with a
        // cnbase of "cn", the host "abcn01" matches; replaceFirst gives "ab 01" and the text
        // before the space, "ab", becomes BNP. cnbase is treated as a regular expression in both
        // calls.
        String regex = "\\w+" + cnbase + "\\d+";
        if (shortHostname.matches(regex)) {
          String replaced = shortHostname.replaceFirst(cnbase, " ");
          int ix = replaced.indexOf(" ");
          if (ix > -1) {
            calculatedBNP = replaced.substring(0, ix);
            break;
          }
        }
      }
      BNP = calculatedBNP;

      logger.fine("--> base name prefix from compute node: " + BNP);

      // Hostname of Switch
      String shortSwHostname = (sw_host_details.get("hostName")).toString();
      String ibnodesCmdOut = all_sw_data.get("IBNODES");

      // The candidate taken from the hostname can be replaced by validateBNPUsingIBCmd. The static
      // data fallback below runs only when this returns null or empty.
      BNP = ExamanDiscoverUtil.validateBNPUsingIBCmd(getEsType(), BNP, shortHostname, shortSwHostname, ibnodesCmdOut, messages);

      // Fall back to the static data
      if (BNP == null || BNP.isEmpty()) {
        logger.fine("--> BNP from ib command output is empty. Use static data ");
        if (staticData != null) {
          String BNPfromesFileDataMap = staticData.get("BNP");
          logger.fine("--> BNP from static data map: " + BNPfromesFileDataMap);
          // A present static value replaces BNP. EXM-4005 names both values whenever the static
          // value differs from BNP or is null. A static value equal to BNP, ignoring case, adds
          // nothing.
          if (BNPfromesFileDataMap == null || !BNPfromesFileDataMap.equalsIgnoreCase(BNP)) {
            if (BNPfromesFileDataMap != null)// prefer the static data method
            {
              BNP = BNPfromesFileDataMap;

            }
            String code = "EXM-4005";
            String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { BNP, BNPfromesFileDataMap });
            String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
            MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null,
                prob, sol, null, null);
            messages.add(exmnMsg);
          }
        }
      }

      // Both host names should start with BNP, otherwise EXM-4012 warns. An empty BNP always
      // passes, since every string starts with "".
      if (!cn_host.startsWith(BNP) || !sw_host.startsWith(BNP)) {
        String code = "EXM-4012";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host, sw_host });
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE,
            MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
        messages.add(exmnMsg);
      }

      // warn when the BNP length is outside the expected range
      if (BNP.length() < 2 || BNP.length() > 7) {
        String code = "EXM-4000";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { BNP });
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE,
            MessageStatusValues.UP, null, prob, sol, null, null);
        messages.add(exmnMsg);
      }

    } catch (Exception ex) {
      String code = "EXM-4001";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host });
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null,
          prob, sol, null, null);
      exmnMsg.setRawMessageFromException(ex);
      messages.add(exmnMsg);

      if ("STOP".equals(ex.getLocalizedMessage())) {
        throw ex;
      }
    }

    logger.info("--> BNP is " + BNP);
    if (StringUtils.isEmpty(BNP)) {
      setDynamicDiscStatus(getDynamicDiscStatus() + "BNP_FAILED,");
    }

    logger.info("--> calculateBaseNamePrefix() [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
    return BNP;
  }

  // set the following class level ESAttributes: rack serial,
  // baseNamePrefix, computeShortName, cellShortname, ilomSuffix; used in
  // doExamanDiscovery() to discover the Engineered system
  // components
  private void setEngSystemAttributes() throws Exception {
    watch.start();

    Stopwatch localWatch = new Stopwatch().start();
    // use the rack serial from the data script; otherwise query it via
    // the compute node (as root) or the switch
    String rackSerial = "";
    rackSerial = all_cn_data.get("RACK_SERIAL");

    // Without RACK_SERIAL from the data script, the serial is read through the compute node when
    // cn_user is "root". Otherwise it is read through the switch with the switch credentials.
    if (StringUtils.isEmpty(rackSerial)) {
      if ("root".equals(cn_user)) {
        rackSerial = ExamanDiscoverUtil.getRackSerial(cn_host, this.cn_user, this.cn_user_passwd, "compute");
        logger.info("--> setEngSystemAttributes - Calling getRackSerial for compute user: " + cn_user + " rackId: " + rackSerial);

      } else {
        rackSerial = ExamanDiscoverUtil.getRackSerial(sw_host, this.sw_user, this.sw_user_passwd, "switch");
        logger.info("--> setEngSystemAttributes - Calling getRackSerial for switch user: " + sw_user + " rackId: " + rackSerial);

      }

    }

    // reject the rackSerial if it is an error result or too long
    if (StringUtils.notEmpty(rackSerial) && (rackSerial.startsWith("WARN:") || rackSerial.startsWith("ERROR:"))) {
      rackSerial = "";

    } else if (StringUtils.notEmpty(rackSerial) && rackSerial.length() < 30) {
      this.setRackSerial(rackSerial);
    } else {
      logger.warning("rackSerial length is more than 30, " + rackSerial);
    }
    logger.info("- Get rackId :: In setEngSystemAttributes() from SW ILOM - slow [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");

    // Obtain the BNP
    setBaseNamePrefix(calculateBaseNamePrefix());

    // The BNP step above has already run by this point. A null cn_host_details adds EXM-0008 and
    // throws "STOP", which doExamanDiscovery catches to abandon the build.
    if (cn_host_details == null) {
      String code = "EXM-0008";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host });
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE,
          MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
      messages.add(exmnMsg);
      throw new ExamanException("STOP");
    }

    // Obtain the CN and cell short names using the BNP
    localWatch.start();
    // Splitting "" yields a one-element array holding "", so index 0 exists for the overrides
    // below even for an unlisted type. Both short names then become "" unless IBNODES supplies
    // them.
    String cnbases[] = "".split(",");
    String cellbases[] = "".split(",");
    if ("exadata".equals(esType)) {
      cnbases = Constants.ESShortName.EXADATA.cnbase.split(",");
      cellbases = Constants.ESShortName.EXADATA.cellbase.split(",");

    } else if ("exalogic".equals(esType)) {
      cnbases = Constants.ESShortName.EXALOGIC.cnbase.split(",");
      cellbases = Constants.ESShortName.EXALOGIC.cellbase.split(",");

    } else if ("supercluster".equals(esType)) {
      cnbases = Constants.ESShortName.SUPERCLUSTER.cnbase.split(",");
      cellbases = Constants.ESShortName.SUPERCLUSTER.cellbase.split(",");

    }

    String ibnodesCmdOut = all_sw_data.get("IBNODES");
    // A non-empty name derived from IBNODES overrides only the first configured base; the
    // remaining array entries are never read.
    String cnshortname = ExamanDiscoverUtil.getDbBaseName(baseNamePrefix, ibnodesCmdOut);

    if (cnshortname.length() > 0) {
      cnbases[0] = cnshortname;
    }
    String cellshortname = ExamanDiscoverUtil.getCellBaseName(baseNamePrefix, ibnodesCmdOut);

    if (cellshortname.length() > 0) {
      cellbases[0] = cellshortname;
    }

    setComputeShortName(cnbases[0]);
    setCellShortName(cellbases[0]);

    logger.info("--> getDbBaseName & cellBaseName :: In setEngSystemAttributes() " + "[Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");

    // determine the ILOM host name suffix
    localWatch.start();
    // An empty suffix flags ILOM_SUFFIX_FAILED. discoverEngSystem then takes ILOMs from the
    // supercluster lookup or from static data instead of building names.
    setIlomSuffix(ExamanDiscoverUtil.discoverIlomSuffix(this.esType, baseNamePrefix, ibnodesCmdOut, essdh, all_cn_data, cn_host, messages));
    logger.info("- Get Ilom suffix :: In setEngSystemAttributes() " + "[Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
    if (StringUtils.isEmpty(ilomSuffix)) {
      setDynamicDiscStatus(getDynamicDiscStatus() + "ILOM_SUFFIX_FAILED,");
    }

    // Both lists are built from ibNodeList and the static data. discoverEngSystem matches nodes
    // against them to set the included flag.
    partialPCells = ExamanDiscoverUtil.getPartialPartitionCells(esType, remoteDiscovery, all_cn_data, essdh, ibNodeList, messages);
    logger.info("partialPCells.size()=" + partialPCells.size());
    partialPCNs = ExamanDiscoverUtil.getPartialPartitionCNs(esType, remoteDiscovery, all_cn_data, essdh, ibNodeList, messages);
    logger.info("partialPCNs.size()=" + partialPCNs.size());

    logger.info("TOTAL: setEngSystemAttributes() " + "[Time taken includes above " + watch.getElapsedMsecString() + " milliseconds]");
  }

  /**
   * Adds one informational EXM-4017 message naming discoveryType. esType should be set first,
   * because it selects the message system type.
   */
  public void getDiscoveryTypeMessage(String discoveryType) {
    List<MessageType> messagesTmp = new ArrayList<MessageType>();

    String code = "EXM-4017";
    String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { discoveryType });
    String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
    MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.EXAMAN,
        MessageStatusValues.UP, null, prob, sol, null, null);
    messagesTmp.add(exmnMsg);

    messages.addAll(messagesTmp);

  }

  /**
   * Builds the RackType component by component. It filters switches, compute nodes and cells by
   * baseNamePrefix, resolves IPs and sets the rack type. Then it places the switches and nodes,
   * attaches ILOMs and client names, and adds IP switches, PDUs, KVMs and ZFS controllers. Each
   * value comes from discovery first and from static data as a fallback, and most fallbacks add a
   * message.
   */
  private RackType discoverEngSystem() throws Exception {
    int switchCount = 0;
    int computeCount = 0;
    int cellCount = 0;

    List<IBSwitchComponentImpl> esIbswList = new ArrayList<IBSwitchComponentImpl>();
    List<ServerComponentImpl> esCnIbList = new ArrayList<ServerComponentImpl>();
    List<ServerComponentImpl> esCellnIbList = new ArrayList<ServerComponentImpl>();

    // known host names for which we will try and get the IP address
    Map<String, Object> hostsNeedIPAddr = new Hashtable<String, Object>();
    Map<String, String> hostIPAddrMap = new Hashtable<String, String>();

    watch.start();

    // private IB host names from /etc/hosts
    IBPrivateNameUtil ibpnu;
    ibpnu = new IBPrivateNameUtil(all_cn_data.get("ETC_HOSTS"));

    // Filter out all IBSWs whose hostname does not match our base name prefix
    for (int i = 0; i < ibSwitchList.size(); i++) {
      IBSwitchComponentImpl ibsw = ibSwitchList.get(i);
      if (ibsw.getHostname().startsWith(baseNamePrefix)) {
        esIbswList.add(ibsw);
        switchCount++;
      }
    }
    ibSwitchList = esIbswList;

    // determine the COMPUTE_CLIENT_BASE from the compute client host name
    String COMPUTE_CLIENT_BASE = "";

    // Example: BNP "ab", computeShortName "cn", es_cn_host "abcn01" and client name "abcnc01".
    // aStr is "cnc01"; bStr goes from "cn01" to "01"; COMPUTE_CLIENT_BASE is "cnc". Without
    // COMPUTE_CLIENT_NAME it stays empty.
    String cnClientHostname = all_cn_data.get("COMPUTE_CLIENT_NAME");
    if (StringUtils.notEmpty(cnClientHostname)) {
      cnClientHostname = ExamanDiscoverUtil.getShortHostname(cnClientHostname);

      // get the difference between the BNP and the compute client host name
      String aStr = cnClientHostname.replace(baseNamePrefix, "");

      String bStr = ExamanDiscoverUtil.getShortHostname(es_cn_host);
      bStr = bStr.replace(baseNamePrefix, "");
      bStr = bStr.replace(computeShortName, "");

      COMPUTE_CLIENT_BASE = aStr.replace(bStr, "");
      logger.info("COMPUTE_CLIENT_BASE=" + COMPUTE_CLIENT_BASE);
    }

    // Filter out all CNs and CELLs that do not match our base name prefix
    for (int i = 0; i < ibNodeList.size(); i++) {
      // Each node is duplicated and marked not included before filtering. Flags set later
      // therefore change only the copy, and the originals in ibNodeList stay as parsed.
      ServerComponentImpl ibn, oibn = ibNodeList.get(i);
      ibn = oibn.duplicate();
      ibn.setIncluded(false); // default to false
      if (!ibn.getHostname().startsWith(baseNamePrefix)) {
        continue;
      }
      String type = ibn.getComponentType();
      String shortHostname = ExamanDiscoverUtil.getShortHostname(ibn.getHostname());
      String ilomHostname = null;
      if (StringUtils.notEmpty(ilomSuffix)) {
        ilomHostname = shortHostname + ilomSuffix;
      }
      // Compute nodes also get a private hostname looked up from /etc/hosts by their private IP.
      // For "exadata" and "supercluster", every candidate client hostname is queued for an IP
      // lookup.
      if ("compute".equalsIgnoreCase(type)) {
        esCnIbList.add(ibn);
        ++computeCount;

        String privIP = ibn.getPrivateIpAddress();
        String privHost = ibpnu.getIBPrivateHostname(privIP);
        if (StringUtils.notEmpty(privHost)) {
          ibn.setPrivateHostname(ExamanDiscoverUtil.getShortHostname(privHost));
        }

        hostsNeedIPAddr.put(shortHostname, ibn);

        // these hosts also need their IP values determined if we are
        // in EXADATA or SUPERCLUSTER
        if ("exadata".equals(esType) || "supercluster".equals(esType)) {
          List<String> clientHosts = ExamanDiscoverUtil.getCNClientHostnames(shortHostname, computeShortName, COMPUTE_CLIENT_BASE);
          for (String cHost : clientHosts) {
            hostsNeedIPAddr.put(cHost, ibn);
          }

        }
      } else if ("cell".equalsIgnoreCase(type)) {
        // A cell whose short name lacks cellShortName is dropped; an empty cellShortName keeps
        // every cell.
        if (!shortHostname.contains(cellShortName)) {
          continue;
        }
        esCellnIbList.add(ibn);
        ++cellCount;
        // the IP address could be null if the static data value is used below
        hostsNeedIPAddr.put(shortHostname, ibn);

      } else {
        ilomHostname = null; // not a type we want
        continue;
      }

      // ilomHostname is set only when ilomSuffix is non-empty, so without a suffix no ILOM names
      // are queued for lookup.
      if (ilomHostname != null) {
        hostsNeedIPAddr.put(ilomHostname, ibn);

      }
    }

    logger.info("Extracting relevant IBSWes, CNs and CELLs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    watch.start();

    String pingPath = all_cn_data.get("PING_PATH");
    // Without PING_PATH no lookup runs and hostIPAddrMap stays empty. Every IP below must then
    // come from static data or stay null.
    if (StringUtils.notEmpty(pingPath)) {
      hostIPAddrMap = SearchSubnetUtil.getIPAddresses(hostsNeedIPAddr);

    } else {
      logger.severe("ping command not found, various IP addresses will be missing.");
    }

    logger.info("Get IP addresses for relevant IBSWes, CNs and CELLs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    watch.start();

    // Begin building out the discover ExamanSystem object
    RackType rack = new RackType();
    ComponentsType comp = new ComponentsType();

    rack.setComponents(comp);

    if ("exadata".equals(esType)) {
      // Only for "exadata": the flag is 1 when VirtualExadataUtil reports the LSCPU_OUT data as
      // virtual, otherwise 0.
      VirtualExadataUtil veu = new VirtualExadataUtil(all_cn_data.get("LSCPU_OUT"));
      rack.setIsVirtualExadata(veu.isVirtual() ? 1 : 0);
    }

    int partialPCelCount = partialPCells.size();

    // When no partial cells were found, ETC_ORACLE_CELL_COUNT supplies the count. A missing key
    // counts as 0; a non-numeric value is logged and leaves 0.
    if (partialPCelCount == 0) {
      try {
        String aStr = all_cn_data.get("ETC_ORACLE_CELL_COUNT");
        aStr = (aStr == null) ? "0" : aStr;
        partialPCelCount = Integer.parseInt(aStr);
      } catch (Exception ex) {
        logger.log(Level.WARNING, "ETC_ORACLE_CELL_COUNT is not present for partialPCelCount.", ex);
      }
    }

    Map<String, String> staticData = essdh.getESDataMap();

    ExamanDiscoverUtil.discoverESRackType(rack, this.esType, remoteDiscovery, all_cn_data.get("CPU_INFO_CMD"), all_cn_data.get("CPU_COUNT"), cellCount,
        partialPCelCount, all_cn_data.get("SERVER_MODEL"), all_cn_data.get("MACHINENAME"), all_cn_data.get("ENG_SYSTEM_SUBTYPE"), staticData, messages);

    // discoverESRackType sets the system type on rack, and "UNKNOWN" flags RACK_TYPE_FAILED. The
    // same type later selects the fixed switch slots, whether KVMs are skipped, and the ZFS shelf
    // position.
    if ("UNKNOWN".equals(rack.getSystemType())) {
      setDynamicDiscStatus(getDynamicDiscStatus() + "RACK_TYPE_FAILED,");
    }

    // An empty BNP is stored on the rack as the marker "ERROR_NO_BASE".
    if (StringUtils.notEmpty(baseNamePrefix)) {
      rack.setBaseNamePrefix(baseNamePrefix);
    } else {
      rack.setBaseNamePrefix("ERROR_NO_BASE");
    }
    logger.info("discoverESRackType() " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    watch.start();

    // Built from SWITCH_DCSPORTS, which runExamanDataScript left as "" when it was missing or
    // failed.
    Map<String, Integer> connectorToIBSWPortMap = IBSwitchUtil.getConnectorToSwitchPortMap(all_sw_data.get("SWITCH_DCSPORTS"));

    logger.info("getConnectorToSwitchPortMap() " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    // Make our RackLocationUtil to be used in our rackleveldiscover
    watch.start();
    if (rack != null && rack.getMachineName() != null) {
      // The cabling tables are loaded from connectorToIBSWPortMap. Without a machine name, rlu
      // stays null.
      rlu = new RackLocationUtil(rack.getMachineName());
      rlu.loadIbNetworkCablingTables(connectorToIBSWPortMap, messages);
    } else {
      logger.info("rack or rack.getMachineName() is NULL");
    }
    logger.info("loadIbNetworkCablingTables() " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    // used to track unique CN ILOMs by ILOM hostname and parent hostname
    Map<String, ServerComponentImpl> uniqCNIloms = new Hashtable<String, ServerComponentImpl>();

    watch.start();

    Integer[] iblocations = null; // ib switch locations

    // fixed IB switch rack locations for the system type
    if (Constants.iBSwitchRackLocations.get(rack.getSystemType()) != null) {
      iblocations = Constants.iBSwitchRackLocations.get(rack.getSystemType());
    }

    for (int i = 0; i < esIbswList.size(); i++) {
      IBSwitchComponentImpl ibsw = esIbswList.get(i);

      // This method employs RackLocationUtil logic to get the rack position of the
      // IBSWITCHES
      if (rlu != null) {
        rlu.setIBSwitchRackPosition(ibsw, esIbswList);
      }

      // For cases when RackLocationUtil fails to place an IBSW use the static data,
      // else the fixed locations based on the host name ending

      // only try if we haven't set it yet
      if (ibsw.getPositionInRack() == null) {

        // Static data is tried only when the cabling tables left no position. A numeric LOCATION
        // places the switch with height 1 and adds EXM-0401. A non-numeric one is only logged and
        // leaves the switch unplaced.
        Map<String, String> locMap = essdh.getIBSwichRackLocation(ibsw.getHostname());
        if (locMap.size() > 0) {

          try {
            String locStr = locMap.get("LOCATION");
            int loc = Integer.parseInt(locStr);
            ibsw.setPositionInRack(loc);
            ibsw.setHeightInRack(1);

            String code = "EXM-0401";
            String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { ibsw.getHostname() });
            String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
            MessageType exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.IB_SWITCH, MessageStatusValues.UNKNOWN,
                null, problem, solution, null, null);
            messages.add(exmnMsg);

          } catch (NumberFormatException ex) {
            logger.info("No IB switch location in static data for " + ibsw.getHostname() + ", " + "cause is " + ex.getLocalizedMessage());
          }

        } else { // use the fixed locations of the IBSWs if nothing found in the static data
          if (iblocations != null) {
            // Slots are chosen by name ending: "3" or "b0" takes iblocations[2], "2" or "a0" takes
            // [1], and "1" or "0" takes [0]. "b0" and "a0" are tested before the plain "0", so
            // "sw-b0" gets slot 2 rather than 0. Other endings stay unplaced.
            if (ibsw.getHostname().endsWith("3") || ibsw.getHostname().endsWith("b0")) {
              ibsw.setPositionInRack(iblocations[2]);
              ibsw.setHeightInRack(1);

            } else if (ibsw.getHostname().endsWith("2") || ibsw.getHostname().endsWith("a0")) {
              ibsw.setPositionInRack(iblocations[1]);
              ibsw.setHeightInRack(1);

            } else if (ibsw.getHostname().endsWith("1") || ibsw.getHostname().endsWith("0")) {
              ibsw.setPositionInRack(iblocations[0]);
              ibsw.setHeightInRack(1);
            }
          }
        }
      }

      // finally create the model object
      IBSwitchType ibswt = new IBSwitchType();
      PropertiesType props = new PropertiesType();
      ibswt.setProperties(props);
      // The model object is added to the list before createIBSwitchProperties fills props. The
      // list holds the reference, so the filled values still appear.
      comp.getIbSwitches().add(ibswt);

      ExamanSystemUtil.createIBSwitchProperties(props, ibsw);
    }

    logger.info("Construct ExamanSystem IB Switches " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    watch.start();

    // Get data from static data file ESSTATIC-DATA-FILE
    List<Map<String, String>> staticDataCNs = new ArrayList<Map<String, String>>();
    // Static compute records are read once for all nodes. Without file data in essdh the list
    // stays empty, and every static fallback below does nothing.
    if (essdh != null && essdh.getESFileData() != null) {
      ESPropertiesInterface espi = essdh.getESFileData();
      staticDataCNs = espi.getExamanPropertyList(Constants.EngSystemNodeEnumType.COMPUTE, ".*");
    }

    logger.info("Construct static data for CNs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    // Set the rack positions of the Compute Nodes
    for (int i = 0; i < esCnIbList.size(); i++) {

      ServerComponentImpl sc = esCnIbList.get(i);

      IBSwitchConnectorImpl ibswconn = null;
      // Tries each connector whose component hostname equals the node's, stopping at the first
      // that gives a rack position. A placed node found in partialPCNs has its entry replaced with
      // a copy of the node, so the list holds the placed state.
      for (int j = 0; j < ibSwConnectors.size(); j++) {
        IBSwitchConnectorImpl tmpibswc = ibSwConnectors.get(j);
        if (sc.getHostname().equals(tmpibswc.getComponentHostname())) {
          ibswconn = tmpibswc;
          if (rlu != null) {
            rlu.setServerComponentRackPosition(sc, ibswconn);
          }
          if (sc.getPositionInRack() != null) {
            if (partialPCNs.contains(sc)) {
              partialPCNs.remove(sc);
              partialPCNs.add(sc.duplicate());
            }

            break;
          }
        }
      }

      // For cases when RackLocationUtil fails to properly place an CN
      // we can see if the static data comes to the rescue
      if (sc.getPositionInRack() == null) {
        // Static LOCATION and HEIGHT are applied only when cabling gave no position. If HEIGHT
        // fails to parse after LOCATION succeeded, the position stays without a height and no
        // EXM-0401 is added.
        Map<String, String> locMap = essdh.getCNRackLocation(sc.getHostname());
        if (locMap.size() > 0) {

          try {
            String aStr = locMap.get("LOCATION");
            int anInt = Integer.parseInt(aStr);

            sc.setPositionInRack(anInt);
            aStr = locMap.get("HEIGHT");
            anInt = Integer.parseInt(aStr);

            sc.setHeightInRack(anInt);

            String code = "EXM-0401";
            String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { sc.getHostname() });
            String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
            MessageType exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.IB_SWITCH, MessageStatusValues.UNKNOWN,
                null, problem, solution, null, null);
            messages.add(exmnMsg);

          } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Bad data in essdh.getCNRackLocation()", ex);
          }
        }
      }
    }

    ExamanSSCUtil sscUtil = new ExamanSSCUtil(cn_host, cn_user, this.cn_user_passwd);

    // find the compute node ILOMs for SuperCluster
    Map<String, ServerComponentImpl> sscCnIlomMaps = new TreeMap<String, ServerComponentImpl>();
    // Only "supercluster" looks up compute ILOMs here. The map is keyed by short hostname and may
    // cover only some nodes.
    if ("supercluster".equals(esType)) {
      sscCnIlomMaps = sscUtil.findCnIloms(rack.getSystemType(), this.baseNamePrefix, this.ilomSuffix, cn_host, esCnIbList, all_cn_data, messages);
    }

    watch.start();

    // Compute Nodes
    for (int i = 0; i < esCnIbList.size(); i++) {

      ServerComponentImpl sc = esCnIbList.get(i);
      // IPs are looked up by the node's hostname. When none is found, the first static record
      // whose ADMIN_NAME contains that hostname supplies ADMIN_IP_ADDRESS.
      sc.setIpAddress(hostIPAddrMap.get(sc.getHostname()));

      // if unable to get an IP, try and get it from the
      // static data file if available
      if (StringUtils.isEmpty(sc.getIpAddress())) {
        logger.info(sc.getHostname() + " does not have an IP");

        for (int j = 0; j < staticDataCNs.size(); j++) {
          Map<String, String> aMap = staticDataCNs.get(j);

          String aHostname = aMap.get("ADMIN_NAME");

          if (StringUtils.notEmpty(aHostname) && aHostname.contains(sc.getHostname())) {
            String ipAddr = aMap.get("ADMIN_IP_ADDRESS");

            // take care of the static IP by setting to the host
            sc.setIpAddress(ipAddr);
            logger.info(sc.getHostname() + " got IP address from static data=" + ipAddr + "\nADMIN_NAME=" + aHostname);
            break;
          }
        }

      }

      // Inclusion for compute nodes is decided before the ILOM is built, so the ILOM below copies
      // the final flag.
      if (partialPCNs.contains(sc)) {
        sc.setIncluded(true);
      }

      String shortHostname = ExamanDiscoverUtil.getShortHostname(sc.getHostname());

      ServerComponentImpl ibsc = null;
      // indexOf uses ServerComponentImpl.equals to find the original ibNodeList entry for the copy
      // sc. With no match, ibsc stays null.
      int ix = ibNodeList.indexOf(sc);
      if (ix > -1) {
        ibsc = ibNodeList.get(ix);
      }

      ServerComponentImpl ilomsc = null;

      // The ILOM comes from one of three sources: the supercluster lookup, a name built from
      // ilomSuffix, or a static record matched by the node's admin IP. Only the static path adds
      // EXM-0014.
      if ("supercluster".equals(esType) && sscCnIlomMaps.size() > 0) {

        ilomsc = sscCnIlomMaps.get(shortHostname);

        // not all ILOMs are known at this stage
        if (ilomsc != null) {
          ilomsc.setDomain(sc.getDomain());
          ilomsc.setIncluded(sc.isIncluded());

          // take the rack position from the compute node when not yet known
          if (ilomsc.getHeightInRack() == null) {
            ilomsc.setHeightInRack(sc.getHeightInRack());
          }

          if (ilomsc.getPositionInRack() == null) {
            ilomsc.setPositionInRack(sc.getPositionInRack());
          }
        }

      } else if (!"supercluster".equals(esType) && StringUtils.notEmpty(ilomSuffix)) {

        // try and create an ILOM hostname by adding the ilomSuffix to the host
        // name
        ilomsc = new ServerComponentImpl();
        // The built name was queued in hostsNeedIPAddr earlier, so its IP, if found, is already in
        // hostIPAddrMap.
        ilomsc.setHostname(shortHostname + ilomSuffix);
        ilomsc.setIpAddress(hostIPAddrMap.get(ilomsc.getHostname()));
        ilomsc.setParentHostname(shortHostname);
        ilomsc.setDomain(sc.getDomain());
        ilomsc.setIncluded(sc.isIncluded());

        ilomsc.setHeightInRack(sc.getHeightInRack());
        ilomsc.setPositionInRack(sc.getPositionInRack());

      } else if (StringUtils.notEmpty(sc.getIpAddress())) {
        // Get the ILOM from the static data file ESSTATIC-DATA-FILE
        for (int j = 0; j < staticDataCNs.size(); j++) {
          Map<String, String> lhm = staticDataCNs.get(j);

          // Appending "" turns a missing value into the text "null", which is why "null" is tested
          // next. ILOM_NAME and ILOM_IP_ADDRESS are converted the same way, so either can arrive
          // as "null".
          String ipAddr = lhm.get("ADMIN_IP_ADDRESS") + "";
          if (StringUtils.isEmpty(ipAddr) || "null".equals(ipAddr)) {
            continue;
          }

          // if we find the CN ip in the static data then we'll match about
          if (sc.getIpAddress().equals(ipAddr)) {
            Map<String, String> map = new Hashtable<String, String>();
            map.put("Hostname", lhm.get("ILOM_NAME") + "");
            map.put("Domain", sc.getDomain());
            map.put("IpAddress", lhm.get("ILOM_IP_ADDRESS") + "");

            ilomsc = new ServerComponentImpl();
            ilomsc.instantiate(map);

            String code = "EXM-0014";
            String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { map.get("Hostname"), shortHostname });
            String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
            MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE,
                MessageStatusValues.UNKNOWN, null, problem, solution, null, null);
            messages.add(exmnMsg);

            break;
          }
        }
      }

      // add the client Host Name and their IP address
      if ("exadata".equals(esType) || "supercluster".equals(esType)) {

        // there could be multiple candidate client host names; use the first
        // one that has an IP address
        List<String> clientHosts = ExamanDiscoverUtil.getCNClientHostnames(shortHostname, computeShortName, COMPUTE_CLIENT_BASE);
        int loopIx = 0;
        for (String cHost : clientHosts) {
          loopIx++;
          // by now we have gathered the IP matching the client host
          String cIp = hostIPAddrMap.get(cHost);
          if (StringUtils.notEmpty(cIp)) {
            sc.setClientHostname(cHost);
            sc.setClientIpAddress(cIp);
            break;

          } else {
            // no candidate had an IP address
            if (loopIx == clientHosts.size()) {
              logger.log(Level.SEVERE, "FAILED to get IP for candidate clientHost: " + cHost);

              // try and use the failover static data
              Map<String, String> locMap = essdh.getCNClientHostname(sc.getHostname());
              if (locMap.size() > 0) {

                try {
                  sc.setClientHostname(locMap.get("CLIENT_HOSTNAME"));
                  sc.setClientIpAddress(locMap.get("CLIENT_IP"));

                  String code = "EXM-0018";
                  String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { sc.getClientHostname(), sc.getHostname() });
                  String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
                  MessageType exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN,
                      null, problem, solution, null, null);
                  messages.add(exmnMsg);
                  break;

                } catch (NumberFormatException ex) {
                  logger.log(Level.WARNING, "Bad data in essdh.getCNClientHostname()", ex);
                }
              }

            }
          }
        }
      }

      ComputeNodeType compnt = new ComputeNodeType();
      PropertiesType props = new PropertiesType();
      compnt.setProperties(props);
      comp.getComputeNodes().add(compnt);

      // The node is added to the model even without an IP, position or ILOM. ibsc and ilomsc may
      // each be null here.
      ExamanSystemUtil.createComputeNodeProperties(props, ibpnu, sc, ibsc, ilomsc);

      if (ilomsc != null) {
        // The key joins the ILOM hostname and parent hostname with ':'. Two nodes that resolve to
        // the same pair produce only one ILOM entry.
        String ilomKey = ilomsc.getHostname() + ":" + ilomsc.getParentHostname();
        // ensure we don't set the ILOM twice for a node
        if (uniqCNIloms.get(ilomKey) == null) {
          // add in an ILOM model object
          ILOMType ilom = new ILOMType();
          props = new PropertiesType();
          ilom.setProperties(props);
          comp.getILOMs().add(ilom);
          ExamanSystemUtil.createIlomProperties(props, sc, ilomsc);

          uniqCNIloms.put(ilomKey, ilomsc);
        }
      }
    }

    // Runs only when the node loop added no ILOM. Each ILOM from the supercluster lookup is
    // attached to a placeholder included compute component rather than to a discovered node.
    if (uniqCNIloms.size() == 0 && sscCnIlomMaps.size() > 0) {
      // SuperCluster: add the ILOMs found by ExamanSSCUtil when none were added above
      for (String ilomhost : sscCnIlomMaps.keySet()) {
        ServerComponentImpl ilomsc = sscCnIlomMaps.get(ilomhost);

        String ilomKey = ilomsc.getHostname() + ":" + ilomsc.getParentHostname();
        // ensure we don't set the ILOM twice for a node
        if (uniqCNIloms.get(ilomKey) == null) {
          // add in an ILOM model object
          ILOMType ilom = new ILOMType();
          PropertiesType props = new PropertiesType();
          ilom.setProperties(props);
          comp.getILOMs().add(ilom);

          ServerComponentImpl sc = new ServerComponentImpl();
          sc.setComponentType("compute");
          sc.setIncluded(true);

          ExamanSystemUtil.createIlomProperties(props, sc, ilomsc);

          uniqCNIloms.put(ilomKey, ilomsc);
        }
      }
    }

    // Runs only when neither earlier source added an ILOM. Each static compute record supplies the
    // host name, IP, begin position and height, plus the ILOM name and IP. None of these are
    // checked against the discovered nodes.
    if (uniqCNIloms.size() == 0 && staticDataCNs.size() > 0) {
      // populate the CN ILOMs from static data when none were discovered
      for (int j = 0; j < staticDataCNs.size(); j++) {
        Map<String, String> lhm = staticDataCNs.get(j);

        // host
        ServerComponentImpl sc = new ServerComponentImpl();

        sc.setIncluded(true);
        Map<String, String> map = new Hashtable<String, String>();
        map.put("ComponentType", "compute");
        map.put("Hostname", lhm.get("ADMIN_NAME"));
        map.put("IpAddress", lhm.get("ADMIN_IP_ADDRESS"));
        map.put("PositionInRack", lhm.get("RACK_BEGIN_POSITION"));
        map.put("HeightInRack", lhm.get("RACK_HEIGHT"));

        sc.instantiate(map);

        // ILOM
        ServerComponentImpl ilomsc = new ServerComponentImpl();
        ilomsc.setIncluded(true);
        map = new Hashtable<String, String>();
        map.put("ComponentType", "ilom");
        map.put("Hostname", lhm.get("ILOM_NAME"));
        map.put("IpAddress", lhm.get("ILOM_IP_ADDRESS"));
        ilomsc.instantiate(map);

        // add in an ILOM model object
        ILOMType ilom = new ILOMType();
        PropertiesType props = new PropertiesType();
        ilom.setProperties(props);
        comp.getILOMs().add(ilom);
        ExamanSystemUtil.createIlomProperties(props, sc, ilomsc);

      }
      // add a single message for using the Static Data file
      String code = "EXM-1201";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", null);
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageType exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN, null,
          prob, sol, null, null);
      messages.add(exmnMsg);

    }

    logger.info("Construct ExamanSystem CNs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    watch.start();

    // Get data from static data file ESSTATIC-DATA-FILE
    List<Map<String, String>> staticDataCells = new ArrayList<Map<String, String>>();
    // Same static source as staticDataCNs, but reading the cell records.
    if (essdh != null && essdh.getESFileData() != null) {
      ESPropertiesInterface espi = essdh.getESFileData();
      staticDataCells = espi.getExamanPropertyList(Constants.EngSystemNodeEnumType.CELL, ".*");
    }

    logger.info("Construct static data for CELLs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    watch.start();

    // Populate the ExamanSystem with CELLs
    for (int i = 0; i < esCellnIbList.size(); i++) {
      // Cells follow the compute node flow with three differences: no static IP fallback, no
      // duplicate-ILOM check, and no EXM-0014 message for a static ILOM match.
      ServerComponentImpl sc = esCellnIbList.get(i);
      sc.setIpAddress(hostIPAddrMap.get(sc.getHostname()));

      IBSwitchConnectorImpl ibswconn = null;
      for (int j = 0; j < ibSwConnectors.size(); j++) {
        IBSwitchConnectorImpl tmpibswc = ibSwConnectors.get(j);
        if (sc.getHostname().equals(tmpibswc.getComponentHostname())) {
          ibswconn = tmpibswc;

          if (rlu != null) {
            rlu.setServerComponentRackPosition(sc, ibswconn);
          }
          if (sc.getPositionInRack() != null) {
            break;
          }
        }
      }

      // Same static position fallback as for compute nodes: a bad HEIGHT keeps the position
      // without a height and adds no EXM-0401.
      if (sc.getPositionInRack() == null) {
        Map<String, String> locMap = essdh.getCellRackLocation(sc.getHostname());
        if (locMap.size() > 0) {

          try {
            String aStr = locMap.get("LOCATION");
            int anInt = Integer.parseInt(aStr);
            sc.setPositionInRack(anInt);

            aStr = locMap.get("HEIGHT");
            anInt = Integer.parseInt(aStr);
            sc.setHeightInRack(anInt);

            String code = "EXM-0401";
            // Warning message
            String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { sc.getHostname() });
            String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
            MessageType exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.IB_SWITCH, MessageStatusValues.UNKNOWN,
                null, problem, solution, null, null);
            messages.add(exmnMsg);

          } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Bad data in essdh.getCellRackLocation()", ex);
          }
        }
      }
      String shortHostname = ExamanDiscoverUtil.getShortHostname(sc.getHostname());

      ServerComponentImpl ibsc = null;
      int ix = ibNodeList.indexOf(sc);
      if (ix > -1) {
        ibsc = ibNodeList.get(ix);
      }

      if (partialPCells.contains(sc)) {
        sc.setIncluded(true);
      }

      ServerComponentImpl ilomsc = null;
      // The ILOM name is built from ilomSuffix as for compute nodes. Without a suffix, a static
      // record matched by the cell's admin IP supplies it.
      if (StringUtils.notEmpty(ilomSuffix)) {
        // try and create an ILOM hostname by adding the ilomSuffix to the host
        // name

        ilomsc = new ServerComponentImpl();
        ilomsc.setHostname(shortHostname + ilomSuffix);
        ilomsc.setIpAddress(hostIPAddrMap.get(ilomsc.getHostname()));
        ilomsc.setParentHostname(shortHostname);
        ilomsc.setDomain(sc.getDomain());
        ilomsc.setIncluded(sc.isIncluded());

        ilomsc.setHeightInRack(sc.getHeightInRack());
        ilomsc.setPositionInRack(sc.getPositionInRack());

      } else if (StringUtils.notEmpty(sc.getIpAddress())) {
        // Get the ILOM from the static data file ESSTATIC-DATA-FILE
        for (int j = 0; j < staticDataCells.size(); j++) {
          Map<String, String> lhm = staticDataCells.get(j);
          String ipAddr = lhm.get("ADMIN_IP_ADDRESS") + "";
          if (StringUtils.isEmpty(ipAddr) || "null".equals(ipAddr)) {
            continue;
          }

          if (sc.getIpAddress().equals(ipAddr)) {
            // we'll match
            Map<String, String> map = new Hashtable<String, String>();
            map.put("Hostname", lhm.get("ILOM_NAME") + "");
            map.put("Domain", sc.getDomain());
            map.put("IpAddress", lhm.get("ILOM_IP_ADDRESS") + "");

            ilomsc = new ServerComponentImpl();
            ilomsc.instantiate(map);

            break;
          }
        }
      }

      CellNodeType cellnt = new CellNodeType();
      PropertiesType props = new PropertiesType();
      cellnt.setProperties(props);
      comp.getCellNodes().add(cellnt);

      ExamanSystemUtil.createCellNodeProperties(props, ibpnu, sc, ibsc, ilomsc);

      if (ilomsc != null) {

        // add in an ILOM model object
        ILOMType ilom = new ILOMType();
        props = new PropertiesType();
        ilom.setProperties(props);
        comp.getILOMs().add(ilom);
        ExamanSystemUtil.createIlomProperties(props, sc, ilomsc);
      }
    }

    logger.info("Construct ExamanSystem CELLs " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

    // The ARP data is not used for a remote discovery
    arpNodeList = SubnetDiscoverComponentImpl.getArpSubnetNode(remoteDiscovery ? "" : all_cn_data.get("ARP_ALL"));

    // Add the IpSwitch to ExamanSystem
    addIpswToComponent(comp);

    // Add PDUs to ExamanSystem
    addPduToComponent(comp);

    // Add KVM to ExamanSystem
    // the KVM for M6-32 does not exist so skip it
    if (!"M6-32".equals(rack.getSystemType())) {
      // The check on "M6-32" sits here; addKvmToComponent separately returns early for
      // "supercluster".
      addKvmToComponent(comp);
    }

    // process ZfsControllers similar to how CNs, CELLs, IB switches, ILOMs, etc are performed above
    processZfsController(comp, rack.getSystemType());

    boolean zdlra = false;
    // processZdlra decides from ONECOMMAND_DBMACHINE_XML and EM_PARAM, and the rack stores the
    // result as 1 or 0.
    zdlra = EsUtils.processZdlra(all_cn_data.get("ONECOMMAND_DBMACHINE_XML"), all_cn_data.get("EM_PARAM"));

    if (zdlra) {
      rack.setIsZDBLRA(1);

    } else {
      rack.setIsZDBLRA(0);
    }

    return rack;
  }

  /**
   * Adds each IP switch found by KnownIpswUtil as an included component. When rlu exists, the
   * switch is placed in the rack with no connector.
   */
  private void addIpswToComponent(ComponentsType comp) {
    watch.start();

    Map<String, String> sdMap = essdh.getESDataMap();
    KnownIpswUtil kiu = new KnownIpswUtil(messages);
    List<ServerComponentImpl> ipswList = kiu.discoverIpsw(esType, remoteDiscovery, baseNamePrefix, arpNodeList, sdMap);

    for (int i = 0; i < ipswList.size(); i++) {
      ServerComponentImpl sc = ipswList.get(i);

      sc.setIncluded(true);

      if (rlu != null) {
        rlu.setServerComponentRackPosition(sc, null);
      }

      IPSwitchType ipsw = new IPSwitchType();
      PropertiesType props = new PropertiesType();
      ipsw.setProperties(props);
      comp.getIpSwitches().add(ipsw);

      ExamanSystemUtil.createIpSwitchProperties(props, sc);

    }

    logger.info("Construct ExamanSystem IPSWITCH " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");
  }

  /**
   * Same flow as addIpswToComponent. The loop index is passed to createPduProperties, so the order
   * of pduList carries into the properties.
   */
  private void addPduToComponent(ComponentsType comp) {

    watch.start();

    Map<String, String> sdMap = essdh.getESDataMap();
    KnownPduUtil kpu = new KnownPduUtil(messages);
    List<ServerComponentImpl> pduList = kpu.discoverPdu(esType, remoteDiscovery, baseNamePrefix, arpNodeList, sdMap);

    for (int i = 0; i < pduList.size(); i++) {
      ServerComponentImpl sc = pduList.get(i);

      sc.setIncluded(true);

      if (rlu != null) {
        rlu.setServerComponentRackPosition(sc, null);

      }

      PDUType pdu = new PDUType();
      PropertiesType props = new PropertiesType();
      pdu.setProperties(props);
      comp.getPDUs().add(pdu);

      ExamanSystemUtil.createPduProperties(props, sc, i);
    }

    logger.info("Construct ExamanSystem PDU " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

  }

  /**
   * Returns at once for "supercluster"; otherwise follows the same flow as addIpswToComponent.
   */
  private void addKvmToComponent(ComponentsType comp) {

    if ("supercluster".equals(esType)) {
      return;
    }

    watch.start();

    Map<String, String> sdMap = essdh.getESDataMap();
    KnownKvmUtil kvu = new KnownKvmUtil(messages);
    List<ServerComponentImpl> kvmList = kvu.discoverKvm(esType, this.remoteDiscovery, baseNamePrefix, arpNodeList, sdMap);

    for (int i = 0; i < kvmList.size(); i++) {
      ServerComponentImpl sc = kvmList.get(i);

      sc.setIncluded(true);

      if (rlu != null) {
        rlu.setServerComponentRackPosition(sc, null);
      }

      KVMType kvm = new KVMType();
      PropertiesType props = new PropertiesType();
      kvm.setProperties(props);
      comp.getKVMs().add(kvm);

      ExamanSystemUtil.createKvmProperties(props, sc);

    }

    logger.info("Construct ExamanSystem KVM " + "[Time taken " + watch.getElapsedMsecString() + " milliseconds]");

  }

  /**
   * Walks every component rlu finds connected through ibSwConnectors and adds each "zfscontroller"
   * as an included ZFS entry. engSystemSubtype selects the disk shelf start position; an unknown
   * subtype passes "" and logs a warning. Returns early, adding nothing, when rlu is null or no
   * list is produced.
   */
  private void processZfsController(ComponentsType comp, String engSystemSubtype) {

    List<ServerComponentImpl> ibSwConnComps = null;
    try {
      ibSwConnComps = rlu.findAllConnectedComponents(ibSwConnectors);

    } catch (NullPointerException npe) {
      logger.log(Level.SEVERE, "processZfsController() ibSwConnComps is null and could not complete: processZfsController: " + npe);
      return;
    }

    if (ibSwConnComps == null) {
      logger.log(Level.SEVERE, "ibSwConnComps is null and could not complete: processZfsController");
      return;
    }

    String rackDiskShelfBeginPosition = "";

    // Examples: "T5-8" gives "28" and "M6-32" gives "27"; "M8", "1 M8" and "2 M8" all give "20".
    if ("T4-4".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "20";

    } else if ("T5-8".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "28";

    } else if ("M6-32".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "27";

    } else if ("M7-4".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "20";

    } else if ("M7-8".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "20";

    } else if ("M8".equals(engSystemSubtype) || "1 M8".equals(engSystemSubtype) || "2 M8".equals(engSystemSubtype)) {
      rackDiskShelfBeginPosition = "20";

    } else {
      logger.warning("engSystemSubtype=" + engSystemSubtype + " is not known");
    }

    for (int i = 0; i < ibSwConnComps.size(); i++) {
      ServerComponentImpl sc = ibSwConnComps.get(i);

      if (sc.getComponentType().equals("zfscontroller")) {

        try {

          // A failed hostname lookup is only logged. The controller is still added, with whatever
          // domain and IP it already had.
          Map<String, String> m = HostCommands.getHostDetails(sc.getHostname());
          sc.setDomain(m.get("domain"));
          sc.setIpAddress(m.get("HostAddress"));

        } catch (IOException ex) {
          logger.info(sc.getHostname() + "(hostname): zfs is an unknown host.");
        }

        sc.setIncluded(true);

        ZFSType zfs = new ZFSType();
        PropertiesType props = new PropertiesType();
        zfs.setProperties(props);
        comp.getZFSs().add(zfs);

        ExamanSystemUtil.createZfsProperties(props, sc, rackDiskShelfBeginPosition);
      }
    }
  }

  /**
   * Returns the live map, not a copy, so changes made by the caller affect later discovery steps.
   */
  public Map<String, String> getAllComputeNodeData() {
    return all_cn_data;
  }

  /**
   * Returns the live map, like getAllComputeNodeData.
   */
  public Map<String, String> getAllIBSwitchData() {
    return all_sw_data;
  }

  /**
   * Lower-casing with Locale.US keeps the lower-case literal comparisons independent of the
   * default locale. Null and empty values are stored unchanged.
   */
  protected void setEsType(String esType) {
    this.esType = esType;
    if (StringUtils.notEmpty(this.esType)) {
      this.esType = this.esType.toLowerCase(Locale.US);
    }
  }

  public String getEsType() {
    return esType;
  }

  protected void setImageVersion(String imageVersion) {
    this.imageVersion = imageVersion;
  }

  public String getImageVersion() {
    return imageVersion;
  }

  /**
   * Set from calculateBaseNamePrefix; every hostname filter in discoverEngSystem depends on this
   * value.
   */
  protected void setBaseNamePrefix(String baseNamePrefix) {
    this.baseNamePrefix = baseNamePrefix;
  }

  public String getBaseNamePrefix() {
    return baseNamePrefix;
  }

  protected void setComputeShortName(String computeShortName) {
    this.computeShortName = computeShortName;
  }

  public String getComputeShortName() {
    return computeShortName;
  }

  protected void setStorageShortName(String storageShortName) {
    this.storageShortName = storageShortName;
  }

  public String getStorageShortName() {
    return storageShortName;
  }

  protected void setCellShortName(String cellShortName) {
    this.cellShortName = cellShortName;
  }

  public String getCellShortName() {
    return cellShortName;
  }

  protected void setIlomSuffix(String ilomSuffix) {
    this.ilomSuffix = ilomSuffix;
  }

  public String getIlomSuffix() {
    return ilomSuffix;
  }

  protected void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomain() {
    return domain;
  }

  protected void setCompFilterList(List<MessageCompValues> compFilterList) {
    this.compFilterList = compFilterList;
  }

  public List<MessageCompValues> getCompFilterList() {
    return compFilterList;
  }

  public void setOutputDirectory(String outputDirectory) {
    this.outputDirectory = outputDirectory;
  }

  public String getOutputDirectory() {
    return outputDirectory;
  }

  /**
   * Steps append flags to the current value, so calling this replaces every flag collected so far.
   */
  public void setDynamicDiscStatus(String dynamicDiscStatus) {
    this.dynamicDiscStatus = dynamicDiscStatus;
  }

  public String getDynamicDiscStatus() {
    return dynamicDiscStatus;
  }

  public void setOnecommandCustomPath(String onecommandCustomPath) {
    this.onecommandCustomPath = onecommandCustomPath;
  }

  public String getOnecommandCustomPath() {
    return onecommandCustomPath;
  }

  /**
   * Must be set before setupStaticData, which reads it in runExamanDataScript and again when
   * choosing es_cn_host.
   */
  public void setRemoteDiscovery(boolean remoteDiscovery) {
    this.remoteDiscovery = remoteDiscovery;

  }

  public boolean isRemoteDiscovery() {
    return remoteDiscovery;
  }
}
