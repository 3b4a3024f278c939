/*
 * Builds a model of a multi-rack system by merging the InfiniBand fabric seen from a switch with
 * rack data read from static catalog and schematic properties, then renders it as examan XML and
 * targets XML. discover picks the exadata or supercluster properties implementation, fills rawMap
 * from catalog.xml when needed, and hands over to discoverExadata or discoverSupercluster. Those
 * call getExamanSchema, which runs discoverFabric only when the switch data carries ibnetdiscover
 * output. discoverFabric classifies switches, numbers the racks by name prefix, places switches
 * and components through the three update methods, and lets getExamanSystem turn each rack into a
 * RackType; when no rack results, the static properties schema is used instead. discover must run
 * first because it sets the properties interface every later step reads, and all steps append to
 * the caller's shared message list.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchConnectorImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.ExamanSSCUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.IBNodeUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.IBSwitchUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.MultiRackUtils;
import oracle.sysman.gcagent.addon.examan.discover.util.RackLocationUtil;
import oracle.sysman.gcagent.addon.examan.discover.util.RemoteDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.targets.ExadataTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.SuperclusterTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.TargetUtils;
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
 * Keeps the state of one discovery run: the built system, both XML strings and the method label
 * are filled during discover and read back through the getters. The message list only grows, so a
 * second discover on the same instance carries over earlier results and messages.
 */
public class MultiRackHybridDiscover extends DiscoverAbstract
{
   private static Logger     logger        =
                                                 Logger.getLogger(MultiRackHybridDiscover.class.getName());
   /**
    * Holds the system from the last complete fabric pass or static fallback. It stays null until
    * discover runs, and getExamanSchema returns it unchanged when the switch data has no
    * ibnetdiscover output.
    */
   private ExamanSystem      eSys          = null;
   /**
    * Filled by discoverExadata or discoverSupercluster with either the generated targets XML or,
    * when that could not be built, the error targets XML made from messages.
    */
   private String            targetsXml    = "";
   private String            examanXml     = "";
   Map<String, String>       argMap        = null;

   /**
    * Compute-node facts read by key (HOST_NAME, RACK_SERIAL and EM_PARAM); the constructor
    * replaces this map with the caller's own instance.
    */
   private Map<String, String> all_cn_data   = new LinkedHashMap<>();
   /**
    * Switch-side facts: IBNETDISCOVER_P gates the whole fabric pass, and SWITCH_DCSPORTS feeds the
    * connector-to-port map in updateFabricRackLocation. The constructor also replaces this map
    * with the caller's instance.
    */
   private Map<String, String> all_sw_data   = new LinkedHashMap<>();

   /**
    * The caller's list, shared by reference. Every step appends to it, and getExamanSystem copies
    * its current contents into each rack, so a rack built later also carries messages raised for
    * earlier racks.
    */
   List<MessageType>         messages      = new ArrayList<>();

   /**
    * Selects the exadata or supercluster handling inside getExamanSystem, and sets the system type
    * of the discovery message and the wording of missing-component messages.
    */
   String                    esType        = "";

   /**
    * These flags and message_level reach only the static fallback schema and the targets builder;
    * the fabric pass always runs with its own display flags set to true.
    */
   boolean include_all_nodes  = false;
   boolean include_empty_slots = false;
   String  message_level      = MessageLevelValues.ERROR.value();

   

   /**
    * Set only by discover, to the exadata or supercluster properties implementation.
    * discoverFabric, getExamanSystem, updateFabricRackLocation's callers and the static fallback
    * all read it, so calling them before discover leaves it null.
    */
   private ESPropertiesInterface eSPropertiesInterface;

   // default discovery method
   private String                discoveryMethodUsed = "";

    /**
     * Stores every argument by reference without copying; all_cn_data must not be null, since its
     * size is logged on the last line. The connection fields and rawMap assigned here are
     * inherited fields.
     */
    public MultiRackHybridDiscover(String esType, boolean include_all_nodes,
            boolean include_empty_slots, String cn_host, String cn_user,
            String cn_user_passwd, String sw_host, String sw_user,
            String sw_user_passwd, Map<String, String> all_cn_data,
            Map<String, String> all_sw_data, List<MessageType> messages,
            String message_level, Map<String, String> rawMap)
    {
        super();
        this.esType = esType;
        this.include_all_nodes = include_all_nodes;
        this.include_empty_slots = include_empty_slots;
        this.cn_host = cn_host;
        this.cn_user = cn_user;
        this.cn_user_passwd = cn_user_passwd;
        this.sw_host = sw_host;
        this.sw_user = sw_user;
        this.sw_user_passwd = sw_user_passwd;
        this.all_cn_data = all_cn_data;
        this.all_sw_data = all_sw_data;
        this.messages = messages;
        this.message_level = message_level;
        this.rawMap = rawMap;

        logger.info("MultiRackHybridDiscover instantiated all_cn_data.size(): " + all_cn_data.size());
    }

    /**
     * Returns false without doing any work for an esType other than exadata or supercluster. For
     * the two known types it builds the matching properties implementation, stores it as
     * eSPropertiesInterface and returns the matching discover method's result, or false when that
     * throws. The result reflects only whether targets XML was generated, so the examan XML may
     * already be set when false comes back.
     */
    public boolean discover(String esType)
    {
        boolean discoverySuccess = false;

        // using static property files/schematic discovery
        if ("exadata".equals(esType))
        {
            ExadataPropertiesImpl exadataPropertiesImpl = new ExadataPropertiesImpl(cn_host,
                    cn_user,
                    cn_user_passwd,
                    messages,
                    all_cn_data);
            // initSchematicFile runs before the implementation is stored and used for any lookup
            // in this class.
            exadataPropertiesImpl.initSchematicFile();
            eSPropertiesInterface = (ESPropertiesInterface) exadataPropertiesImpl;

            // A caller-supplied rawMap with at least two entries is kept; a null or smaller one is
            // replaced by the catalog.xml properties read with the pattern .*. rawMap later
            // supplies the first remote compute node and the onecommand node lists.
            if ((rawMap == null) || (rawMap.size() < 2))
            {
                rawMap =
                        eSPropertiesInterface.getFileProperty("catalog.xml",
                                ".*");
            }

            // Any exception from the discovery is logged with its stack trace and turns into a
            // false result rather than propagating.
            try
            {
                discoverySuccess = discoverExadata();                
            }
            catch (Exception ex)
            {
                String errMsg =
                        "ERROR: Failed in discoverExadata(), cause is "
                                + MessageTypeWrapper.getExceptionStackTrace(ex);
                logger.warning(errMsg);
                discoverySuccess = false;
            }
        }
        else if ("supercluster".equals(esType))
        {
            logger.info("MultiRackHybridDiscover OK: Doing discovery of: " + esType);
            // Same steps as the exadata branch, using the supercluster properties implementation
            // and discoverSupercluster.
            SuperclusterPropertiesImpl superclusterPropertiesImpl =
                    new SuperclusterPropertiesImpl(cn_host,
                            cn_user,
                            cn_user_passwd,
                            messages,
                            all_cn_data);

            superclusterPropertiesImpl.initSchematicFile();
            eSPropertiesInterface = (ESPropertiesInterface) superclusterPropertiesImpl;

            if ((rawMap == null) || (rawMap.size() < 2))
            {
                rawMap =
                        eSPropertiesInterface.getFileProperty("catalog.xml",
                                ".*");
            }

            try
            {
                discoverySuccess = discoverSupercluster();
            }
            catch (Exception ex)
            {
                String errMsg =
                        "ERROR: Failed in discoverSupercluster(), cause is "
                                + MessageTypeWrapper.getExceptionStackTrace(ex);
                logger.warning(errMsg);
                discoverySuccess = false;
            }
        }
        return discoverySuccess;
    }

  
   /**
    * Rebuilds eSys from the fabric only when IBNETDISCOVER_P holds text. With no such data the
    * previous eSys is returned, which is null on a first call; discoverExadata and
    * discoverSupercluster treat null as the cue to use the static schema.
    */
   public ExamanSystem getExamanSchema()
   {

       String ibnetdiscover_p = all_sw_data.get("IBNETDISCOVER_P");

       if (StringUtils.notEmpty(ibnetdiscover_p))
       {
           discoverFabric(ibnetdiscover_p);
       }

      return eSys;

   }

