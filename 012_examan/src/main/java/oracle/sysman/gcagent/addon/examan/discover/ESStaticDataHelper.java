/*
 * Creates a properties reader for an engineered system ("exadata" or "supercluster") on first use
 * and copies selected values into a shared string map used during discovery. The values come from
 * catalog.xml, em.param and the per-node listings. getESFileData, getFileProperty and
 * loadStaticDataIntoMap all create the reader through loadESFileData and reuse it afterwards.
 * loadStaticDataIntoMap fills esDataMap once and keeps the whole catalog.xml map in rawMap.
 * getIBSwichRackLocation and getCNClientHostname search rawMap, so they need loadStaticDataIntoMap
 * to have set it first, while the CN and cell location lookups query the reader's node lists
 * directly. A failure while loading becomes a warning appended to the caller's message list rather
 * than a thrown exception.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface;
import oracle.sysman.gcagent.addon.examan.view.ExadataPropertiesImpl;
import oracle.sysman.gcagent.addon.examan.view.SuperclusterPropertiesImpl;

public class ESStaticDataHelper {
  protected static Logger logger = Logger.getLogger(ESStaticDataHelper.class.getName());
  
  /**
   * The caller's list, shared with the properties implementation and appended to when static data
   * loading fails.
   */
  private List<MessageType> messages = null;
  /**
   * Lowercased in the constructor; only "exadata" and "supercluster" lead to a reader being
   * created.
   */
  private String es_type = "";
  /**
   * Makes the body of loadStaticDataIntoMap run once; it is set even when that run ended in an
   * exception.
   */
  private boolean staticDataLoadedIntoMap = false;
  
  private ESPropertiesInterface esFileData = null;
  
  private String host = "";
  private String user = "";
  private String pass = "";
  
  /**
   * Stays null until loadStaticDataIntoMap assigns it; the IB switch and client hostname lookups
   * read it directly.
   */
  private Map<String, String> rawMap = null; // catalog.xml data as Map<String, String> for easier search
  
  /**
   * May be the caller's own map; this class and the properties implementations both write into it.
   */
  private Map<String, String> esDataMap = null;
  
  @SuppressWarnings("unused")
  private ESStaticDataHelper() {
    
  }
  
  public ESStaticDataHelper(String es_type, String host, String user, String pass, List<MessageType> messages,
                            Map<String, String> esDataMap) {
    // The private constructor has an empty body, so this call adds no state.
    this();
    this.es_type = es_type;
    this.host = host;
    this.user = user;
    this.pass = pass;
    
    this.messages = messages;
    this.esDataMap = esDataMap;

    // Locale.US keeps the lowercasing independent of the default locale, so the later comparisons
    // with "exadata" and "supercluster" behave the same everywhere.
    if (this.es_type != null) {
      this.es_type = this.es_type.toLowerCase(Locale.US);
    }

    // A Hashtable refuses null keys and values, so every value put into this default map must be
    // non-null.
    if (esDataMap == null) {
      this.esDataMap = new Hashtable<String, String>();
    }
  }
  
  /**
   * Returns null when es_type names neither supported type, and then each call tries loading
   * again.
   */
  public ESPropertiesInterface getESFileData() {
    if (esFileData == null) {
      loadESFileData(es_type, host, user, pass);
    }
    return esFileData;
  }
  
  /**
   * Getter to get all the ES data map stored during discovery.
   * <p>
   * The data includes some values taken from catalog.xml such as
   *    PAGE0.PREFIX, 
   *    PAGE0.MACHINETYPE, RACK1.MACHINETYPE, 
   *    PAGE0.MACHINETYPES, RACK1.MACHINETYPES,
   *    PAGE1.CELLNODECOUNT,
   *    PAGE1.DBNODECOUNT 
   *  
   * @return the ES data map
   */
  public Map<String, String> getESDataMap() {
    return this.esDataMap;
  }
  
  /**
   * This method will return the desired file property details from the EXAMAN file
   * @param es_type : Engineering System type : "EXADATA", "SUPERCLUSTER" 
   * @param host : Target Host name 
   * @param user : User Name
   * @param passwd : Password
   * @param fileType : File Type Name
   * @param matchParamKey : RegEx pattern of the property name 
   * @return : Map of MatchParamKey to property name Map
   */
  public Map<String,String> getFileProperty(String es_type, String host, String user, String passwd, String fileType, String matchParamKey) {
    // The arguments are used only if no reader exists yet; once one is created, later calls reuse
    // it whatever system or credentials they pass.
    if (esFileData == null) {
      loadESFileData(es_type, host, user, passwd);
    }
    // Null when no reader could be created for the given type.
    return (esFileData != null) ? esFileData.getFileProperty(fileType, matchParamKey) : null;
  } 
  
  /**
   * esTyp must be non-null and lowercase, because it is compared with equals against the two
   * lowercase literals.
   */
  private ESPropertiesInterface loadESFileData(String esTyp, String cn_host,String cn_user, String cn_user_passwd) {
    if (esFileData != null) {
      return esFileData;
    }
    
    Stopwatch watch = new Stopwatch();
    watch.start();

    // initSchematicFile runs before the field is assigned, so if it throws, esFileData stays null
    // and the next caller retries the load.
    if (esTyp.equals("exadata")) {
      ExadataPropertiesImpl edpi = new ExadataPropertiesImpl(cn_host,cn_user,cn_user_passwd,messages,esDataMap);
      edpi.initSchematicFile();
      esFileData = edpi;
    } else if (esTyp.equals("supercluster")) {
      SuperclusterPropertiesImpl scpi = new SuperclusterPropertiesImpl(cn_host,cn_user,cn_user_passwd,messages,esDataMap);
      scpi.initSchematicFile();
      esFileData = scpi;
    }
    
    // Logged even when neither branch matched and no reader was created.
    logger.info("loadESFileData() [Time taken " + watch.getElapsedMsecString() +
        " milliseconds]");

    return esFileData;
  }
  
  /**
   * This methods will load and put some interested static data into esDataMap for further use.
   * e.g:
   *  Few hand-picked values of catalog.xml like machine type, node count etc.
   *  ILOM suffix, compute and cell node names, switch, KVM and PDU data
   *  
   * <br>
   * To get data of other type from EXAMAN file use getFileProperty(String es_type, String host, String user,
   * String passwd, String fileType, String matchParamKey).
   * <br>
   */
  public void loadStaticDataIntoMap(Map<String, String> rawMap) {
    if (esFileData == null) {
      loadESFileData(es_type, host, user, pass);
    }
    
    // The flag skips all further work after the first run, including any new rawMap passed in by
    // the caller.
    if (esFileData != null && !staticDataLoadedIntoMap) {
      Stopwatch watch = new Stopwatch();
      watch.start();

      // Matches every property name, so the first query returns all of catalog.xml.
      String regEx = ".*";
      
      // Catalog-derived values are gathered here and merged at the end, while CELL_BASENAME,
      // ILOM_SUFFIX and the PARTIAL_PARTITION entries are written straight into esDataMap.
      Map<String, String> sdMap = new Hashtable<String, String>();
      
      Map<String, String> aMap = null;
      String aStr = null;
      Object[] array = null;
      
      if ("exadata".equals(es_type) || "supercluster".equals(es_type)) {
        try {
          /* get data of catalog.xml as a map */
          if (rawMap == null) {
            // A rawMap supplied by the caller avoids reading catalog.xml again; that map is then
            // kept as this.rawMap.
            this.rawMap = esFileData.getFileProperty("catalog.xml", regEx);
          } else {
            this.rawMap = rawMap;
            
            logger.info("loadStaticDataIntoMap skip, already loaded rawMap: " + rawMap.size());
          }
          aMap = this.rawMap;
          
          // Put some values in esDataMap.
          aStr = aMap.get("PAGE0.PREFIX");
          if (aStr != null) {
            sdMap.put("BNP", aStr);
          }
          
          aStr = aMap.get("PAGE0.MACHINETYPE");
          if (aStr != null) {
            sdMap.put("MACHINETYPE", aStr);
          }

          // Written after the PAGE0 value, so RACK1.MACHINETYPE wins when both keys are present;
          // MACHINETYPES follows the same rule.
          aStr = aMap.get("RACK1.MACHINETYPE");
          if (aStr != null) {
            sdMap.put("MACHINETYPE", aStr);
          } 
          
          aStr = aMap.get("PAGE0.MACHINETYPES");
          if (aStr != null) {
            sdMap.put("MACHINETYPES", aStr);
          } 

          aStr = aMap.get("RACK1.MACHINETYPES");
          if (aStr != null) {
            sdMap.put("MACHINETYPES", aStr);
          }
          
          aStr = aMap.get("PAGE1.CELLNODECOUNT");
          if (aStr != null) {
            sdMap.put("CELLNODECOUNT", aStr);
          }
          
          aStr = aMap.get("PAGE1.DBNODECOUNT");
          if (aStr != null) {
            sdMap.put("DBNODECOUNT", aStr);
          }
          
          // The base name for CN/DB Nodes.
          // For Setup discovery
          aStr = aMap.get("PAGE1.DBBASENAME");
          if (aStr != null) {
            sdMap.put("CN_BASENAME", aStr);
          }

          // The base name for Cell/Cell Server Nodes. i.e. cel01, cel02 etc.
          // For Setup discovery
          aStr = aMap.get("PAGE1.CELLBASENAME");
          if (aStr != null) {
            this.esDataMap.put("CELL_BASENAME", aStr);
          }
          
          // Retrieve the EM_COMPUTE_ILOM_NAME entries for Compute machine and derive the ILOM suffix
          // from the entry that starts with the short name of this host
          // For setup discovery
          aMap = esFileData.getFileProperty("em.param", "^EM_COMPUTE_ILOM.*");
          String ilomNames = aMap.get("EM_COMPUTE_ILOM_NAME");
          if (StringUtils.notEmpty(ilomNames)) {
            String hostShort = ExamanDiscoverUtil.getShortHostname(host);
            
            String[] split = OsUtils.SplitData(ilomNames, "[\\s]+");
            for (int i = 0; i < split.length; i++) {
              // The first entry that begins with this host's short name is used. For example, with
              // host node01db03.example and entries "node01db03-ilom node01db04-ilom", the suffix
              // is "-ilom".
              if (split[i].startsWith(hostShort)) {
                String ilomSfx = split[i].replaceFirst(hostShort, "");
                this.esDataMap.put("ILOM_SUFFIX", ilomSfx);
                break;
              }
            }
          }
          /*
           * for setup discovery
           * 1. Get the list of CN Node names and count.
           */
          List<Map<String, String>> mList =
              esFileData.getExamanPropertyList(Constants.EngSystemNodeEnumType.COMPUTE,
                  ".*ADMINIP.*|.*ADMIN_IP_ADDRESS.*");
          // Keys are zero-based, so two compute nodes give PARTIAL_PARTITION_CN_0,
          // PARTIAL_PARTITION_CN_1 and a count of "2".
          for (int i = 0; i < mList.size(); i++) {
            Map<String, String> m = mList.get(i);
            String key = "PARTIAL_PARTITION_CN_" + (i);
            String cn = m.get("ADMIN_NAME");
            // A missing ADMIN_NAME is stored as an empty string, which keeps the slot numbering
            // continuous and avoids putting a null.
            cn = (cn == null) ? "" : ExamanDiscoverUtil.getShortHostname(cn);
            this.esDataMap.put(key, cn);
          }
          this.esDataMap.put("PARTIAL_PARTITION_CN_COUNT", mList.size() + "");
          /*
           * for setup discovery
           * 1. Get the list of Cell Node names and count.
           */
          mList =
              esFileData.getExamanPropertyList(Constants.EngSystemNodeEnumType.CELL,
                  ".*ADMINIP.*|.*ADMIN_IP_ADDRESS.*");
          // Same numbering scheme as the compute nodes, using the PARTIAL_PARTITION_CELL_ prefix.
          for (int i = 0; i < mList.size(); i++) {
            Map<String, String> m = mList.get(i);
            String key = "PARTIAL_PARTITION_CELL_" + (i);
            String cell = m.get("ADMIN_NAME");
            cell = (cell == null) ? "" : ExamanDiscoverUtil.getShortHostname(cell);
            this.esDataMap.put(key, cell);
          }
          this.esDataMap.put("PARTIAL_PARTITION_CELL_COUNT", mList.size() + "");

          /* Retrieve hostname, IP address and location of the cisco switch in catalog.xml */
          regEx = "RACK\\d.ITEM\\d+.cisco.*";
          aMap = esFileData.getFileProperty("catalog.xml", regEx);
          // The branches are checked in order NAME, IP, ULOCATION; if several matching keys fall
          // into one branch, the one the map's iteration visits last is kept.
          for (Object o2 : aMap.keySet()) {
            String key = o2.toString();
            String value = aMap.get(key);
            if (key.contains("NAME")) {
              sdMap.put("IPSW_HOSTNAME", value);
            } else if (key.contains("IP")) {
              sdMap.put("IPSW_IPADDRESS", value);
            } else if (key.contains("ULOCATION")) {
              sdMap.put("IPSW_ULOCATION", value);
            }
          }
          /* Retrieve Hostname corresponding to KvM in catalog.xml */
          regEx = "RACK\\d+.ITEM\\d+.kvm.HOSTNAME.*|RACK\\d+.ITEM\\d+.kvm.ADMINNAME.*";
          aMap = esFileData.getFileProperty("catalog.xml", regEx);
          // The KVM hostname is recorded only when exactly one key matches; zero or several
          // matches leave KVM_HOSTNAME unset.
          if (aMap.size() == 1) {
            array = aMap.values().toArray();
            sdMap.put("KVM_HOSTNAME", array[0].toString());
          }
          /* Retrieve Hostnames of the PDUs */
          regEx = "RACK\\d+.ITEM\\d+.pdu.HOSTNAME.*|RACK\\d+.ITEM\\d+.pdu.ADMINNAME.*";
          aMap = esFileData.getFileProperty("catalog.xml", regEx);
          array = aMap.values().toArray();
          // PDUs are numbered from 1 in the map's value order, so three matches give PDU1_HOSTNAME
          // to PDU3_HOSTNAME.
          for (int i = 0; i < array.length; i++) {
            String pduPrefix = "PDU" + (i + 1);
            sdMap.put(pduPrefix + "_HOSTNAME", array[i].toString());
          }
          /* Retrieve IP addresses of the PDUs */
          regEx = "RACK\\d+.ITEM\\d+.pdu.ADMIN.IP.*|RACK\\d+.ITEM\\d+.pdu.ADMINIP.*";
          aMap = esFileData.getFileProperty("catalog.xml", regEx);
          array = aMap.values().toArray();
          // The IP pass numbers its values independently of the hostname pass, following this
          // map's own value order.
          for (int i = 0; i < array.length; i++) {
            String pduPrefix = "PDU" + (i + 1);
            sdMap.put(pduPrefix + "_IP", array[i].toString());
          }
        } catch (Exception ex) {
          String code = "EXM-5000";
          String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { this.host });
          String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
          MessageTypeWrapper exmnMsg =
              new MessageTypeWrapper(code, MessageLevelValues.WARN, ExamanDiscoverUtil.convertTypeToMessageSysType(es_type),
                  MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
          exmnMsg.setRawMessageFromException(ex);
          messages.add(exmnMsg);
        }
      }
      
      // Merging after the try block means the partial results of a failed load still reach
      // esDataMap.
      esDataMap.putAll(sdMap);

      // Set after a failure as well, so later calls never retry the static load.
      staticDataLoadedIntoMap = true;

      logger.info("loadStaticDataIntoMap() [Time taken " + watch.getElapsedMsecString() +
          " milliseconds]");
    }
  }
  
  /**
   * Get Rack Location [and height] of given IBSW hostname.
   * <hr>
   * <li> Swich Rack Location.
   * <li> UHEIGHT
   * <br>
   * Return value as Map<String, String>:
   * <pre>
   *  LOCATION -> RACK2-9Bc
   *  HEIGHT -> 30
   * </pre>
   * @param ibswHostname
   * @return
   */
  public Map<String, String> getIBSwichRackLocation(String ibswHostname) {
    Map<String, String> retVal = new Hashtable<String, String>();
    // An empty or null name gives an empty map without touching rawMap.
    if (StringUtils.isEmpty(ibswHostname)) {
      return retVal;
    }
    
    ibswHostname = ExamanDiscoverUtil.getShortHostname(ibswHostname);

    // Requires loadStaticDataIntoMap to have assigned rawMap first.
    Map<String, String> aMap = this.rawMap;
    List<String> lst = new ArrayList<String>();
    String[] keys = aMap.keySet().toArray(new String[0]);
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      // First catalog layout: switch entries carry a ".ib.ADMINNAME" key whose siblings hold
      // ULOCATION and UHEIGHT.
      if (key.contains(".ib.ADMINNAME")) {
        lst.add(key);
      }
    }
    
    // When this layout is present, the method returns after its loop even if no name matched, and
    // the second layout is never tried.
    if (lst.size() > 0) {
      for (int i = 0; i < lst.size(); i++) {
        String key = lst.get(i);
        String hostname = aMap.get(key);
        hostname = ExamanDiscoverUtil.getShortHostname(hostname);
        // Short names are compared ignoring case.
        if (ibswHostname.equalsIgnoreCase(hostname)) {
          // For example, RACK2.ITEM9.ib.ADMINNAME becomes RACK2.ITEM9.ib.ULOCATION and then
          // RACK2.ITEM9.ib.UHEIGHT. A missing key is skipped, because Hashtable refuses null values.
          key = key.replace(".ib.ADMINNAME", ".ib.ULOCATION");
          String loc = aMap.get(key);
          if (loc != null) {
            retVal.put("LOCATION", loc);
          }
          
          key = key.replace(".ib.ULOCATION", ".ib.UHEIGHT");
          String ht = aMap.get(key);
          if (ht != null) {
            retVal.put("HEIGHT", ht);
          }
          
          break;
        }
      }
      
      return retVal;
    }
    
    // Second layout, tried only when no ".ib.ADMINNAME" key exists; lst is still empty here, so it
    // holds only the keys of this layout.
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      if (key.contains(".ibs.HOSTNAME") || key.contains(".ibl.HOSTNAME")) {
        lst.add(key);
      }
    }
    
    if (lst.size() > 0) {
      for (int i = 0; i < lst.size(); i++) {
        String key = lst.get(i);
        String hostname = aMap.get(key);
        hostname = ExamanDiscoverUtil.getShortHostname(hostname);
        if (ibswHostname.equalsIgnoreCase(hostname)) {
          // For example, RACK1.ITEM5.ibs.HOSTNAME becomes RACK1.ITEM5.ibs.ULOC and then
          // RACK1.ITEM5.ibs.UHEIGHT.
          key = key.replace(".HOSTNAME", ".ULOC");
          String loc = aMap.get(key);
          if (loc != null) {
            retVal.put("LOCATION", loc);
          }
          
          key = key.replace(".ULOC", ".UHEIGHT");
          String ht = aMap.get(key);
          if (ht != null) {
            retVal.put("HEIGHT", ht);
          }
          
          break;
        }
      }
      
      return retVal;
    }
    
    // Reached only when the catalog has no keys of either layout.
    return retVal;
  }
  
  /**
   * Method to get Rake Location [and height] of given CN compute/Dbhomes hostname.
   * <br>
   * <pre>
   *                                 ADMIN_NAME => node01db03.example
   *                               RACK_HEIGHT => 49
   *                           RACK_IBPORT_MAP => {"node01-c6331.example":"15B","node01-c8114.example":"ALL","node01-c6330.example":"15T","node01-c6304.example":"15B","node01-c6303.example":"15T"}
   *                        NODE_ORDER_IN_CHA => 03
   *                             CHASSIS_NAME => RACK2.UNIT3
   *                    RACK_BEGIN_POSITION => 32Rt
   * </pre>
   * 
   * @param hostname
   * @return
   */
  public Map<String, String> getCNRackLocation(String hostname) {
    Map<String, String> retVal = new Hashtable<String, String>();
    // Unlike the IB lookup, an empty hostname is not checked first.
    hostname = ExamanDiscoverUtil.getShortHostname(hostname);
    
    /* All data are in examan.txt, use getExamanPropertyList. */
    ESPropertiesInterface espi = this.getESFileData();
    
    // Each map in the list holds one compute node's properties, such as ADMIN_NAME,
    // RACK_BEGIN_POSITION and RACK_HEIGHT.
    List<Map<String, String>> mapList =
        espi.getExamanPropertyList(Constants.EngSystemNodeEnumType.COMPUTE, 
            ".*ADMINIP.*|.*ADMIN_IP_ADDRESS.*");
    
    for (Map<String, String> m : mapList) {
      String hn = m.get("ADMIN_NAME");
      if (StringUtils.isEmpty(hn)) {
        continue;
      }
      hn = ExamanDiscoverUtil.getShortHostname(hn);
      // This comparison is case-sensitive, unlike the IB switch lookup.
      if (!(hostname.equals(hn))) {
        continue;
      }
      
      // RACK_BEGIN_POSITION is reported as LOCATION; empty values are left out rather than stored.
      String loc = m.get("RACK_BEGIN_POSITION");
      if (StringUtils.notEmpty(loc)) {
        retVal.put("LOCATION", loc);
      }
      
      String ht = m.get("RACK_HEIGHT");
      if (StringUtils.notEmpty(ht)) {
        retVal.put("HEIGHT", ht);
      }
      
      // Only the first node whose short name matches is used.
      break;
    }
    
    return retVal;
  }
  
  /**
   * Get Rake Location [and height] of given Cell hostname.
   * <br>
   * <pre>
   *                                 ADMIN_NAME => node01cel02.example
   *                               RACK_HEIGHT => 49
   *                           RACK_IBPORT_MAP => {"node01db05.example":"15B","node01cel01.example":"ALL","node01db08.example":"15B","node01db07.example":"15T","node01db06.example":"15T"}
   *                        NODE_ORDER_IN_CHA => 06
   *                             CHASSIS_NAME => RACK2.UNIT6
   *                    RACK_BEGIN_POSITION => 22Bb
   * </pre>
   * @param hostname
   * @return
   */
  public Map<String, String> getCellRackLocation(String hostname) {
    Map<String, String> retVal = new Hashtable<String, String>();
    hostname = ExamanDiscoverUtil.getShortHostname(hostname);
    
    /* All data are in examan.txt, use getExamanPropertyList. */
    ESPropertiesInterface espi = this.getESFileData();
    
    // Same search as getCNRackLocation, but over the cell node list.
    List<Map<String, String>> mapList =
        espi.getExamanPropertyList(Constants.EngSystemNodeEnumType.CELL,
            ".*ADMINIP.*|.*ADMIN_IP_ADDRESS.*");
    
    for (Map<String, String> m : mapList) {
      String hn = m.get("ADMIN_NAME");
      if (StringUtils.isEmpty(hn)) {
        continue;
      }
      hn = ExamanDiscoverUtil.getShortHostname(hn);
      if (!(hostname.equals(hn))) {
        continue;
      }
      
      String loc = m.get("RACK_BEGIN_POSITION");
      if (StringUtils.notEmpty(loc)) {
        retVal.put("LOCATION", loc);
      }
      
      String ht = m.get("RACK_HEIGHT");
      if (StringUtils.notEmpty(ht)) {
        retVal.put("HEIGHT", ht);
      }
      
      break;
    }
    
    return retVal;
  }

  /**
   * Method to get hostname of client ethernet of given CN compute/Dbhomes hostname.
   * <hr>
   * <pre>
   * ADMINNAME (hostname of examan ethernet)               CLIENTNAME (hostname of client ethernet)
   * RACK2.UNIT8.computenode.node01-c8114.ADMINNAME        RACK2.UNIT8.computenode.node01-c8114.CLIENTNAME
   * </pre>
   * <pre>
   * Parameter
   *   String cnHostname : cn node hostname
   * Return value
   *   Map<String, String> containing 
   *     CLIENT_HOSTNAME    -> xxxx.example
   *     CLIENT_IP          -> 203.0.113.77
   * </pre>
   * @param cnHostname CN Node hostname.
   * @return Map<String, String> containing their data as described above.
   */
  public Map<String, String> getCNClientHostname(String cnHostname) {
    /* Even its ADMIN_IP, examan have an CLIENT_HOSTNAME port. */
    
    Map<String, String> retVal = new Hashtable<String, String>();
    if (StringUtils.isEmpty(cnHostname)) {
      return retVal;
    }
    cnHostname = ExamanDiscoverUtil.getShortHostname(cnHostname);
    // Both sides are lowercased with the default locale, so the comparison below ignores case.
    cnHostname = cnHostname.toLowerCase();
    
    Map<String, String> aMap = this.rawMap;
    List<String> lst = new ArrayList<String>();
    // Requires rawMap to have been set by loadStaticDataIntoMap.
    String[] keys = aMap.keySet().toArray(new String[0]);
    /* mostly likely case */
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      // Most common layout, with sibling keys CLIENTNAME and CLIENTIP.
      if (key.contains(".computenode.ADMINNAME")) {
        lst.add(key);
      }
    }
    
    if (lst.size() > 0) {
      for (int i = 0; i < lst.size(); i++) {
        String key = lst.get(i);
        String hostname = aMap.get(key);
        hostname = ExamanDiscoverUtil.getShortHostname(hostname);
        hostname = hostname.toLowerCase();
        // Only a key whose short name equals the requested name matches.
        if (hostname.equals(cnHostname)) {
          // CLIENTNAME
          key = key.replace(".ADMINNAME", ".CLIENTNAME");
          String clientHostname = aMap.get(key);
          if (StringUtils.notEmpty(clientHostname)) {
            retVal.put("CLIENT_HOSTNAME", clientHostname);
          }
          // CLIENTIP
          key = key.replace(".CLIENTNAME", ".CLIENTIP");
          String clientIP = aMap.get(key);
          if (StringUtils.notEmpty(clientIP)) {
            retVal.put("CLIENT_IP", clientIP);
          }
          
          break;
        }
      }
      
      // Returns after the first layout even if nothing matched, so the ".comp" layout is tried
      // only when no ".computenode.ADMINNAME" key exists.
      return retVal;
    }
    
    /* Other possible case */
    lst = new ArrayList<String>();
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      if (key.contains(".comp.HOSTNAME")) {
        lst.add(key);
      }
    }
    
    if (lst.size() > 0) {
      for (int i = 0; i < lst.size(); i++) {
        String key = lst.get(i);
        String hostname = aMap.get(key);
        hostname = ExamanDiscoverUtil.getShortHostname(hostname);
        hostname = hostname.toLowerCase();
        if (hostname.equals(cnHostname)) {
          // CLIENTNAME
          key = key.replace(".HOSTNAME", ".CLIENT.NAME");
          String clientHostname = aMap.get(key);
          if (StringUtils.notEmpty(clientHostname)) {
            retVal.put("CLIENT_HOSTNAME", clientHostname);
          }
          //CLIENTIP
          key = key.replace(".CLIENT.NAME", ".CLIENT.IP");
          String clientIP = aMap.get(key);
          if (StringUtils.notEmpty(clientIP)) {
            retVal.put("CLIENT_IP", clientIP);
          }
          
          break;
        }
      }
      
      return retVal;
    }
    /* Last resort, should never happened. */
    
    return retVal;
  }
}