    /**
     * Description: parses the remote ibnetdiscover output, maps the fabric
     * components to their racks and locations and builds the examan system from it.
     */
    public void discoverFabric(String ibnetdiscover_p)
    {

        Stopwatch stopwatch = new Stopwatch().start();
        String ibnetData = ibnetdiscover_p;
        int totalRacks = 0;

        try
        {
            IBSwitchUtil iBSwitchUtil = new IBSwitchUtil();
            Stopwatch stopwatchParse = new Stopwatch().start();
            // Each IBFabricImpl is one link with from and to names and types; the type values
            // tested later are switch, cell, compute and zfs. Rack numbers and positions are added
            // to these same objects by the update methods.
            List<IBFabricImpl> ibFabricList =
            iBSwitchUtil.parseIBFabric(ibnetData);
            logger.info("\nParse and get all IB Fabric connections (ibFabricList.size()) : " +
            ibFabricList.size());
            logger.info("iBSwitchUtil.parseIBFabric [Time " + stopwatchParse.getElapsedMsecString() +
            " ms]");
            // Leaf switches come from the fabric itself. Spline switches are picked relative to
            // the BNP taken from sw_host, the switch this data was read from.
            Set<String>  leafSwitches = MultiRackUtils.getLeafSwitches(ibFabricList);
            logger.info("## leafSwitches: " + leafSwitches);
            Set<String>  splineSwitches = new HashSet<>();
            String BNP = "";
            BNP = MultiRackUtils.getBnpFromSwitch(
            sw_host);
            splineSwitches = MultiRackUtils.getSplineSwitches(BNP,
            ibFabricList);
            logger.info("## splineSwitches: " + splineSwitches);
            Map<String, String>  rackMap = new LinkedHashMap<>();
            // rackMap maps a rack key to the name prefix its leaf switches share, so more than one
            // entry means the fabric spans several racks. With one entry or none, totalRacks stays
            // 0, and that 0 is what getStaticRackMap receives below.
            rackMap= MultiRackUtils.getRackIdPrefixMap(leafSwitches);
            logger.info("## rackMap: " + rackMap);
            boolean multiRack = false;
            if ((rackMap != null) && (rackMap.size() > 1)) {
            multiRack = true;
            totalRacks = rackMap.size();
            logger.info("## Found Multi-Rack Env, totalRacks=" +
            totalRacks);
            }
            else
            {
            multiRack = false;
            logger.info("ERROR: Not multi-Rack: ");
            }

            // Keeps one leaf switch per rack prefix: the first name in leafSwitches that starts
            // with it, so which switch is kept depends on the set's iteration order. For example,
            // prefixes abc and xyz over switches abcsw-ib2, abcsw-ib3 and xyzsw-ib2 give one abc
            // switch plus xyzsw-ib2. Only links from these switches count later as a rack's server
            // and storage links, so a component cabled to several leaf switches is read through
            // one of them.
            Set<String>  firstBNPLeafSwitch = new HashSet<>();
            for (Map.Entry<String,String> entry : rackMap.entrySet())
            {
            String tmpBNP = entry.getValue();
            for (String sw : leafSwitches)
            {
            if(sw.startsWith(tmpBNP))
            {
            firstBNPLeafSwitch.add(sw);
            break;
            }
            }//inner for
            }//outer for
            logger.info("## firstBNPLeafSwitch: " + firstBNPLeafSwitch.toString());
            Map<String, String>  pduMap = new LinkedHashMap<>();
            // staticRackMap is built from the PDU entries of the static properties and totalRacks.
            // It is keyed by rack number strings such as "1", and its values are the BNPs used for
            // every later rack match.
            pduMap= MultiRackUtils.getStaticMap(eSPropertiesInterface, "pdu");
            logger.info("pduMap.size()" + pduMap.size() );
            Map<String, String>  staticRackMap = new LinkedHashMap<>();
            staticRackMap= MultiRackUtils.getStaticRackMap(totalRacks, pduMap);
            logger.info("## staticRackMap: " + staticRackMap.size()+"\n");

            // es_cn_host is set only from rack 1's chosen leaf switch, through the first remote
            // compute node RemoteDiscoverUtil finds on it; when rack 1 has no entry, es_cn_host
            // keeps its earlier value. getExamanSystem uses this one host as the discovered-from
            // value of every rack when cn_host is localhost.
            if (  (staticRackMap.size() > 0) && (StringUtils.notEmpty(staticRackMap.get("1"))))
            {
                for (String ibswitch : firstBNPLeafSwitch)
                {
                    String rackOneBNP = staticRackMap.get("1");
                    if (ibswitch.startsWith(rackOneBNP))
                    {
                        es_cn_host =
                                RemoteDiscoverUtil.getFirstRemoteCN(ibswitch,
                                        ibFabricList,
                                        rawMap);
                    }
                }
            }
            else
            {
                logger.info("## INFO: staticRackMap 0, thus could not figure out: es_cn_host ");
            }

            //for each IBFabricImpl, get fromRack,toRack by matching with staticRackMap BNP
            //for each IBFabricImpl, get location from MachineTypes[n]
            List<IBFabricImpl> ibFabricListNew = new ArrayList<>();
            // Must run before the two location passes. They select links by fromRack, which is
            // filled only here, and they work on this reduced list of switch links that touch a
            // known rack.
            ibFabricListNew = updateFabricRackNumber(ibFabricList, staticRackMap);
            logger.info("Updated RackNumber for all the components,ibFabricListNew MAP SIZE: " +
            ibFabricListNew.size());
            Map<String, String>  rackMaps = new LinkedHashMap<>();
            // The static rack properties yield MACHINETYPES[n] and RACK_SERIAL[n] entries per
            // rack. The machine type decides rack layout and type, and a usable static serial
            // overrides the discovered one.
            rackMaps = MultiRackUtils.getStaticMap(eSPropertiesInterface, "rack");
            logger.info(rackMaps.toString());
            Map<String, String>  staticMachineTypeMap = new LinkedHashMap<>();
            staticMachineTypeMap =   MultiRackUtils.getRackIdItem(rackMaps, ".*", ".*MACHINETYPES.*");
            Map<String, String>  staticRackSerialMap = new LinkedHashMap<>();
            staticRackSerialMap =   MultiRackUtils.getRackIdItem(rackMaps, ".*", ".*RACK_SERIAL.*");
            logger.info("Number of Racks MAP SIZE: " + staticMachineTypeMap.size() + " " +staticMachineTypeMap.toString() );
            logger.info("Rack Serial MAP SIZE: " +  staticRackSerialMap.size() + " " + staticRackSerialMap.toString());
            List<IBFabricImpl> ibSwFabricList = new ArrayList<>();
            // Both passes change the same IBFabricImpl objects. The first sets positions on
            // switch-to-switch links and the second on links to servers and storage, so the two
            // result lists hold different links.
            ibSwFabricList = updateFabricIbLocations(ibFabricListNew, staticMachineTypeMap, splineSwitches,leafSwitches );
            List<IBFabricImpl> updatedFabricLocList = new ArrayList<>();
            updatedFabricLocList = updateFabricRackLocation(ibFabricListNew, staticMachineTypeMap,firstBNPLeafSwitch);
            logger.info("updatedFabricLocList COUNT: " +updatedFabricLocList.size() );

            
            // Fixed to true for the fabric pass, whatever the constructor flags say: empty slots
            // are requested from the static IP, KVM and PDU lookup, and no rack is skipped by the
            // node flag.
            boolean showEmptyRackSlots = true; 
            boolean showAllClusterNodes = true;
            logger.info("About to call: getExamanSystem() with: "
                    + " \nstaticRackMap.size(): " + staticRackMap.size()
                    + "\nstaticMachineTypeMap.size(): " + staticMachineTypeMap.size()
                    + "\nfirstBNPLeafSwitch.size(): " + firstBNPLeafSwitch.size()
                    + "\nibSwFabricList.size(): " + ibSwFabricList.size());
            // eSys is replaced only when every step above completes. An exception anywhere leaves
            // the previous value (null on a first run), which sends discoverExadata and
            // discoverSupercluster to the static schema.
            eSys = getExamanSystem(staticRackMap,staticMachineTypeMap, showEmptyRackSlots, showAllClusterNodes,updatedFabricLocList, firstBNPLeafSwitch
                   ,ibSwFabricList, staticRackSerialMap);
        }
        catch (Exception e)
        {
            // Only the exception's text is logged, not its stack trace, and the method returns
            // normally.
            logger.log(Level.SEVERE, "ERROR in discoverFabric: " + e.toString());
        }

        logger.info("Total discoverFabric [Time "+stopwatch.getElapsedMsecString() + " ms ]");
    }//end discoverFabric

    /**
     * Builds one RackType per non-empty key of staticRackMap, in that map's iteration order, and
     * returns a new system; the eSys field is set only by the caller. For each rack it sets
     * identity and type from the MACHINETYPES and RACK_SERIAL entries. It then adds cells, compute
     * nodes, their ILOMs and ZFS storage from the rack's leaf-switch links, then positioned IB
     * switches, then static IP, KVM and PDU components. Finally it adds messages for onecommand
     * nodes that the fabric did not show.
     */
    public ExamanSystem getExamanSystem(Map<String, String>  staticRackMap,  Map<String, String>  staticMachineTypeMap,
            boolean showEmptyRackSlots,
            boolean showAllClusterNodes, List<IBFabricImpl>  updatedFabricLocList ,Set<String>  firstBNPLeafSwitch
            ,List<IBFabricImpl> ibSwFabricList, Map<String, String>  staticRackSerialMap)
    {
        ExamanSystem eSys = new ExamanSystem();
        ObjectFactory obj = new ObjectFactory();

        String rack_number = "";
        String rackBNP = "";
        RackType rack = obj.createRackType();
        // activeRackId is only logged. The rack number list matters only when it is null: then
        // every rack is skipped and a system with no racks is returned, which is the case that
        // makes the callers fall back to static discovery.
        String activeRackId = eSPropertiesInterface.discoverRackNumber();
        List<String> list = eSPropertiesInterface.getRackNumberList();
        int rackCount = (list == null)?0:list.size();
        logger.info("getExamanSystem() discovered rack: " + activeRackId + " with rackCount: " +
                rackCount);
        ComponentsType comp = obj.createComponentsType();

        // This rack serial is the fallback for every rack. It comes from the compute node data, or
        // else is read from the switch ILOM at sw_host with the switch credentials.
        String host_name = all_cn_data.get("HOST_NAME");
        String rack_id = all_cn_data.get("RACK_SERIAL");
        if (StringUtils.isEmpty(rack_id))
        {
            rack_id = ExamanDiscoverUtil.getRackSerial(sw_host, sw_user, sw_user_passwd, "switch");
            logger.info("IB Switch ILOM get RACK_SERIAL: " + rack_id);
        }
        // A reply that starts with WARN: or ERROR:, or contains none, is cleared. Racks then get
        // no serial unless their static one applies.
        if (StringUtils.notEmpty(rack_id) && (rack_id.startsWith("WARN:") ||
                rack_id.startsWith("ERROR:") || (rack_id.indexOf("none") > -1)))
        {
            rack_id = ""; // so we don't put rack serial out there erroneously
        }

       
        if (list != null)
        {
            for (Map.Entry<String, String>  entry : staticRackMap.entrySet())
            {
                rack_number =  entry.getKey();
                rackBNP = entry.getValue();
                // showAllClusterNodes is always true here, so only an empty rack number skips an
                // entry.
                if ( showAllClusterNodes &&  rack_number.length() > 0) // if rack_number is empty don't bother
                {
                    rack = obj.createRackType();
                    
                    // When discovery runs on localhost, the rack is credited to the remote compute
                    // node found for rack 1, or to this node's HOST_NAME when none was found;
                    // otherwise it is credited to cn_host.
                    if(cn_host.equals("localhost"))
                    {
                        if (StringUtils.notEmpty(es_cn_host))
                        {
                            rack.setDiscoveredFrom( es_cn_host);
                        }
                        else
                        {
                            rack.setDiscoveredFrom(host_name);
                        }
                    }
                    else
                    {
                        rack.setDiscoveredFrom(cn_host);   
                    }
                    rack.setMachineSize(42);   
                    
                    logger.info("BNP from staticRackMap: " +rackBNP);
                    rack.setBaseNamePrefix(rackBNP);
                    
                    // The key matches what getRackIdItem returned, e.g. rack 2 reads
                    // MACHINETYPES[2]. A missing entry leaves machineTypes null, which gives an
                    // EXADATA rack type and no system type.
                    String machineTypes=       staticMachineTypeMap.get("MACHINETYPES["+rack_number+"]");
                  
                    String em_param_text =  ""; 
                    if(all_cn_data.get("EM_PARAM") !=null)
                    {
                        em_param_text = all_cn_data.get("EM_PARAM");
                    }
                    //only apply zdlra rules if necessary 
                    boolean zdlra = false;
                    // The rack is flagged as ZDLRA when processZdlra says so from the schematic
                    // and EM_PARAM, or when its machine type contains ZDLRA in any letter case.
                    // The flag also feeds the rack type choice below.
                    zdlra =   EsUtils.processZdlra(
                            eSPropertiesInterface.getSchematicFileXml(),
                            all_cn_data.get("EM_PARAM"));

                    if (zdlra)
                    {
                      rack.setIsZDBLRA(1);   
                    }
                    else if ((machineTypes !=null) && (machineTypes.toUpperCase().indexOf("ZDLRA") >-1))
                    {
                        rack.setIsZDBLRA(1);   
                        zdlra = true;
                    }
                    else
                    {
                        rack.setIsZDBLRA(0);
                    }
                    
                    // If machineTypes has expansion in the name
                    if ((machineTypes != null) && (machineTypes.toUpperCase().indexOf("EXPANSION") > -1))
                    {
                        // Precedence is expansion, then SSC, then ZDLRA, then EXADATA. A machine
                        // type such as ZDLRA Expansion Rack therefore becomes
                        // EXADATA_STORAGE_EXPANSION even though IsZDBLRA is 1.
                        rack.setRackMachineType("EXADATA_STORAGE_EXPANSION");
                        logger.info("#### MachineTypes: " + machineTypes
                                + ", therefore setRackMachineType:  " +
                                "EXADATA_STORAGE_EXPANSION");
                    }
                    else if (  (machineTypes!= null) && (machineTypes.toUpperCase().indexOf("SSC") >-1) )
                    {
                        rack.setRackMachineType("SUPERCLUSTER");   
                        logger.info("#### MachineTypes: " + machineTypes
                                + ", therefore setRackMachineType:  " +
                                "SUPERCLUSTER");

                    }
                    else if (zdlra)
                    {
                        rack.setRackMachineType("ZDLRA");   
                        logger.info("#### MachineTypes: " + machineTypes
                                + ", therefore setRackMachineType:  " +
                                "ZDLRA");

                    }
                    else
                    {
                        rack.setRackMachineType("EXADATA");   
                        logger.info("#### MachineTypes: " + machineTypes
                                + ", therefore setRackMachineType:  " +
                                "EXADATA");

                    }
                    rack.setRackNumber(rack_number);
                    
                    // The static serial wins unless it is empty or made only of zeros (matches
                    // 0+); for example, 0000000000 falls through to rack_id. When both are
                    // unusable, no serial is set.
                    String staticRackSerial = staticRackSerialMap.get("RACK_SERIAL["+rack_number+"]");
                    if (StringUtils.notEmpty(staticRackSerial) && ( !staticRackSerial.matches("0+")))
                    {
                        rack.setRackSerial(staticRackSerial); 
                    }
                    else if (StringUtils.notEmpty(rack_id))
                    {
                        rack.setRackSerial(rack_id); 
                    }
                    // RACK_BASE comes from getStaticSystemType of the machine type when there is
                    // one, and is empty otherwise. An empty value sets no system type and matches
                    // none of the T4-4, T5-8 or M-series branches that follow.
                    String RACK_BASE = "";  
                    if ( (RACK_BASE== null) || RACK_BASE.isEmpty())
                    {
                        if ( StringUtils.notEmpty(machineTypes))
                        {
                            RACK_BASE = EsUtils.getStaticSystemType(machineTypes);   
                        }
                    }
                    if(StringUtils.notEmpty(RACK_BASE)) {
                        rack.setSystemType(RACK_BASE);
                    }
                    rack.setId(rack_number);
                    ESStaticDataHelper essdh = null;
                    logger.info("About to run: ExamanDiscoverUtil.discoverIlomSuffix for rack_number: " + rack_number);
                    // The suffix found for this rack's BNP is appended to each cell or compute
                    // name to form its ILOM host name in discoverExadataServerIloms; no static
                    // data helper is passed.
                    String ilomSuffix = ExamanDiscoverUtil.discoverIlomSuffix(esType,  rack_number,  rackBNP, updatedFabricLocList, essdh,  messages);
                    logger.info(rack_number+" BNP: "+rackBNP+" ilomSuffix="+ilomSuffix);
                    Map<String, HashMap<String, String>>  ilomMap = new HashMap<>();                                                                              
                    // Always called with exadata, so compute nodes are looked up as well as cells
                    // whatever esType is. The result maps a server host name to ILOM_NAME and
                    // ILOM_IP_ADDRESS for the names that resolved.
                    ilomMap = discoverExadataServerIloms("exadata", rack_number, rackBNP, ilomSuffix, updatedFabricLocList,  messages );
                    logger.info("discoverExadataServerIloms returned ilomMap.size(): " + ilomMap.size());
                    ArrayList<Map<String, String>> mapList = new ArrayList<>();// for gen comp structure 
                    Map<String, String>  ilom = new LinkedHashMap<>();//for loop 
                    Map<String, ServerComponentImpl>  superIloms = new LinkedHashMap<>();//for loop 
                    // ILOMs keyed by rack position are fetched only for the T4-4, T5-8 and
                    // M-series system types; for any other RACK_BASE, superIloms stays empty.
                    ExamanSSCUtil examanSSCUtil = new ExamanSSCUtil(cn_host, cn_user, cn_user_passwd);
                    if (RACK_BASE.equals("T4-4"))
                    {
                        superIloms = examanSSCUtil.getT4Iloms(rackBNP, "-ilom", all_cn_data, messages);   
                    }
                    else if (RACK_BASE.equals("T5-8"))
                    {
                         superIloms = examanSSCUtil.getT5Iloms(rackBNP,  "-ilom", all_cn_data, messages);
                    }
                    else if (RACK_BASE.equals("M6-32") || RACK_BASE.equals("M7-8")
                            ||  RACK_BASE.equals("M7-4") ||  RACK_BASE.equals("M8") ||  RACK_BASE.equals("1 M8") ||  RACK_BASE.equals("2 M8"))
                    {
                        superIloms = examanSSCUtil.getM6Iloms(rackBNP, all_cn_data, messages);
                    }
                    //for each IB Fabric connection from a leaf switch of this rack to a non-switch component
                    for (IBFabricImpl ibfab : updatedFabricLocList)
                    { 
                        // A fresh list per link, so each populateExaman call gets only the map
                        // built for this link.
                        mapList = new ArrayList<>();    
                        // Only links in this rack that leave the rack's chosen leaf switch and end
                        // at a non-switch component count. A ZFS link that
                        // updateFabricRackLocation recorded through another switch is ignored
                        // here.
                        if  (( ibfab.getFromRack().equals(rack_number) ) && (ibfab.getFromType().equals("switch"))
                                && (firstBNPLeafSwitch.contains(ibfab.getFromName())) 
                                && ( ! ibfab.getToType().equals("switch")))  
                        {
                            // The map taken from ilomMap is the stored object itself, not a copy.
                            // Fields added below therefore stay in that entry and are present
                            // again whenever the same server's entry is fetched.
                            if ((ilomMap != null) && (ilomMap.get(ibfab.getToName()) !=null ))
                            {
                                ilom =  ilomMap.get(ibfab.getToName());  
                            }
                            else
                            {
                                ilom = new LinkedHashMap<>();
                            }
                            if (ibfab.getToType().equals("cell"))
                            {
                                // The cell entry is the ILOM name and address merged with the
                                // link's cell fields.
                                ilom.putAll( ibfab.getExamanCellMap());  
                                mapList.add(ilom);
                                comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.CELL, comp, messages);
                                mapList = new ArrayList<>();
                                // This fetches the same map again, now also holding the cell
                                // fields, and the ILOM fields are added on top. Removing
                                // ADMIN_IP_ADDRESS afterwards keeps any admin address out of the
                                // ILOM entry.
                                if ((ilomMap != null) && (ilomMap.get(ibfab.getToName())!=null) )
                                {
                                    ilom =  ilomMap.get(ibfab.getToName());   
                                }
                                else
                                {
                                    ilom = new LinkedHashMap<>();
                                }
                               
                                ilom.putAll( ibfab.getExamanIlomMap("cell"));
                                ilom.remove("ADMIN_IP_ADDRESS");
                                mapList.add(ilom);
                                comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.ILOM, comp, messages);
                                logger.fine("CELL ILOM DUMP: " + ilom);
                            }
                            else if (ibfab.getToType().equals("compute"))
                            {
                                String cnbase = ExamanDiscoverUtil.getBaseName(ibfab.getToName(), rackBNP);
                                logger.fine("## cnbase=" + cnbase+" calling getClientName with BNP: " + rackBNP);
                                Map<String, String>  clientMap = new LinkedHashMap<>();
                                clientMap = ExamanDiscoverUtil.getClientName(ibfab.getToName(), rackBNP);
                                // Client host name and address are added only when getClientName
                                // returns more than two entries. Otherwise an error is logged and
                                // the compute node is still added without them.
                                if ((clientMap != null) && (clientMap.size() > 2))
                                {
                                    logger.fine("## OK clientMap, add to ilom map");
                                    ilom.put("CLIENT_NAME", clientMap.get("hostName"));
                                    ilom.put("CLIENT_IP_ADDRESS", clientMap.get("HostAddress"));
                                }
                                else
                                {
                                    logger.log(Level.SEVERE, "ERROR getting clientMap for compute_node: "+ibfab.getToName());
                                }

                                ilom.putAll(ibfab.getExamanComputeMap());
                                mapList.add(ilom);
                                logger.fine("COMP CLIENT COMPUTE DUMP: " + ilom);
                                comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.COMPUTE, comp, messages);
                                
                                boolean addIlom = false;
                                // ilom map now for compute_nodes 
                                if ("exadata".equals(esType))
                                {
                                    // The compute node's ILOM entry is built like a cell's. When
                                    // the server had a resolved entry, that entry already holds
                                    // the compute and client fields; getExamanIlomMap for compute
                                    // is added on top, and ADMIN_IP_ADDRESS is then removed.
                                    mapList = new ArrayList<>();
                                    if ((ilomMap != null) && (ilomMap.get(ibfab.getToName())!= null))
                                    {
                                        ilom =  ilomMap.get(ibfab.getToName());   
                                    }
                                    else
                                    {
                                        ilom = new LinkedHashMap<>();
                                    }
                                    ilom.putAll( ibfab.getExamanIlomMap("compute") );
                                    ilom.remove("ADMIN_IP_ADDRESS");
                                    mapList.add(ilom);
                                    comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.ILOM, comp, messages);
                                    logger.fine("COMP EXADATA ILOM DUMP: " + ilom.toString());
                                }
                                else
                                if ("supercluster".equals(esType))
                                {
                                    addIlom = false;
                                    // The ILOM comes from superIloms. The entry whose rack
                                    // position key equals this link's position in the rack is
                                    // merged into the compute map and removed, so the leftover
                                    // pass below adds only unmatched ILOMs. The removal is
                                    // followed at once by break, which ends the iteration before
                                    // the iterator is used again.
                                    for ( Map.Entry<String, ServerComponentImpl>  ilomSet : superIloms.entrySet())
                                    {                       
                                        String rackPosition = ilomSet.getKey();
                                        ServerComponentImpl serverObj = ilomSet.getValue();
                                        Map<String,String> m = ibfab.getExamanSuperclusterIlomMap("compute", serverObj);

                                        if (rackPosition.equals(ibfab.getPositionInRack())  )
                                        {   
                                            ilom.putAll(m);   
                                            addIlom = true;
                                            superIloms.remove(ilomSet.getKey());
                                            break;
                                        }
                                    }//for

                                    // With no matching position nothing is added, so that compute
                                    // node gets no ILOM entry from this loop.
                                    if (addIlom)
                                    { 
                                        mapList.add(ilom);//now add it
                                        comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.ILOM, comp, messages);
                                    }
                                    logger.fine("COMP SUPERCLUSTER ILOM DUMP: " + ilom.toString());
                                }
                            }//compute
                            else if (ibfab.getToType().equals("zfs"))
                            {
                                logger.fine("ZFS DUMP: " + ibfab.getExamanZfsMap());

                                Map<String,String> zfsMap = ibfab.getExamanZfsMap()  ;
                                // The disk shelf start position depends only on the system type,
                                // and types not listed get none. The shelf height of 4 is set for
                                // every ZFS entry.
                                if (RACK_BASE.equals("T4-4"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "20");
                                }
                                else if (RACK_BASE.equals("T5-8"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "28");
                                }
                                else if (RACK_BASE.equals("M6-32"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "27");
                                }
                                else if (RACK_BASE.equals("M7-8"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "20");
                                }
                                else if (RACK_BASE.equals("M7-4"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "20");
                                }
                                else if (RACK_BASE.equals( "M8" ) ||   RACK_BASE.equals("1 M8") ||  RACK_BASE.equals("2 M8"))
                                {
                                    zfsMap.put("RACK_DISK_SHELF_BEGIN_POSITION", "20");
                                }

                                zfsMap.put("RACK_DISK_SHELF_HEIGHT", "4");
                               
                                mapList.add(zfsMap);
                                comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.STORAGE, comp, messages);
                            }
                        }//from the switches 
                    }//for fabric

                    // add the remaining supercluster iloms of this rack
                    if ("supercluster".equals(esType))
                    { 
                        // A blank IBFabricImpl is used only to call getExamanSuperclusterIlomMap
                        // for ILOMs that no compute link claimed.
                        IBFabricImpl ibfab = new IBFabricImpl();
                        boolean addIlom = false;                        
                        mapList = new ArrayList<>();
                        ilom = new LinkedHashMap<>();

                        for ( Map.Entry<String, ServerComponentImpl>  ilomSet : superIloms.entrySet())
                        {
                            ilom = new LinkedHashMap<>();
                            String rackPosition = ilomSet.getKey();
                            ServerComponentImpl serverObj = ilomSet.getValue();                            
                            // Only leftovers whose host name starts with this rack's BNP are kept,
                            // and they are added as one ILOM batch after the loop.
                            if (serverObj.getHostname().startsWith(rackBNP))
                            {
                                logger.info(rackPosition +"] adding ilom: "  + serverObj.getHostname()+ " parent: "+ serverObj.getParentHostname());
                                Map<String,String> m = ibfab.getExamanSuperclusterIlomMap("compute", serverObj);
                                ilom.putAll(m);                             
                                mapList.add(ilom); 
                                addIlom = true;
                            }
                        }//for

                        if (addIlom)
                        { 
                            logger.info("ADDING left overs to ILOM comp map: mapList: " + mapList.size());
                            comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.ILOM, comp, messages);
                        }
                   }
                    
                    //now show ibLocations IB switch locations
                    for (IBFabricImpl ibfab : ibSwFabricList)
                    { 
                        mapList = new ArrayList<>();            
                        // Takes the switches that updateFabricIbLocations placed in this rack.
                        // That pass positions each switch through one link only, so each switch is
                        // added once.
                        if (  ( ibfab.getFromRack().equals(rack_number) ) && (ibfab.getFromType().equals("switch") ) &&  (ibfab.getPositionInRack() != null) 
                                && (ibfab.getFromType().equals("switch") ))
                        {
                            mapList.add(ibfab.getExamanIbMap()); 
                            logger.fine("IB DUMP: " + ibfab.getExamanIbMap());
                            comp = EsUtils.populateExaman(mapList, Constants.EngSystemNodeEnumType.IB, comp, messages);
                            logger.fine(" ... IB SWITCHES added comp.getIbSwitches.size(): "+ comp.getIbSwitches().size());
                        }
                    }
                    //now static discovery of IP, KVM, PDU of each rack if present
                    logger.fine("Static comp discovery: IP, KVM, PDU each rack# ");
                    Constants.EngSystemNodeEnumType[] c = {Constants.EngSystemNodeEnumType.IP, Constants.EngSystemNodeEnumType.KVM, Constants.EngSystemNodeEnumType.PDU};
                    // Static IP switches, KVMs and PDUs for this rack number are appended to the
                    // same comp from the properties, with empty slots included because
                    // showEmptyRackSlots is true.
                    comp = eSPropertiesInterface.getMultiRackSchemaComponents(comp, c, showEmptyRackSlots, rack_number);
                    logger.fine("DISCOVERED: static PDUs for rack# "+rack_number+": " + comp.getPDUs().size());
                    logger.fine("DISCOVERED: static CISCO for rack# "+rack_number+": " + comp.getIpSwitches().size());
                    logger.fine("DISCOVERED: static KVM for rack# "+rack_number+": " + comp.getKVMs().size());

                    // Attached before the onecommand check, because missingFromIbSwitch reads the
                    // rack's components.
                    rack.setComponents(comp);

                    // discovery of the onecommand nodes and populate messages if not in
                    // discovered rack
                    List<String> onecommandNodeList = ExamanDiscoverUtil.getOneCommandNodes(rack_number, rawMap);

                    // The onecommand node list for this rack comes from rawMap. Each cell, compute
                    // node or IB switch in it that the fabric pass did not produce is reported by
                    // a message naming the rack's BNP.
                    logger.info("oneCommandNodeList: " + onecommandNodeList.toString());
                    
                    // A null rawMap skips the whole missing-node check.
                    if ((rack != null) && (rack.getComponents() != null) && (rawMap != null))
                    {
                        List<String> missingCellList = new ArrayList<>();
                        List<String> missingCompList = new ArrayList<>();
                        List<String> missingIbList = new ArrayList<>();
                        
                        missingCellList =
                                ExamanDiscoverUtil.missingFromIbSwitch(rack,
                                        Constants.EngSystemNodeEnumType.CELL,
                                        onecommandNodeList);
                        missingCompList =
                                 ExamanDiscoverUtil.missingFromIbSwitch(rack,
                                         Constants.EngSystemNodeEnumType.COMPUTE,
                                        onecommandNodeList);
                        missingIbList =
                                 ExamanDiscoverUtil.missingFromIbSwitch(rack,
                                         Constants.EngSystemNodeEnumType.IB,
                                        onecommandNodeList);

                        if ((missingCellList != null) && (missingCellList.size() > 0))
                        {
                            ExamanDiscoverUtil.addMissingIbComponentsMessage(esType,
                                    rackBNP,
                                    Constants.EngSystemNodeEnumType.CELL,
                                    missingCellList,
                                    messages);
                        }

                        if ((missingCompList != null) && (missingCompList.size() > 0))
                        {
                            ExamanDiscoverUtil.addMissingIbComponentsMessage(esType,
                                    rackBNP,
                                    Constants.EngSystemNodeEnumType.COMPUTE,
                                    missingCompList,
                                    messages);
                        }

                        if ((missingIbList != null) && (missingIbList.size() > 0))
                        {
                            ExamanDiscoverUtil.addMissingIbComponentsMessage(esType,
                                    rackBNP,
                                    Constants.EngSystemNodeEnumType.IB,
                                    missingIbList,
                                    messages);
                        }
                    }
                    // end of discovery of the onecommand nodes and populate messages if not in discovered
                    // rack

                    List<MessageType> msgList = rack.getMessage();
                    // Messages raised for this rack are already in the shared list, so this copy
                    // includes them along with everything reported before.
                    msgList.addAll(messages);
                    //put rack in eSys
                    eSys.getRacks().add(rack);

                    //now set up for the next rack
                    comp = obj.createComponentsType();
                    // Fresh objects, so the next rack shares no components or fields with this
                    // one.
                    rack = obj.createRackType();
                }// if rack_number
            }// for rack_number
        }//end if list
                
        return eSys;
            
    }//end getExamanSystem
    


    /**
     * Looks up the ILOM host name and address of each cell (and, for exadata, each
     * compute node) of the given rack, keyed by the server host name.
     */
    public static  Map<String, HashMap<String, String>>  discoverExadataServerIloms(String es_type, String rackNumber, String BNP, String ilomSuffix,
            List<IBFabricImpl>  ibFabric,
            List<MessageType> msgs  )
    {
        // htMap maps a server host name to its ILOM_NAME and ILOM_IP_ADDRESS; servers whose ILOM
        // name does not resolve are absent.
        HashMap<String, String> m = new HashMap<>();            
        Map<String,  HashMap<String,String>>  htMap = new HashMap<>();//key=cnhost, value =aMap
        boolean found=false;
        Hashtable<String, String> hostDetails = null;
        String parentHostlName="";
        String ilomhostShortname = "";
        String typeIlomComponent = "";
        
        for (IBFabricImpl item : ibFabric)
        {
            // Reset per link, so only a link matched below leads to a lookup; ilomhostShortname is
            // not reset, but it is used only together with a non-empty server name.
            parentHostlName = ""; //reset             
            m =  new LinkedHashMap<>();
            // A link from a switch to a cell whose name starts with BNP names a server, as does a
            // link to a compute node when es_type is exadata. The ILOM host name is the server
            // name plus ilomSuffix; for example, abccel01 with suffix -ilom gives abccel01-ilom.
            if(  (item.getFromType().equals("switch") && 
                item.getToName().startsWith(BNP) && item.getToType().equals("cell"))  )
            {
               
                parentHostlName = item.getToName();   
                ilomhostShortname = parentHostlName+ilomSuffix;
            }
            else if(  (item.getFromType().equals("switch") && es_type.equalsIgnoreCase("exadata") &&  
                item.getToName().startsWith(BNP) && item.getToType().equals("compute"))  )
            {
                parentHostlName = item.getToName();  
                ilomhostShortname = parentHostlName+ilomSuffix;
            }
            
            String rack_number = "";
            // Links whose server rack is known and differs from rackNumber are skipped. A link
            // without a toRack is kept, so servers that have the prefix but no rack number are
            // still looked up.
            if (StringUtils.notEmpty(parentHostlName) && StringUtils.notEmpty(rackNumber))
            {
                if(item.getToRack() != null)
                {
                    rack_number = item.getToRack();
                    if(!rack_number.equals(rackNumber))
                    {
                        continue;
                    }
                }
            }
            // Cells reach this point for any es_type, but the lookup runs only for exadata or
            // supercluster, compared without regard to case.
            if (  StringUtils.notEmpty(parentHostlName) && ( es_type.equalsIgnoreCase("exadata") ||  es_type.equalsIgnoreCase("supercluster")    ))
            {
                try {               
                    // The ILOM is kept only when the name lookup returns a non-empty HostAddress.
                    // An IOException means the name did not resolve; it is logged at fine level
                    // and the loop goes on. A server linked from several switches is resolved once
                    // per link, and the later map replaces the earlier one.
                    hostDetails = HostCommands.getHostDetails(ilomhostShortname);                
                    String ilomIP = hostDetails.get("HostAddress");
                    if ( StringUtils.notEmpty(ilomIP) ) 
                    {
                        found = true;

                        logger.fine("discoverExadataServerIloms():  "+item.getToType()+" ilom: " + ilomhostShortname + " server: " + parentHostlName + " MAP: " + m.toString());
                        m.put("ILOM_NAME", ilomhostShortname);
                        m.put("ILOM_IP_ADDRESS", ilomIP); 
                        htMap.put(parentHostlName, m);                       
                    }
                    
                } catch (IOException ex) {
                    logger.fine( "ilom "+ilomhostShortname+" was not valid, cause was "+ ex.getLocalizedMessage());
                }        
            }       
        }//for ibFabric item
     return htMap;
    }


    /**
     * Adds rack locations to the IBFabricImpl objects which model all the fabric connections
     * 
     * @param ibFabricList
     *            Fabric connections with filled in rack numbers
     * @param staticMachineTypeMap
     *            Map of MACHINETYPES entries per rack
     * @param firstBNPLeafSwitch
     *            First leaf switch of each rack
     * @return List of fabric connections with rack positions
     */
    public List<IBFabricImpl> updateFabricRackLocation(List<IBFabricImpl> ibFabricList , Map<String, String>  staticMachineTypeMap, 
            Set<String>  firstBNPLeafSwitch 
            )
    {

        List<IBFabricImpl>  updatedFabricList = new ArrayList<>();
        List<IBSwitchConnectorImpl> ibSwConnectors = null;
        // The connector list, built from the same links, is searched by component host name for
        // each link below.
        ibSwConnectors =IBNodeUtil.getIBSwitchConnectorList(ibFabricList);
        // filterNodes spans all racks, so each component is placed and returned through its first
        // matching link only.
        Set<String> filterNodes = new HashSet<>();
        int id =0 ;
        String rackId = "";
        // Starts with a fixed default name. It keeps the previous rack's name when a machine type
        // yields no system type, so RackLocationUtil then uses the earlier layout.
        String discoveredMachineName = "X2-2 Full Rack";
        String tmpType = "";
        logger.info(" updateFabricRackLocation using firstBNPLeafSwitch: "+ firstBNPLeafSwitch.toString());
        for (Map.Entry<String, String>  entry : staticMachineTypeMap.entrySet())
        {
            // Rack numbers come from the entry's position in the map, not from the index inside
            // its key: the second entry is handled as rack 2 and matches fromRack values of "2".
            id++;
            rackId = id+"";
            logger.info("\n"+rackId+"] machineTypes=> "  + entry.getKey() + " "+entry.getValue());
            tmpType = entry.getValue();
            String RACK_TYPE = EsUtils.getStaticSystemType(tmpType);
            String RACK_SIZE = "Full Rack";
            logger.info("RACK_TYPE: " + RACK_TYPE);
            logger.info("RACK_SIZE: " + RACK_SIZE);
            logger.info("tmpType: " + tmpType);

            // Size is Half Rack only when the machine type contains Half and not Full; anything
            // else counts as Full Rack. Full and Half are matched case-sensitively, while
            // expansion is matched in any case.
            if (StringUtils.notEmpty(tmpType) && ((tmpType.contains("Full") || tmpType.contains("Half"))))
            {
                if (tmpType.contains("Full"))
                {
                    RACK_SIZE = "Full Rack";
                }
                else if (tmpType.contains("Half"))
                {
                    RACK_SIZE = "Half Rack";
                }

            }
            else 
            {
                RACK_SIZE = "Full Rack"; 
            }
            // If machineTypes has expansion in the name
            if (tmpType.toUpperCase().indexOf("EXPANSION") > -1)
            {
                // For example, a system type T with a machine type containing Half and Expansion
                // gives T Expansion Half Rack; without Expansion it gives T Half Rack.
                discoveredMachineName = RACK_TYPE + " Expansion " + RACK_SIZE;
                logger.info("Found it's an Expansion Rack of type: " + discoveredMachineName);
            }
            else if (StringUtils.notEmpty(RACK_TYPE))
            {
                discoveredMachineName = RACK_TYPE + " " + RACK_SIZE; 
            }
            else
            { 
                // With no recognizable system type, an error message about MACHINETYPES is added
                // to the shared list, and the rack is still processed with the previous machine
                // name.
                String code = "EXM-0020";
                String prob =
                    ErrorMessageHandler.getErrorMessage(code + ".problem",
                            new Object[] { "MACHINETYPES" });
                String sol =
                    ErrorMessageHandler.getErrorMessage(code + ".solution",
                            new Object[] { esType, "MACHINETYPES" });

                MessageTypeWrapper exmnMsg =
                    new MessageTypeWrapper(code,
                            MessageLevelValues.ERROR,
                            MessageSysTypeValues.EXAMAN,
                            null,
                            MessageStatusValues.UNKNOWN,
                            null,
                            prob, sol, null, null);
                exmnMsg.setRawMessage("Multi-Rack MACHINETYPES in onecommand must have Eng. System type in it."); 
                messages.add(exmnMsg);

            }
            logger.info("... used for RackLocationUtil lookup: "+ discoveredMachineName );

            RackLocationUtil rlu = new RackLocationUtil(discoveredMachineName);

            // The connector-to-switch-port map is rebuilt from the same SWITCH_DCSPORTS value for
            // every rack, and the cabling tables for this rack's layout are loaded with it.
            Map<String, Integer> connectorToIBSWPortMap =
                    IBSwitchUtil.getConnectorToSwitchPortMap(all_sw_data.get("SWITCH_DCSPORTS"));
            rlu.loadIbNetworkCablingTables(connectorToIBSWPortMap, messages); 
            boolean matched = false;

            for (IBFabricImpl ibfab : ibFabricList)
            {
                // Only links whose fromRack equals this rack's number are placed; for each one,
                // the connector list is scanned for the link's target host.
                if (  rackId.equals(ibfab.getFromRack()) )
                { 
                    matched = false;
                    for (int j = 0; j < ibSwConnectors.size(); j++)
                    {
                        IBSwitchConnectorImpl tmpibswc = ibSwConnectors.get(j);
                        // First case: a link from the rack's chosen leaf switch to a server or
                        // storage node not yet placed. It is returned whether or not the cabling
                        // tables gave it a position, so getExamanSystem may see a null position
                        // for it.
                        if (ibfab.getToName().equals(tmpibswc.getComponentHostname()) && 
                                (ibfab.getFromType().equals("switch") && !filterNodes.contains(ibfab.getToName()) && firstBNPLeafSwitch.contains(ibfab.getFromName())
                                        && (! ibfab.getToType().equals("switch")))  )
                        {
                            rlu.setFabricComponentRackPosition(ibfab, tmpibswc);  
                            if(ibfab.getPositionInRack() != null)
                            {   
                                updatedFabricList.add(ibfab);
                                matched = true;
                                filterNodes.add(ibfab.getToName());
                                break;
                            }
                            else
                            {   
                                updatedFabricList.add(ibfab);
                                matched = true;
                                filterNodes.add(ibfab.getToName());
                                break;
                            }
                        }                       
                        // Second case: a ZFS link from any switch. A position from the tables is
                        // used as is; otherwise the listed system types get a default from the
                        // name. For other types, a ZFS link without a position is not returned and
                        // the scan moves to the next connector.
                        if (ibfab.getToName().equals(tmpibswc.getComponentHostname()) && ibfab.getToType().equals("zfs") 
                            && !filterNodes.contains(ibfab.getToName()) )
                        {
                            rlu.setFabricComponentRackPosition(ibfab, tmpibswc);
                            if(ibfab.getPositionInRack() != null)
                            {   
                                logger.info(ibfab.getFromName() + " GOOD ZFS LOCATION ?" + ibfab.getFromRack() + " => " + ibfab.getToName() + " " + ibfab.getPositionInRack());
                                
                                updatedFabricList.add(ibfab);
                                matched = true;
                                filterNodes.add(ibfab.getToName());
                                break;
                            }
                            else
                            {   
                                // default zfs positions when the cabling tables give none
                                if (( RACK_TYPE.equals("T4-4")) ||  
                                    (RACK_TYPE.equals("M6-32"))  ||  
                                    (RACK_TYPE.equals("M7-8"))  
                                    ||  RACK_TYPE.equals("M7-4") || RACK_TYPE.equals("M8") || RACK_TYPE.equals("2 M8") ||  RACK_TYPE.equals("1 M8"))
                                {
                                    // Names ending in 1 or containing -h1- take position 25, and
                                    // names ending in 2 or containing -h2- take 26. Any other name
                                    // keeps no position but is still returned.
                                    if (ibfab.getToName().endsWith("1") || ibfab.getToName().contains("-h1-") )
                                    {
                                        ibfab.setPositionInRack(25);
                                    }
                                    else if (ibfab.getToName().endsWith("2") || ibfab.getToName().contains("-h2-") )
                                    {
                                        ibfab.setPositionInRack(26);
                                    }

                                    updatedFabricList.add(ibfab);
                                    matched = true;
                                    filterNodes.add(ibfab.getToName());
                                    break;
                                }   
                                else if (RACK_TYPE.equals("T5-8"))
                                {
                                    // Same name rule for T5-8, with positions 33 and 34.
                                    if (ibfab.getToName().endsWith("1") || ibfab.getToName().contains("-h1-") )
                                    {
                                        ibfab.setPositionInRack(33);
                                    }
                                    else if (ibfab.getToName().endsWith("2") || ibfab.getToName().contains("-h2-") )
                                    {
                                        ibfab.setPositionInRack(34);
                                    }
                                    updatedFabricList.add(ibfab);
                                    matched = true;
                                    filterNodes.add(ibfab.getToName());
                                    break;     
                                }
                               
                            }
                        }
                        if (matched) break; //exit inner most loop for j 
                    }// for j
                }//if rackId matches
            }//for ibfab
        }//for machineTypes in static catalog


        return updatedFabricList;

    }//end of updateFabricRackLocation


    /**
     * Fills in the fromRack, toRack properties of each IBFabricImpl model of the fabric connection by determining from the BNPs
     * @param ibFabricList
     *            All Fabric connections
     * @param rackMap
     *            Map of rackIds to BNPs
     * @return New list of IBFabricImpl with filled in from and to rack properties (not including non rack device fabric connections)
     */
    public List<IBFabricImpl> updateFabricRackNumber(List<IBFabricImpl> ibFabricList , Map<String, String>  rackMap)
    {

        List<IBFabricImpl> ibFabricListNew =  new ArrayList<>();
        String rackId = "";
        String rackPrefix = "";
        // For each rack prefix, every link from a switch gets toRack when its target name starts
        // with the prefix and fromRack when its source name does; links from non-switch nodes are
        // dropped.
        for (Map.Entry<String, String>  entry : rackMap.entrySet())
        {
            rackId = entry.getKey();
            rackPrefix = entry.getValue();
            logger.info("RACK: "+ rackId +" PREFIX: " + rackPrefix  );
            boolean updateNeeded = false;
            for (IBFabricImpl item : ibFabricList)
            {
                String toItemName = item.getToName();
                String fromItemName = item.getFromName();
                updateNeeded = false;
                if (item.getFromType().equals("switch"))
                {

                    if (StringUtils.notEmpty(toItemName) )
                    {
                        if (toItemName.startsWith(rackPrefix)  )
                        {
                            item.setToRack(rackId);
                            updateNeeded = true;
                        }
                    }
                    if (fromItemName.startsWith(rackPrefix) )
                    {
                        item.setFromRack(rackId);
                        updateNeeded = true;
                    }   

                    // A link is collected in each rack pass that touched it. A link from a rack 1
                    // switch to a rack 2 server therefore appears twice, as the same object
                    // holding both rack numbers. A name that matches two prefixes ends up with the
                    // rack of the later entry.
                    if (updateNeeded)
                    {
                        //collect the items whose fromRack or toRack properties were set
                        ibFabricListNew.add(item);
                    }
                }
            }
        }

        return ibFabricListNew;     
    }// end of updateFabricRackNumber


    /**
     * Positions IB switches in their racks from the per-type table in
     * Constants.iBSwitchRackLocations and returns the switch-to-switch links that received a
     * position. Leaf switches go to the second or third table slot according to their name ending,
     * and spline switches go to the first. It must run after updateFabricRackNumber, whose
     * fromRack values it matches.
     */
    public List<IBFabricImpl> updateFabricIbLocations(List<IBFabricImpl> ibFabricList , Map<String, String>  staticMachineTypeMap, 
            Set<String>  splineSwitches, Set<String>  leafSwitches
            )
    {

        List<IBFabricImpl> ibSwFabricList = new ArrayList<>();
        String rackId = "";
        Set<String> filterSwNodes = new HashSet<>();
        int id = 0;
        String RACK_TYPE = "";
        String tmpType = "";
        //based on the rack type update IB switch locations
        for (Map.Entry<String, String>  entry : staticMachineTypeMap.entrySet())
        {
            // The rack number is the entry's position, and the machine type is then looked up by
            // the key MACHINETYPES[n], so the n-th entry is taken to belong to rack n; for
            // example, the first entry reads MACHINETYPES[1].
            id++;
            rackId = id+"";
            tmpType = staticMachineTypeMap.get("MACHINETYPES["+rackId+"]");
            RACK_TYPE =  EsUtils.getStaticSystemType(tmpType);           
            Integer[] iblocations = new Integer[3];
            int ib1 = 0; int ib2 = 0; int ib3 = 0; 

            // An unknown system type leaves all three positions at 0, and switches in that rack
            // are still returned with position 0.
            if  (Constants.iBSwitchRackLocations.get(RACK_TYPE) !=null) 
            {
                iblocations = Constants.iBSwitchRackLocations.get(RACK_TYPE);
                ib1 = iblocations[0];ib2 = iblocations[1]; ib3 = iblocations[2];
            }
            

            boolean updateNeeded = false;
            for (IBFabricImpl ibfab : ibFabricList)
            {
                updateNeeded = false;
                if ( !rackId.equals(ibfab.getFromRack()) || (iblocations == null)  )  
                {
                    continue;
                }
                // Only the first switch-to-switch link of each leaf switch is used, since
                // filterSwNodes spans all racks; the switch's other ports are skipped.
                if ( (ibfab.getFromType().equals("switch") && !filterSwNodes.contains(ibfab.getFromName()) && leafSwitches.contains(ibfab.getFromName())
                    && (ibfab.getToType().equals("switch") ))  )                    
                {
                    // The name ending chooses the slot, tried in this order: 2, a0 or iba gives
                    // the second slot, and 3, b0 or ibb gives the third. For example, abcsw-iba0
                    // ends in a0 and takes ib2. A leaf name with any other ending gets no position
                    // and is not returned, yet it is still filtered below.
                    if (ibfab.getFromName().endsWith("2") || ibfab.getFromName().endsWith("a0") || ibfab.getFromName().endsWith("iba") )
                    {
                        ibfab.setPositionInRack(ib2);
                        ibfab.setHeightInRack(1);
                        updateNeeded = true;
                    }
                    else if (ibfab.getFromName().endsWith("3") || ibfab.getFromName().endsWith("b0") || ibfab.getFromName().endsWith("ibb") )
                    {
                        ibfab.setPositionInRack(ib3);
                        ibfab.setHeightInRack(1);
                        updateNeeded = true;
                    }
                                      
                    filterSwNodes.add(ibfab.getFromName()); // this will insure we do not hit other port position for this switch
                }
                else if ( (ibfab.getFromType().equals("switch")  && !filterSwNodes.contains(ibfab.getFromName())  && splineSwitches.contains(ibfab.getFromName()) 
                     &&  (ibfab.getToType().equals("switch") ))  )                       
                {
                    // A spline switch takes the first slot through its first switch-to-switch link
                    // in a rack whose number it carries.
                    ibfab.setPositionInRack(ib1);
                    ibfab.setHeightInRack(1);
                    updateNeeded = true;
                    filterSwNodes.add(ibfab.getFromName());
                }
                if (updateNeeded)
                {
                    ibSwFabricList.add(ibfab);
                }
            }//for ibFab

        }// for machineType

        return ibSwFabricList;
    } //end of updateFabricIbLocations


    
    
    /**
     * Runs the fabric pass and keeps its result when it has at least one rack; a null or rackless
     * result is replaced by the static schema. It then sets the examan XML and returns whether
     * targets XML could be built, storing an error targets XML otherwise.
     */
    public boolean discoverExadata()
    {
        Stopwatch localWatch = new Stopwatch().start();
        boolean successfullyGeneratedTargetXML = false;
        boolean discoverySuccess = false;
        logger.info("discoverExadata() esType: " + esType);
    
        eSys =   getExamanSchema(); 
        
        //apply multi-rack hybrid rules
        boolean dynamicOk  = false;
        if ( (eSys != null) && (eSys.getRacks().size()>0)  )
        {
            int cells =  eSys.getRacks().get(0).getComponents().getCellNodes().size();
            logger.info("CELL COUNT: " + cells);
            int ibswitches = eSys.getRacks().get(0).getComponents().getIbSwitches().size();
            logger.info("IB SWITCH COUNT: " + ibswitches );                
            //multi-rack needs more than one cell and more than two ibswitches 
            if ( (cells > 1) &&  (ibswitches > 2) )
            {
                // The first rack needs more than one cell and more than two IB switches to be
                // labeled hybrid. The discovery message goes into the shared list, which is then
                // added again to that rack, which already received it in getExamanSystem.
                addDiscoveryTypeMessage(Constants.DiscoveryType.MULTI_RACK_HYBRID_DISCOVERY.name());
                eSys.getRacks().get(0).getMessage().addAll(messages);                
                dynamicOk = true;
                logger.info("SUCCESS: Hybrid Discovery of Multi-Rack!");
                discoveryMethodUsed =  Constants.DiscoveryType.MULTI_RACK_HYBRID_DISCOVERY.name();
            }
            else
            {
                // With, for example, one cell or two switches, the fabric result is still kept,
                // but no discovery message is added and discoveryMethodUsed stays unchanged.
                logger.info("ISSUE: Rules not met. >1 cell, >2 switches for Hybrid Discovery of Multi-Rack!");
            }
        }
        else
        {
            // The static schema honours the constructor's include flags, unlike the fabric pass.
            eSys = eSPropertiesInterface.getExamanSchema(include_empty_slots, include_all_nodes);

            discoveryMethodUsed = Constants.DiscoveryType.STATIC_DISCOVERY.name();
        }


        String examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
        setExamanXml(examanXML);
        logger.info("ExadataPropertiesImpl.getExamanSchema()  [Time taken "+
                localWatch.getElapsedMsecString()+" milliseconds]"); 

        // Success needs the <Racks element after the start of the string, so an indexOf result of
        // 0 or -1 both count as failure.
        if (StringUtils.notEmpty(examanXML) &&  (examanXML.indexOf("<Racks ")> 0)  )
        {
            discoverySuccess = true;
            logger.info("discoverExadataHybridMode(): SUCCESS return of examan schematic xml");
        }
  
        // now target XML
        ExadataTargetsImpl targetsImpl = new ExadataTargetsImpl();
        // Targets are built only when the XML passed that check and the system has racks; an
        // exception is logged and leads to the error targets below.
        if ((discoverySuccess) && (targetsImpl != null) && (eSys != null) &&
            (eSys.getRacks().size() > 0))
        {
            targetsImpl.setIncludeAllnodes(include_all_nodes);
            targetsImpl.setMessageLevel(message_level);        
            try
            {
                logger.info("Calling makeTargetsXml()");
                targetsXml = targetsImpl.makeTargetsXml(eSys);
    
                setTargetsXml(targetsXml);
                successfullyGeneratedTargetXML = true;            
            }
            catch (Exception ex)
            {
                successfullyGeneratedTargetXML = false;
                String errMsg =
                        "ERROR: Failed to generate Target XML, cause is "
                                + MessageTypeWrapper.getExceptionStackTrace(ex);
                logger.warning(errMsg);
            }
                
        }

        if(!successfullyGeneratedTargetXML)
        {
            // The error targets XML is built from the shared messages, so it carries whatever was
            // reported during discovery.
            targetsXml = TargetUtils.createTargetsXmlError( messages );
            setTargetsXml( targetsXml );
        }
        logger.info("Total discoverExadata()  [Time taken " + localWatch.getElapsedMsecString() +
                " milliseconds]");
        
       // The result reflects targets generation only; getExamanXml still returns the generated XML
       // even when this is false.
       return successfullyGeneratedTargetXML;
    }// end of discoverExadata
    

    
    
    /**
     * Same flow as discoverExadata, using the supercluster targets builder. It differs in adding
     * the shared messages to the first rack once more after the rule check, whichever path
     * produced the system.
     */
    public boolean discoverSupercluster()
    {
        Stopwatch localWatch = new Stopwatch().start();
        boolean successfullyGeneratedTargetXML = false;
        boolean staticDiscoverySuccess = false;

        logger.info("About to call: getExamanSchema");
        eSys = getExamanSchema();
    
        //apply multi-rack hybrid rules
        boolean dynamicOk  = false;
        if ( (eSys != null) && (eSys.getRacks().size()>0)  )
        {
            int cells =  eSys.getRacks().get(0).getComponents().getCellNodes().size();
            logger.info("CELL COUNT: " + cells);
            int ibswitches = eSys.getRacks().get(0).getComponents().getIbSwitches().size();
            logger.info("IB SWITCH COUNT: " + ibswitches );                
            //multi-rack needs more than one cell and more than two ibswitches 
            if ( (cells > 1) &&  (ibswitches > 2) )
            {
                addDiscoveryTypeMessage(Constants.DiscoveryType.MULTI_RACK_HYBRID_DISCOVERY.name());
                eSys.getRacks().get(0).getMessage().addAll(messages);                
                dynamicOk = true;
                logger.info("SUCCESS: Hybrid Discovery of Multi-Rack!");
                discoveryMethodUsed =  Constants.DiscoveryType.MULTI_RACK_HYBRID_DISCOVERY.name();
            }
            else
            {
                logger.info("ISSUE: Rules not met. >1 cell, >2 switches for Hybrid Discovery of Multi-Rack!");
            }
        }
        else
        {
            logger.info("ERROR: Failed dynamic, try static discovery!!!");

            eSys = eSPropertiesInterface.getExamanSchema(include_empty_slots, include_all_nodes);

            discoveryMethodUsed = Constants.DiscoveryType.STATIC_DISCOVERY.name();
        }
        logger.info("discoverSupercluster() esType: " + esType);
        if (eSys.getRacks().size() > 0)
        {
            // This runs for the static result too, and also after the hybrid branch above has
            // added the messages to the same rack.
            eSys.getRacks().get(0).getMessage().addAll(messages);
        }

        String examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
        setExamanXml(examanXML);
        logger.info("ExadataPropertiesImpl.getExamanSchema()  [Time taken "+
                localWatch.getElapsedMsecString()+" milliseconds]"); 
        // Same <Racks check as discoverExadata, and it decides whether targets are attempted.
        if (StringUtils.notEmpty(examanXML) &&  (examanXML.indexOf("<Racks ")> 0)  )
        {
            staticDiscoverySuccess = true;
        }
        // now target XML
        SuperclusterTargetsImpl targetsImpl = new SuperclusterTargetsImpl();
       
        if ((staticDiscoverySuccess) && (targetsImpl != null) && (eSys != null) &&
            (eSys.getRacks().size() > 0))
        {
            targetsImpl.setIncludeAllnodes(include_all_nodes);
            targetsImpl.setMessageLevel(message_level);        
            try
            {
                logger.info("Calling makeTargetsXml()");
                targetsXml = targetsImpl.makeTargetsXml(eSys);
    
                setTargetsXml(targetsXml);
                successfullyGeneratedTargetXML = true;            
            }
            catch (Exception ex)
            {
                String errMsg =
                        "ERROR: Failed to generate Target XML, cause is "
                                + MessageTypeWrapper.getExceptionStackTrace(ex);
                logger.warning(errMsg);
            }
                
        }

        // As in discoverExadata, any failure ends with an error targets XML built from the shared
        // messages.
        if(!successfullyGeneratedTargetXML)
        {
            targetsXml = TargetUtils.createTargetsXmlError( messages );
            setTargetsXml( targetsXml );
        }

    
        logger.info("SuperclusterPropertiesImpl.makeTargetsXml()  [Time taken "+
                localWatch.getElapsedMsecString()+" milliseconds]");
        
        return successfullyGeneratedTargetXML;
    }// end of discoverSupercluster



    /**
     * Lets a caller replace the system; getExamanSchema returns this value as long as no
     * ibnetdiscover output is present.
     */
    public void setESys(ExamanSystem eSys)
    {
        this.eSys = eSys;
    }

    public ExamanSystem getESys()
    {
        return eSys;
    }

    public void setTargetsXml(String targetsXml)
    {
        this.targetsXml = targetsXml;
    }

    public String getTargetsXml()
    {
        return targetsXml;
    }

    public void setExamanXml(String examanXml)
    {
        this.examanXml = examanXml;
    }

    public String getExamanXml()
    {
        return examanXml;
    }

 
    /**
     * Overrides the label set by discoverExadata or discoverSupercluster.
     */
    public void setDiscoveryMethodUsed(String discoveryMethodUsed)
    {
        this.discoveryMethodUsed = discoveryMethodUsed;
    }


    /**
     * Holds the hybrid or static label from the last discover run, or empty when neither branch
     * assigned it.
     */
    public String getDiscoveryMethodUsed()
    {
        return discoveryMethodUsed;
    }
    
    /**
     * Appends an INFO message for code EXM-4017 naming the discovery type, with the system type
     * converted from esType and status UP. The callers then copy the shared list into the first
     * rack.
     */
    protected void addDiscoveryTypeMessage(String discoveryType)
    {        
        String code = "EXM-4017";
        String prob =
            ErrorMessageHandler.getErrorMessage(code + ".problem",
                    new Object[] { discoveryType });
        String sol =
            ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageType exmnMsg =
            new MessageTypeWrapper(code,
                    MessageLevelValues.INFO,
                    ExamanDiscoverUtil.convertTypeToMessageSysType(esType),
                    MessageCompValues.EXAMAN,
                    MessageStatusValues.UP,
                    null,
                    prob, sol, null, null);

        messages.add(exmnMsg);
    }

}// end of MultiRackHybridDiscover class
