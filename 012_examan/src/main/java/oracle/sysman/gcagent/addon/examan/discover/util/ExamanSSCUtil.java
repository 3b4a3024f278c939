/*
 * Finds the ILOM service processors of a rack and ties each one to the compute node it manages,
 * returning ServerComponentImpl entries keyed by compute hostname or by ILOM hostname. findCnIloms
 * picks a per-type find method from the rack system type string; that method calls the matching
 * get*Iloms probe and then pairs the ILOMs found with the compute-node list, either by rack
 * position or by giving one ILOM to every node. Each get*Iloms tries up to four sources in a fixed
 * order: a name pattern built from BNP, files on the compute node read over ssh, a name derived
 * from the node's own ipmitool address, and ILOM names in catalog.xml. A later source runs only
 * when the earlier ones resolved too few names. The host, user and password fields are shared by
 * every remote command, and warnings go both to the logger and into the caller's messages list.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.view.SuperclusterPropertiesImpl;

/* Supercluster util class */
public class ExamanSSCUtil {
    private static Logger logger = Logger.getLogger(ExamanSSCUtil.class.getName());

    /**
     * Host on which getMnRack_Ilom, the two list readers, the fallback c) probes and
     * SuperclusterPropertiesImpl run their commands. The find methods take their own cn_host
     * parameter, which hides this field inside them; only the get*Iloms methods and the list
     * readers read the field.
     */
    private String cn_host = null;
    private String cn_user = null;
    private String cn_passwd = null;

    /**
     * Leaves all three connection fields null, so any fallback stage that reaches a remote command
     * passes null host and credentials on.
     */
    public ExamanSSCUtil() {

    }

    /**
     * Stores the compute-node login that every ssh-based lookup in the class uses; nothing here
     * changes it afterwards.
     */
    public ExamanSSCUtil(String host, String user, String passwd) {
        this.cn_host = host;
        this.cn_user = user;
        this.cn_passwd = passwd;

    }

    /**
     * Builds one ILOM entry per compute node for the "M6-32" type, and every entry points at the
     * single ILOM that getM6Iloms returns. The duplicate() of each compute component goes into a
     * TreeMap keyed by hostname, so the first key is the alphabetically lowest name. If that name
     * isn't cn_host, an EXM-1202 warning is added. When there are no CNs, a lone placeholder named
     * by the short form of cn_host stands in. If getM6Iloms finds nothing, the result is empty.
     */
    private Map<String, ServerComponentImpl> findCNIlomsForM6(String BNP, String cn_host, List<ServerComponentImpl> CNs,
                                                              Map<String, String> all_cn_data,
                                                              List<MessageType> messages) {
        logger.log(Level.INFO, "findCNIlomsForM6()");
        Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
        SortedMap<String, ServerComponentImpl> sMap = new TreeMap<String, ServerComponentImpl>();
        // Both a null CNs list and an empty one take the else branch. Only components whose type
        // is exactly "compute" are kept, and two components with the same hostname collapse into
        // one key, the later one winning.
        if (CNs != null && CNs.size() > 0) {
            for (int i = 0; i < CNs.size(); i++) {
                ServerComponentImpl sc = CNs.get(i);
                if (sc.getComponentType().equals("compute")) {
                    sMap.put(sc.getHostname(), sc.duplicate());
                }
            }
            // Put a warning only if first node isn't identifiable via local node name:

            if (sMap.size() > 0 && !cn_host.equals(sMap.firstKey())) {
                // Reached when the lowest-sorted compute hostname differs from cn_host. For
                // example, with nodes "cn1" and "cn2" and cn_host "cn2", the problem text gets
                // "cn2" and "cn1" as its arguments, while the solution text takes no arguments.
                String code = "EXM-1202";
                String prob =
                        ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host, sMap.firstKey() });
                String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", (Object[])null);
                MessageTypeWrapper exmnMsg =
                        new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, null,
                                               MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
                messages.add(exmnMsg);
                logger.warning(prob);
            }
        } else {
            // With no compute components, the short form of cn_host becomes the only key, so the
            // ILOM still gets a parent node to attach to.
            ServerComponentImpl scHost = new ServerComponentImpl();
            String shortHostname = ExamanDiscoverUtil.getShortHostname(cn_host);
            scHost.setHostname(shortHostname);
            sMap.put(shortHostname, scHost);
        }
        // At this point we have a sorted list of the compute nodes in the map.
        // First node (which absence generates a warning) is expected to be the one with the MN ILOM:

        // M6-32 has one manager ILOM per "compute node":
        Map<String, ServerComponentImpl> iloms = getM6Iloms(BNP, all_cn_data, messages);
        // getM6Iloms stores every hit under the one key "1", so its map holds zero or one entry.
        // Zero leaves retVal empty.
        if (iloms.size() == 1) {
            // Passing a length-1 array to toArray places the single value at index 0.
            ServerComponentImpl[] ilomArray = iloms.values().toArray(new ServerComponentImpl[1]);
            ServerComponentImpl MnIlom = ilomArray[0];
            Set<String> hostnames = sMap.keySet();
            for (String hostname : hostnames) {
                // Each compute entry in sMap is rewritten into an ILOM entry. The node's hostname
                // becomes the parent and the result key, while the hostname, address, rack
                // position and height come from the shared ILOM. Domain is not copied from the
                // ILOM.
                ServerComponentImpl sc = sMap.get(hostname); // presumably host's server component
                sc.setComponentType("ilom");
                sc.setParentHostname(hostname);
                sc.setHostname(MnIlom.getHostname());
                sc.setIpAddress(MnIlom.getIpAddress());
                sc.setPositionInRack(MnIlom.getPositionInRack());
                sc.setHeightInRack(MnIlom.getHeightInRack());
                retVal.put(hostname, sc);
            }
        }
        return retVal;
    }

    /**
     * Returns the short hostname of the OES_SP_HOSTNAME entry found in the
     * /var/tmp/ssc-data/config/rack(n)_ilom.oes file.
     *
     * @return short hostname or "" if file isn't found or parsed
     */
    private String getMnRack_Ilom(int ilomNumber) {
        // Example: ilomNumber 2 greps rack2_ilom.oes. An output of "OES_SP_HOSTNAME=sp-a.lab"
        // splits into exactly two parts and yields the short form of "sp-a.lab". Output with no
        // '=', or with several matching lines and so several '=', leaves the result "".
        String retVal = "";
        String cmd = "grep OES_SP_HOSTNAME /var/tmp/ssc-data/config/rack" + ilomNumber + "_ilom.oes";
        try {
            // Runs on the cn_host field, not on a parameter. An ExamanException is only logged at
            // INFO, so a failed command and a missing file both return "", which callers treat as
            // "no name".
            String out = HostCommands.runSshCommand(cn_host, cn_user, cn_passwd, cmd);
            String[] parts = out.split("=");
            if (parts.length == 2) {
                retVal = ExamanDiscoverUtil.getShortHostname(parts[1]);
            }
        } catch (ExamanException ex) {
            String prob = cmd + " failed on " + cn_host + ", cause is " + ex.getLocalizedMessage();
            logger.info(prob);
        }
        return retVal;
    }

    /**
     * Same compute-node collection and EXM-1202 check as the "M6-32" path. Here getM7Iloms may
     * return up to two ILOMs, and a compute node is turned into an ILOM entry only when its rack
     * position matches that ILOM's position.
     */
    private Map<String, ServerComponentImpl> findCNIlomsForM7(String BNP, String cn_host, List<ServerComponentImpl> CNs,
                                                              Map<String, String> all_cn_data,
                                                              List<MessageType> messages) {
        logger.log(Level.INFO, "findCNIlomsForM7()");
        Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
        SortedMap<String, ServerComponentImpl> sMap = new TreeMap<String, ServerComponentImpl>();
        if (CNs != null && CNs.size() > 0) {
            for (int i = 0; i < CNs.size(); i++) {
                ServerComponentImpl sc = CNs.get(i);
                if (sc.getComponentType().equals("compute")) {
                    sMap.put(sc.getHostname(), sc.duplicate());
                }
            }
            // Put a warning only if first node isn't identifiable via local node name:

            if (sMap.size() > 0 && !cn_host.equals(sMap.firstKey())) {
                String code = "EXM-1202";
                String prob =
                        ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { cn_host, sMap.firstKey() });
                String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", (Object[])null);
                MessageTypeWrapper exmnMsg =
                        new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, null,
                                               MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
                messages.add(exmnMsg);
                logger.warning(prob);
            }
        } else {
            ServerComponentImpl scHost = new ServerComponentImpl();
            String shortHostname = ExamanDiscoverUtil.getShortHostname(cn_host);
            scHost.setHostname(shortHostname);
            sMap.put(shortHostname, scHost);
        }
        // At this point we have a sorted list of the compute nodes in the map.
        // First node (which absence generates a warning) is expected to be the one with the MN ILOM:

        // M7-8 has one manager ILOM per two "compute nodes":
        Map<String, ServerComponentImpl> iloms = getM7Iloms(BNP, all_cn_data, messages);
        // Any non-empty result is used. A compute node whose position matches no ILOM stays out of
        // retVal, so a rack with two ILOMs found can return entries for only some nodes.
        if (iloms.size() >= 1) {
            ServerComponentImpl[] ilomArray = iloms.values().toArray(new ServerComponentImpl[1]);
            for (int i = 0; i < ilomArray.length; i++) {
                ServerComponentImpl MnIlom = ilomArray[i];
                Set<String> hostnames = sMap.keySet();
                for (String hostname : hostnames) {
                    ServerComponentImpl sc = sMap.get(hostname); // presumably host's server component
                    // Pairs by rack position. For example, with ILOMs at 8 and 27, a node at 27 is
                    // converted during the second outer pass and is skipped during the first.
                    if (MnIlom.getPositionInRack() != sc.getPositionInRack()) {
                        continue;
                    }
                    sc.setComponentType("ilom");
                    sc.setParentHostname(hostname);
                    sc.setHostname(MnIlom.getHostname());
                    sc.setIpAddress(MnIlom.getIpAddress());
                    sc.setPositionInRack(MnIlom.getPositionInRack());
                    sc.setHeightInRack(MnIlom.getHeightInRack());
                    // Keyed by the compute hostname, so the TreeMap returns entries in hostname
                    // order rather than in ILOM order.
                    retVal.put(hostname, sc);
                }
            }
        }
        return retVal;
    }

    /** Returns List of ILOM cards in the SPARC-T4-4 rack
     * @param BNP  - Base Node Prefix
     * @param ilomSuffix  - Host's suffix, extracted from resolved hostname
     * @param all_cn_data - list of prior local command results from catalog.xml
     * @param messages - list of EXAMAN messages associated with this discovery.
     * @return - list of T4-4 ilom cards
     */
    public Map<String, ServerComponentImpl> getT4Iloms(String BNP, String ilomSuffix,
                                                       Map<String, String> all_cn_data, List<MessageType> messages) {
        // Count of resolved names: each success adds one, and every later stage compares it with 2.
        // Example: if 2 of the 4 stage a) names resolve, the count is 2 and stages b) to d) are
        // skipped; if only 1 resolves, stage b) runs.
        int discovered_iloms = 0;
        String ilomHost = "";
        String ilomIPAddr = "";
        String domain = "";
        // LinkedHashMap keeps the ILOMs in discovery order, keyed by the rack position string.
        // Each fallback stage replaces it with a new map, throwing away whatever earlier stages
        // found.
        Map<String, ServerComponentImpl> retVal = new LinkedHashMap<String, ServerComponentImpl>();

        // Positions given to the first through fourth ILOM, all with height 5. The same strings
        // serve as the result keys.
        String[] rackPos = ("8,13,27,32").split("[,]");
        String rackHt = "5";
        Map map = null;

        // a) look for Oracle standard ILOM
        for (int i = 1; i <= 4; i++) {
            // Example: BNP "ssc" and suffix "-ilom" give "ssc-node1-ilom" through
            // "ssc-node4-ilom". The i-th name always takes the i-th position, even when earlier
            // names failed.
            ilomHost = BNP + "-node" + i + ilomSuffix;
            logger.log(Level.INFO, "getT4Iloms: a) Uses Oracle standards:  " + ilomHost);
            ilomIPAddr = "";
            domain = "";
            ServerComponentImpl sc = new ServerComponentImpl();
            try {
                // getHostDetails supplies "HostAddress" and "domain". Any exception thrown during
                // the lookup or while setting fields skips this name.
                map = HostCommands.getHostDetails(ilomHost);
                sc.setHostname(ilomHost);
                ilomIPAddr = (String)map.get("HostAddress");
                sc.setIpAddress(ilomIPAddr);
                domain = (String)map.get("domain");
                sc.setDomain(domain);
                sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                sc.setHeightInRack(Integer.valueOf(rackHt));
                logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + ilomHost);
                retVal.put(rackPos[i - 1], sc);
                sc = new ServerComponentImpl();
                discovered_iloms++;
            } catch (IOException e) {
                logger.log(Level.WARNING, "getT4Iloms, IOException e:  " + e);
            } catch (Exception e) {
                logger.log(Level.WARNING, "getT4Iloms, Exception e:  " + e);
            }
        }

        // b) Look for nodes in a log file:
        if (discovered_iloms < 2) {
            // Stage b) reads names from the sscu log on the cn_host field. The remote sort decides
            // their order, and i advances only after a success, so a failed name doesn't use up a
            // position.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ArrayList<String> list = getTnIlomFromSscuLog_List();
            logger.log(Level.INFO, "getTnIlomFromSscuLog_List() list size=" + list.size());
            ilomIPAddr = "";
            domain = "";
            // One component object is reused across failures and is replaced only after it has
            // been stored, so a fresh object is used for each name that gets added.
            ServerComponentImpl sc = new ServerComponentImpl();
            int i = 1;
            discovered_iloms = 0;
            // A fifth resolvable name has no position left. Its index exception lands in the
            // generic catch and is skipped.
            for (String host : list) {
                try {
                    map = HostCommands.getHostDetails(host);
                    sc.setHostname(host);
                    ilomIPAddr = (String)map.get("HostAddress");
                    sc.setIpAddress(ilomIPAddr);
                    domain = (String)map.get("domain");
                    sc.setDomain(domain);
                    sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                    sc.setHeightInRack(Integer.valueOf(rackHt));
                    logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + host);
                    retVal.put(rackPos[i - 1], sc);
                    sc = new ServerComponentImpl();
                    discovered_iloms++;
                    i++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getT4Iloms b), IOException e:  " + e);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "getT4Iloms b), Exception e:  " + e);
                }
            }
        }

        // c) derive iloms from BNP mappings:
        if (discovered_iloms < 2) {
            // Stage c) asks ipmitool on cn_host for its own ILOM address and resolves that address
            // to a name. If the name, stripped of BNP and the suffix, ends in "1", the rest
            // becomes a pattern for four sibling names.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;

            // retrieve ILOM through its IP:
            ilomHost = getCNsIpmiNode(cn_host, cn_user, cn_passwd);

            logger.info("c) ILOM name from all_cn_data.get(\"ILOM_HOST_NAME\"): " + ilomHost);
            // An empty name from getCNsIpmiNode skips stage c) entirely and leaves the count at 0,
            // so stage d) follows.
            if (StringUtils.notEmpty(ilomHost)) {
                ilomHost = ExamanDiscoverUtil.getShortHostname(ilomHost);
                try {
                    // This address lookup only feeds the log. If it fails, the failure is logged
                    // and the pattern is still derived from the name.
                    map = HostCommands.getHostDetails(ilomHost);
                    ilomIPAddr = (String)map.get("HostAddress");
                    logger.info("c) RESULT: ilom getHostDetails IP: " + ilomIPAddr);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "After getting ILOM_HOST_NAME :: Failed to get IP address for " + ilomHost,
                               ex);
                }

                // replace removes every occurrence, not only a prefix or suffix. Example: BNP
                // "ssc", suffix "-ilom" and name "ssc-cn1-ilom" leave "-cn1", which ends in "1"
                // and becomes "-cn", so the loop tries "ssc-cn1-ilom" through "ssc-cn4-ilom".
                String middlePart = ilomHost.replace(BNP, "");
                middlePart = middlePart.replace(ilomSuffix, "");
                boolean middlePartOk = false;
                // Only a middle part ending in "1" is accepted, so the ILOM that cn_host reports
                // must be the first of its set; otherwise stage c) adds nothing.
                if (middlePart.endsWith("1")) {
                    middlePart = middlePart.substring(0, (middlePart.length() - 1));
                    middlePartOk = true;
                }
                if (middlePartOk) {
                    for (int i = 1; i <= 4; i++) {
                        ilomHost = BNP + middlePart + i + ilomSuffix;
                        logger.log(Level.INFO, "getT4Iloms: c) Uses first ILOM middle:  " + ilomHost);
                        ilomIPAddr = "";
                        domain = "";
                        ServerComponentImpl sc = new ServerComponentImpl();
                        try {
                            map = HostCommands.getHostDetails(ilomHost);
                            sc.setHostname(ilomHost);
                            ilomIPAddr = (String)map.get("HostAddress");
                            sc.setIpAddress(ilomIPAddr);
                            domain = (String)map.get("domain");
                            sc.setDomain(domain);
                            sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                            sc.setHeightInRack(Integer.valueOf(rackHt));
                            logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + ilomHost);
                            retVal.put(rackPos[i - 1], sc);
                            sc = new ServerComponentImpl();
                            discovered_iloms++;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "getT4Iloms c), IOException e:  " + e);
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "getT4Iloms c), Exception e:  " + e);
                        }
                    }
                }
            }
        }

        // d) derive iloms from Onecommand mappings:
        if (discovered_iloms < 2) {
            // Stage d) pulls ILOM names from catalog.xml through SuperclusterPropertiesImpl, using
            // a key pattern with two spellings of the name key. The HashSet keeps a name only once
            // even when several keys list it.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            logger.log(Level.INFO, "d) Utilizes onecommand ");
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;
            SuperclusterPropertiesImpl superclusterPropertiesImpl =
                new SuperclusterPropertiesImpl(cn_host, cn_user, cn_passwd, messages, all_cn_data);
            Map<String, String> ilomMap =
                superclusterPropertiesImpl.getFileProperty("catalog.xml", ".*comp..*ILOM.NAME|.*comp..*ILOMNAME");

            // Extract just the iloms, then sort:
            Set<String> uniqueIloms = new HashSet<String>();
            for (Map.Entry<String, String> entry : ilomMap.entrySet()) {
                // Keeps entries whose key contains "ILOM" after its first character; a key that
                // starts with "ILOM" is ignored.
                if (entry.getKey().indexOf("ILOM") > 0) {
                    logger.log(Level.INFO, "onecommand key: " + entry.getKey() + " = " + entry.getValue());
                    uniqueIloms.add(entry.getValue());
                }
            }

            List<String> sortedList = new ArrayList<String>(uniqueIloms);
            if (sortedList.size() > 0) {
                // Natural string order decides the positions: the lowest name gets 8, the next 13,
                // and so on. Here i starts at 0, unlike the earlier stages, and a failure neither
                // advances i nor lowers the count.
                Collections.sort(sortedList);
                int i = 0;
                for (String host : sortedList) {
                    ilomHost = host;
                    logger.log(Level.INFO, "getT4Iloms: a) Uses Onecommand ilomHost:  " + ilomHost);
                    ilomIPAddr = "";
                    domain = "";
                    ServerComponentImpl sc = new ServerComponentImpl();
                    try {
                        map = HostCommands.getHostDetails(ilomHost);
                        sc.setHostname(ilomHost);
                        ilomIPAddr = (String)map.get("HostAddress");
                        sc.setIpAddress(ilomIPAddr);
                        domain = (String)map.get("domain");
                        sc.setDomain(domain);
                        sc.setPositionInRack(Integer.valueOf(rackPos[i]));
                        sc.setHeightInRack(Integer.valueOf(rackHt));
                        logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i] + " as: " + ilomHost);
                        retVal.put(rackPos[i], sc);
                        i++;
                        sc = new ServerComponentImpl();
                        discovered_iloms++;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "getT4Iloms d), IOException e:  " + e);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "getT4Iloms d), Exception e:  " + e);
                    }
                }
            }
        }

        // Holds what the last stage to run produced. That may be fewer than four entries, or none
        // when every stage fails.
        return retVal;
    }

    /** Returns List of ILOM cards in the SPARC-T5-8 rack
     * @param BNP  - Base Node Prefix
     * @param ilomSuffix  - Host's suffix, extracted from resolved hostname
     * @param all_cn_data - list of prior local command results from catalog.xml
     * @param messages - list of EXAMAN messages associated with this discovery.
     * @return - list of T5-8 ilom cards
     */
    public Map<String, ServerComponentImpl> getT5Iloms(String BNP, String ilomSuffix,
                                                       Map<String, String> all_cn_data, List<MessageType> messages) {
        // Same four-stage search as getT4Iloms, but for two ILOMs at positions 10 and 18 with
        // height 8, and each fallback runs while the count of resolved names is below 1.
        int discovered_iloms = 0;
        String ilomHost = "";
        String ilomIPAddr = "";
        String domain = "";
        Map<String, ServerComponentImpl> retVal = new LinkedHashMap<String, ServerComponentImpl>();

        String[] rackPos = ("10,18").split("[,]"); //T5-8
        String rackHt = "8"; // t5-8
        Map map = null;

        // a) look for Oracle standard ILOM
        for (int i = 1; i <= 2; i++) {
            ilomHost = BNP + "-node" + i + ilomSuffix;
            logger.log(Level.INFO, "getT5Iloms: a) Uses Oracle standards:  " + ilomHost);
            ilomIPAddr = "";
            domain = "";
            ServerComponentImpl sc = new ServerComponentImpl();
            try {
                map = HostCommands.getHostDetails(ilomHost);
                sc.setHostname(ilomHost);
                ilomIPAddr = (String)map.get("HostAddress");
                sc.setIpAddress(ilomIPAddr);
                domain = (String)map.get("domain");
                sc.setDomain(domain);
                sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                sc.setHeightInRack(Integer.valueOf(rackHt));
                logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + ilomHost);
                retVal.put(rackPos[i - 1], sc);
                sc = new ServerComponentImpl();
                discovered_iloms++;
            } catch (IOException e) {
                logger.log(Level.WARNING, "getT5Iloms, IOException e:  " + e);
            } catch (Exception e) {
                logger.log(Level.WARNING, "getT5Iloms, Exception e:  " + e);
            }
        }

        // b) Look for nodes in the computenode ILOM .oes files:
        if (discovered_iloms < 1) {
            // Stage b) here reads OES_ILOM_HOSTNAME values from the per-compute-node .oes files
            // instead of the sscu log, although the log line names the log reader.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ArrayList<String> list = getTnIlomFromComputeOes_List();

            logger.log(Level.INFO, "getTnIlomFromSscuLog_List() list size=" + list.size());
            ilomIPAddr = "";
            domain = "";
            ServerComponentImpl sc = new ServerComponentImpl();
            int i = 1;
            discovered_iloms = 0;
            // The order of the remote grep output decides which name gets position 10 and which
            // gets 18. A third resolvable name runs past rackPos and ends in the generic catch.
            for (String host : list) {
                try {
                    map = HostCommands.getHostDetails(host);
                    sc.setHostname(host);
                    ilomIPAddr = (String)map.get("HostAddress");
                    sc.setIpAddress(ilomIPAddr);
                    domain = (String)map.get("domain");
                    sc.setDomain(domain);
                    sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                    sc.setHeightInRack(Integer.valueOf(rackHt));
                    logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + host);
                    retVal.put(rackPos[i - 1], sc);
                    sc = new ServerComponentImpl();
                    discovered_iloms++;
                    i++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getT5Iloms b), IOException e:  " + e);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "getT5Iloms b), Exception e:  " + e);
                }
            }
            // The count logged here can be negative when names fail, and it alone decides whether
            // stage c) runs.
            logger.log(Level.INFO, "ILOMS via b) " + discovered_iloms);
        }

        // c) derive iloms from BNP mappings:
        if (discovered_iloms < 1) {
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;

            // retrieve ILOM through its IP:
            ilomHost = getCNsIpmiNode(cn_host, cn_user, cn_passwd);

            logger.info("c) ILOM name from all_cn_data.get(\"ILOM_HOST_NAME\"): " + ilomHost);
            if (StringUtils.notEmpty(ilomHost)) {
                ilomHost = ExamanDiscoverUtil.getShortHostname(ilomHost);
                try {
                    map = HostCommands.getHostDetails(ilomHost);
                    ilomIPAddr = (String)map.get("HostAddress");
                    logger.info("c) RESULT: ilom getHostDetails IP: " + ilomIPAddr);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "After getting ILOM_HOST_NAME :: Failed to get IP address for " + ilomHost,
                               ex);
                }

                // Example: BNP "ssc", suffix "-ilom" and name "ssc-cn1-ilom" give the middle part
                // "-cn", so "ssc-cn1-ilom" and "ssc-cn2-ilom" are tried at positions 10 and 18.
                String middlePart = ilomHost.replace(BNP, "");
                middlePart = middlePart.replace(ilomSuffix, "");
                boolean middlePartOk = false;
                if (middlePart.endsWith("1")) {
                    middlePart = middlePart.substring(0, (middlePart.length() - 1));
                    middlePartOk = true;
                }
                if (middlePartOk) {
                    for (int i = 1; i <= 2; i++) {
                        ilomHost = BNP + middlePart + i + ilomSuffix;
                        logger.log(Level.INFO, "getT5Iloms: c) Uses first ILOM middle:  " + ilomHost);
                        ilomIPAddr = "";
                        domain = "";
                        ServerComponentImpl sc = new ServerComponentImpl();
                        try {
                            map = HostCommands.getHostDetails(ilomHost);
                            sc.setHostname(ilomHost);
                            ilomIPAddr = (String)map.get("HostAddress");
                            sc.setIpAddress(ilomIPAddr);
                            domain = (String)map.get("domain");
                            sc.setDomain(domain);
                            sc.setPositionInRack(Integer.valueOf(rackPos[i - 1]));
                            sc.setHeightInRack(Integer.valueOf(rackHt));
                            logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i - 1] + " as: " + ilomHost);
                            retVal.put(rackPos[i - 1], sc);
                            sc = new ServerComponentImpl();
                            discovered_iloms++;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "getT5Iloms c), IOException e:  " + e);
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "getT5Iloms c), Exception e:  " + e);
                        }
                    }
                }
            }
        }

        // d) derive iloms from Onecommand mappings:
        if (discovered_iloms < 1) {
            // Stage d) works as in getT4Iloms, but with only two positions: the two lowest
            // resolvable catalog names fill them, and any further resolvable name runs past the
            // array and is dropped in the generic catch.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            logger.log(Level.INFO, "d) Utilizes onecommand ");
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;
            SuperclusterPropertiesImpl superclusterPropertiesImpl =
                new SuperclusterPropertiesImpl(cn_host, cn_user, cn_passwd, messages, all_cn_data);
            Map<String, String> ilomMap =
                superclusterPropertiesImpl.getFileProperty("catalog.xml", ".*comp..*ILOM.NAME|.*comp..*ILOMNAME");

            // Extract just the iloms, then sort:
            Set<String> uniqueIloms = new HashSet<String>();
            for (Map.Entry<String, String> entry : ilomMap.entrySet()) {
                if (entry.getKey().indexOf("ILOM") > 0) {
                    logger.log(Level.INFO, "onecommand key: " + entry.getKey() + " = " + entry.getValue());
                    uniqueIloms.add(entry.getValue());
                }
            }

            List<String> sortedList = new ArrayList<String>(uniqueIloms);
            if (sortedList.size() > 0) {
                Collections.sort(sortedList);
                int i = 0;
                for (String host : sortedList) {
                    ilomHost = host;
                    logger.log(Level.INFO, "getT5Iloms: a) Uses Onecommand ilomHost:  " + ilomHost);
                    ilomIPAddr = "";
                    domain = "";
                    ServerComponentImpl sc = new ServerComponentImpl();
                    try {
                        map = HostCommands.getHostDetails(ilomHost);
                        sc.setHostname(ilomHost);
                        ilomIPAddr = (String)map.get("HostAddress");
                        sc.setIpAddress(ilomIPAddr);
                        domain = (String)map.get("domain");
                        sc.setDomain(domain);
                        sc.setPositionInRack(Integer.valueOf(rackPos[i]));
                        sc.setHeightInRack(Integer.valueOf(rackHt));
                        logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i] + " as: " + ilomHost);
                        retVal.put(rackPos[i], sc);
                        i++;
                        sc = new ServerComponentImpl();
                        discovered_iloms++;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "getT5Iloms d), IOException e:  " + e);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "getT5Iloms d), Exception e:  " + e);
                    }
                }
            }
        }

        return retVal;
    }

    /** Returns List of ILOM cards in the SPARC-M6-32 rack
     * @param BNP  - Base Node Prefix
     * @param all_cn_data - list of prior local command results from catalog.xml
     * @param messages - list of EXAMAN messages associated with this discovery.
     * @return - list of M6-32 ilom cards
     */
    public Map<String, ServerComponentImpl> getM6Iloms(String BNP, Map<String, String> all_cn_data,
                                                       List<MessageType> messages) {
        // Finds at most one ILOM and always stores it under key "1" with position 1 and height 1.
        // Stages b) to d) each run only while the count is below 1, so a single stage a) success
        // ends the search.
        int discovered_iloms = 0;
        String ilomHost = "";
        String ilomIPAddr = "";
        String domain = "";
        Map<String, ServerComponentImpl> retVal = new LinkedHashMap<String, ServerComponentImpl>();

        // M6-32 has one manager ILOM per "compute node" ... much easier:
        String rackPos = "1";

        String rackHt = "1";
        Map map = null;

        // a) look for Oracle standard ILOM
        ilomHost = BNP + "-chassis0-sp";
        logger.log(Level.INFO, "getM6Iloms: a) Uses Oracle standards:  " + ilomHost);
        ilomIPAddr = "";
        domain = "";
        ServerComponentImpl sc = new ServerComponentImpl();
        try {
            map = HostCommands.getHostDetails(ilomHost);
            sc.setHostname(ilomHost);
            ilomIPAddr = (String)map.get("HostAddress");
            sc.setIpAddress(ilomIPAddr);
            domain = (String)map.get("domain");
            sc.setDomain(domain);
            sc.setPositionInRack(Integer.valueOf(rackPos));
            sc.setHeightInRack(Integer.valueOf(rackHt));
            logger.log(Level.INFO, " ... adding: ILOM U" + rackPos + " as: " + ilomHost);
            retVal.put(rackPos, sc);
            sc = new ServerComponentImpl();
            discovered_iloms++;
        } catch (IOException e) {
            logger.log(Level.WARNING, "getM6Iloms, IOException e:  " + e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "getM6Iloms, Exception e:  " + e);
        }

        // b) Look for the node in the rack1_ilom.oes file:
        if (discovered_iloms < 1) {
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            // Stage b) takes OES_SP_HOSTNAME from rack1_ilom.oes. Unlike stage a), it stores the
            // "hostName" that getHostDetails returns rather than the name it looked up.
            ilomHost = getMnRack_Ilom(1);
            logger.log(Level.INFO, "getTnIlomFromSscuLog_List() rack1_ilom.oes =" + ilomHost);
            if (StringUtils.notEmpty(ilomHost)) {
                ilomIPAddr = "";
                domain = "";
                sc = new ServerComponentImpl();
                int i = 1;
                discovered_iloms = 0;
                try {
                    map = HostCommands.getHostDetails(ilomHost);
                    sc.setHostname((String)map.get("hostName"));
                    ilomHost = (String)map.get("hostName");
                    ilomIPAddr = (String)map.get("HostAddress");
                    sc.setIpAddress(ilomIPAddr);
                    domain = (String)map.get("domain");
                    sc.setDomain(domain);
                    sc.setPositionInRack(Integer.valueOf(rackPos));
                    sc.setHeightInRack(Integer.valueOf(rackHt));
                    logger.log(Level.INFO, " ... adding: ILOM U" + rackPos + " as: " + ilomHost);
                    retVal.put(rackPos, sc);
                    sc = new ServerComponentImpl();
                    discovered_iloms++;
                    i++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getM6Iloms b), IOException e:  " + e);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "getM6Iloms b), Exception e:  " + e);
                }
            }
        }

        // c) derive iloms from BNP mappings:
        if (discovered_iloms < 1) {
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ilomHost = "";
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;

            // retrieve ILOM through its IP:
            ilomHost = getCNsIpmiNode(cn_host, cn_user, cn_passwd);

            // Stage c) uses the ILOM name that ipmitool on the cn_host field reports. An empty
            // name skips straight to stage d).
            logger.info("c) ILOM name from all_cn_data.get(\"ILOM_HOST_NAME\"): " + ilomHost);
            if (StringUtils.notEmpty(ilomHost)) {
                ilomHost = ExamanDiscoverUtil.getShortHostname(ilomHost);
                try {
                    map = HostCommands.getHostDetails(ilomHost);
                    ilomIPAddr = (String)map.get("HostAddress");
                    logger.info("c) RESULT: ilom getHostDetails IP: " + ilomIPAddr);
                } catch (IOException ex) {
                    System.out.println("c) getIP ISSUE: " + ex);
                    logger.log(Level.WARNING, "After getting ILOM_HOST_NAME :: Failed to get IP address for " + ilomHost,
                               ex);
                }

                // The first suffix in the list that the middle part ends with is removed.
                // replaceAll treats it as a regular expression and removes every occurrence.
                // Example: BNP "ssc" and name "sscm01spp0" leave "m01", and "sscm01sp" is then
                // tried.
                String middlePart = ilomHost.replace(BNP, "");
                boolean middlePartOk = false;
                String[] suffixes = { "sp1", "spp0", "spp1", "sp2", "spp2" };
                for (String suffix : suffixes) {
                    if (middlePart.endsWith(suffix)) {
                        middlePart = middlePart.replaceAll(suffix, "");
                        System.out.println("c) new middlePart: " + middlePart);
                        middlePartOk = true;
                        break;
                    }
                }

                // Only one candidate is tried: the stripped middle part with "sp" appended.
                if (middlePartOk) {
                    ilomHost = BNP + middlePart + "sp";
                    logger.log(Level.INFO, "getM6Iloms: c) Uses first ILOM middle:  " + ilomHost);
                    ilomIPAddr = "";
                    domain = "";
                    sc = new ServerComponentImpl();
                    try {
                        map = HostCommands.getHostDetails(ilomHost);
                        sc.setHostname(ilomHost);
                        ilomIPAddr = (String)map.get("HostAddress");
                        sc.setIpAddress(ilomIPAddr);
                        domain = (String)map.get("domain");
                        sc.setDomain(domain);
                        sc.setPositionInRack(Integer.valueOf(rackPos));
                        sc.setHeightInRack(Integer.valueOf(rackHt));
                        logger.log(Level.INFO, " ... adding: ILOM U" + rackPos + " as: " + ilomHost);
                        retVal.put(rackPos, sc);
                        sc = new ServerComponentImpl();
                        discovered_iloms++;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "getM6Iloms c), IOException e:  " + e);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "getM6Iloms c), Exception e:  " + e);
                    }
                }
            }
        }


        // d) derive iloms from Onecommand mappings:
        if (discovered_iloms < 1) {
            // Every resolvable catalog name is stored under the same key "1", so the last name in
            // sorted order that resolves replaces the ones before it.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            logger.log(Level.INFO, "d) Utilizes onecommand ");
            ilomHost = "";
            ilomIPAddr = "";
            domain = "";
            discovered_iloms = 0;
            SuperclusterPropertiesImpl superclusterPropertiesImpl =
                new SuperclusterPropertiesImpl(cn_host, cn_user, cn_passwd, messages, all_cn_data);
            Map<String, String> ilomMap =
                superclusterPropertiesImpl.getFileProperty("catalog.xml", ".*comp..*ILOM.NAME|.*comp..*ILOMNAME");

            // Extract just the iloms, then sort:
            Set<String> uniqueIloms = new HashSet<String>();
            for (Map.Entry<String, String> entry : ilomMap.entrySet()) {
                if (entry.getKey().indexOf("ILOM") > 0) {
                    logger.log(Level.INFO, "onecommand key: " + entry.getKey() + " = " + entry.getValue());
                    uniqueIloms.add(entry.getValue());
                }
            }

            List<String> sortedList = new ArrayList<String>(uniqueIloms);
            if (sortedList.size() > 0) {
                Collections.sort(sortedList);
                int i = 0;
                for (String host : sortedList) {
                    ilomHost = host;
                    logger.log(Level.INFO, "getM6Iloms: d) Uses Onecommand ilomHost:  " + ilomHost);
                    ilomIPAddr = "";
                    domain = "";
                    sc = new ServerComponentImpl();
                    try {
                        map = HostCommands.getHostDetails(ilomHost);
                        sc.setHostname(ilomHost);
                        ilomIPAddr = (String)map.get("HostAddress");
                        sc.setIpAddress(ilomIPAddr);
                        domain = (String)map.get("domain");
                        sc.setDomain(domain);
                        sc.setPositionInRack(Integer.valueOf(rackPos));
                        sc.setHeightInRack(Integer.valueOf(rackHt));
                        logger.log(Level.INFO, " ... adding: ILOM U" + rackPos + " as: " + ilomHost);
                        retVal.put(rackPos, sc);
                        i++;
                        sc = new ServerComponentImpl();
                        discovered_iloms++;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "getM6Iloms d), IOException e:  " + e);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "getM6Iloms d), Exception e:  " + e);
                    }
                }
            }
        }

        return retVal;
    }

    /** Returns List of ILOM cards in the SPARC-M7 rack
     * @param BNP  - Base Node Prefix
     * @param all_cn_data - list of prior local command results from catalog.xml
     * @param messages - list of EXAMAN messages associated with this discovery.
     * @return - list of M7 ilom cards
     */
    public Map<String, ServerComponentImpl> getM7Iloms(String BNP, Map<String, String> all_cn_data,
                                                       List<MessageType> messages) {
        // Finds up to two ILOMs at positions 8 and 27 with height 10. Unlike the other probes,
        // failures don't lower the count, so a single success at any stage stops all later
        // fallbacks.
        int discovered_iloms = 0;
        String ilomHost = "";
        String ilomIPAddr = "";
        String domain = "";
        Map<String, ServerComponentImpl> retVal = new LinkedHashMap<String, ServerComponentImpl>();

        // M7-8 has one manager ILOM per two "compute nodes": rack positions 8 and 27:
        String[] chasisSuffix = ("-chassis,-c").split("[,]");
        // Stage a) tries both chassis spellings in turn. With BNP "ssc" it looks up
        // "ssc-chassis0-sp" and "ssc-chassis1-sp", and tries "ssc-c0-sp" and "ssc-c1-sp" only if
        // neither of the first pair resolved. The rackPos index doubles as the chassis number, so
        // chassis 0 sits at 8 and chassis 1 at 27.
        String[] rackPos = ("8,27").split("[,]");
        String rackHt = "10"; // Will be a generic value for all M7:

        Map map = null;
        ServerComponentImpl sc = null;

        for (int chassisIx = 0; chassisIx < chasisSuffix.length; chassisIx++) {
            String chassisSuffix = chasisSuffix[chassisIx];
            // a) look for Oracle standard ILOM
            for (int rPosIx = 0; rPosIx < rackPos.length; rPosIx++) {
                // The chassis number is the index of the rack position:
                ilomHost = BNP + chassisSuffix + rPosIx + "-sp";
                logger.log(Level.INFO, "getM7Iloms: a) Uses Oracle standards:  " + ilomHost);
                ilomIPAddr = "";
                domain = "";
                sc = new ServerComponentImpl();
                try {
                    // A failed lookup is only logged, and the next chassis number is still tried
                    // with a new component.
                    map = HostCommands.getHostDetails(ilomHost);
                    sc.setHostname(ilomHost);
                    ilomIPAddr = (String)map.get("HostAddress");
                    sc.setIpAddress(ilomIPAddr);
                    domain = (String)map.get("domain");
                    sc.setDomain(domain);
                    sc.setPositionInRack(Integer.valueOf(rackPos[rPosIx]));
                    sc.setHeightInRack(Integer.valueOf(rackHt));
                    logger.log(Level.INFO, "... adding: ILOM U" + rackPos[rPosIx] + " as: " + ilomHost);
                    retVal.put(rackPos[rPosIx], sc);
                    discovered_iloms++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getM7Iloms, IOException e:  " + e);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "getM7Iloms, Exception e:  " + e);
                }
            }
            // Try another matching set of Suffixes if no iloms found:
            if (discovered_iloms > 0) {
                break;
            }
        }

        // b) Look for nodes in the rack(n)_ilom.oes files:
        if (discovered_iloms < 1) {
            // Stage b) reads rack1_ilom.oes and rack2_ilom.oes, and rack n's name takes the n-th
            // position, so a missing rack1 file doesn't move rack2 to position 8. It adds to the
            // map from stage a), which is still empty because nothing resolved there.
            for (int i = 1; i <= 2; i++) {
                ilomHost = getMnRack_Ilom(i);
                if (StringUtils.isEmpty(ilomHost)) {
                    continue;
                }
                String rPosition = rackPos[i - 1];

                logger.log(Level.INFO, "getMnRack_Ilom(" + i + ") = " + ilomHost);
                ilomIPAddr = "";
                domain = "";
                sc = new ServerComponentImpl();
                try {
                    // As in getM6Iloms, the name stored is the "hostName" from getHostDetails, not
                    // the short name read from the file. Only IOException is caught here.
                    map = HostCommands.getHostDetails(ilomHost);
                    // Retain the short hostname as we found it:
                    sc.setHostname((String)map.get("hostName"));
                    ilomHost = (String)map.get("hostName");
                    ilomIPAddr = (String)map.get("HostAddress");
                    sc.setIpAddress(ilomIPAddr);
                    domain = (String)map.get("domain");
                    sc.setDomain(domain);
                    sc.setPositionInRack(Integer.valueOf(rPosition));
                    sc.setHeightInRack(Integer.valueOf(rackHt));
                    logger.info("... adding: ILOM U" + rPosition + " as: " + ilomHost);
                    retVal.put(rPosition, sc);
                    discovered_iloms++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getM7Iloms b), Exception e: " + e);
                }
            }
        }

        // c) derive iloms from BNP mappings:
        if (discovered_iloms < 1) {
            // Stage c) takes the name that ipmitool on the cn_host field reports, strips BNP and
            // the first matching sp/spp suffix, and then swaps the first digit of what remains for
            // 0 and 1 to name both chassis ILOMs.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            ilomHost = "";
            ilomIPAddr = "";
            domain = "";

            // retrieve ILOM through its IP:
            ilomHost = getCNsIpmiNode(cn_host, cn_user, cn_passwd);

            if (StringUtils.notEmpty(ilomHost)) {
                ilomHost = ExamanDiscoverUtil.getShortHostname(ilomHost);

                String middlePart = ilomHost.replace(BNP, "");
                boolean middlePartOk = false;
                String[] suffixes = { "sp1", "spp0", "spp1", "sp2", "spp2" };
                for (String suffix : suffixes) {
                    if (middlePart.endsWith(suffix)) {
                        middlePart = middlePart.replaceAll(suffix, "");
                        System.out.println("c) new middlePart: " + middlePart);
                        middlePartOk = true;
                        break;
                    }
                }

                if (middlePartOk) {
                    int middlePartLen = middlePart.length();
                    // If no digit is found, digitIx stays -1. The loop guard digitIx > 0 also
                    // rejects a digit in the first character, so in either case no names are
                    // tried.
                    int digitIx = -1;
                    for (int i = 0; i < middlePart.length(); i++) {
                        if (Character.isDigit(middlePart.charAt(i))) {
                            digitIx = i;
                            break;
                        }
                    }

                    // Replace the first digit of the middle part with the rack position index:
                    for (int i = 0; digitIx > 0 && i < rackPos.length; i++) {
                        // Example: BNP "ssc" and name "ssc-c1-spp1" leave "-c1-", whose first
                        // digit is at index 2. The loop builds "ssc-c0-sp" at position 8 and
                        // "ssc-c1-sp" at position 27.
                        ilomHost =
 BNP + middlePart.substring(0, digitIx) + i + middlePart.substring(digitIx + 1, middlePartLen) +
                        "sp";
                        logger.log(Level.INFO, "getM7Iloms: c) Uses first ILOM middle:  " + ilomHost);
                        ilomIPAddr = "";
                        domain = "";
                        sc = new ServerComponentImpl();
                        try {
                            map = HostCommands.getHostDetails(ilomHost);
                            sc.setHostname(ilomHost);
                            ilomIPAddr = (String)map.get("HostAddress");
                            sc.setIpAddress(ilomIPAddr);
                            domain = (String)map.get("domain");
                            sc.setDomain(domain);
                            sc.setPositionInRack(Integer.valueOf(rackPos[i]));
                            sc.setHeightInRack(Integer.valueOf(rackHt));
                            logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i] + " as: " + ilomHost);
                            retVal.put(rackPos[i], sc);
                            discovered_iloms++;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "getM7Iloms c), IOException e:  " + e);
                        }
                    }
                }
            }
        }

        // d) derive iloms from Onecommand mappings:
        if (discovered_iloms < 1) {
            // Stage d) takes the catalog ILOM names in sorted order and gives them 8 and then 27.
            // i advances only on success, and the loop stops once both positions are filled, so
            // later names are never looked up.
            retVal = new LinkedHashMap<String, ServerComponentImpl>();
            logger.log(Level.INFO, "d) Utilizes onecommand ");
            ilomHost = "";
            ilomIPAddr = "";
            domain = "";
            SuperclusterPropertiesImpl superclusterPropertiesImpl =
                new SuperclusterPropertiesImpl(cn_host, cn_user, cn_passwd, messages, all_cn_data);
            Map<String, String> ilomMap =
                superclusterPropertiesImpl.getFileProperty("catalog.xml", ".*comp..*ILOM.NAME|.*comp..*ILOMNAME");

            // Extract just the iloms, then sort:
            Set<String> uniqueIloms = new HashSet<String>();
            for (Map.Entry<String, String> entry : ilomMap.entrySet()) {
                if (entry.getKey().indexOf("ILOM") > 0) {
                    logger.log(Level.INFO, "onecommand key: " + entry.getKey() + " = " + entry.getValue());
                    uniqueIloms.add(entry.getValue());
                }
            }

            List<String> sortedList = new ArrayList<String>(uniqueIloms);
            if (sortedList.size() > 0) {
                Collections.sort(sortedList);
                int i = 0;
                for (String host : sortedList) {
                    ilomHost = host;
                    logger.log(Level.INFO, "getM7Iloms: d) Uses Onecommand ilomHost:  " + ilomHost);
                    ilomIPAddr = "";
                    domain = "";
                    sc = new ServerComponentImpl();
                    try {
                        map = HostCommands.getHostDetails(ilomHost);
                        sc.setHostname(ilomHost);
                        ilomIPAddr = (String)map.get("HostAddress");
                        sc.setIpAddress(ilomIPAddr);
                        domain = (String)map.get("domain");
                        sc.setDomain(domain);
                        sc.setPositionInRack(Integer.valueOf(rackPos[i]));
                        sc.setHeightInRack(Integer.valueOf(rackHt));
                        logger.log(Level.INFO, " ... adding: ILOM U" + rackPos[i] + " as: " + ilomHost);
                        retVal.put(rackPos[i], sc);
                        discovered_iloms++;
                        i++;
                        if (i >= rackPos.length) {
                            break;
                        }
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "getM7Iloms d), IOException e:  " + e);
                    }
                }
            }
        }

        return retVal;
    }

    /** Returns hostnames of the T4-4 ILOM cards as found anywhere in
     *  /var/tmp/ssc-data/sscu-logfile.txt. This will usually provide a complete list but not every time.
     *  The hostname is taken from the 7th column of each line mentioning "-node".
     */

    public ArrayList<String> getTnIlomFromSscuLog_List() {
        ArrayList<String> retList = new ArrayList<String>();
        // We sort to get ascending hostname sequences, that will hopefully free us from unsorted input
        // coupled with our requirement to remove duplicates.
        String cmd = "grep '\\-node' /var/tmp/ssc-data/sscu-logfile.txt | awk '{print $7}'| sort -u";
        try {
            String out = HostCommands.runSshCommand(cn_host, cn_user, cn_passwd, cmd);
            String fixHost = "";
            // Each output line becomes one short hostname. Empty output still splits into one
            // empty line, which is also passed through getShortHostname and added.
            String[] lines = out.split("\n");
            for (String line : lines) {
                if (lines.length > 0) {
                    fixHost = ExamanDiscoverUtil.getShortHostname(line);
                    retList.add(fixHost);
                }
            }
        } catch (ExamanException ex) {
            // A failed command is logged at INFO and yields an empty list, so stage b) of
            // getT4Iloms adds nothing.
            String prob = cmd + " failed on " + cn_host + ", cause is " + ex.getLocalizedMessage();
            logger.info(prob);
        }
        return retList;
    }

    /** Returns hostnames of the T5-8 ILOM cards as found in the OES_ILOM_HOSTNAME entries of
     * /var/tmp/ssc-data/config/computenode*_ilom.oes.
     *
     * @return short hostnames of the ILOM cards, empty if the command fails
     */
    public ArrayList<String> getTnIlomFromComputeOes_List() {
        ArrayList<String> retList = new ArrayList<String>();
        // awk -F= prints the text after the first '=' of each matching line. When several files
        // match, grep puts a file-name prefix before the key, and that prefix falls into the
        // discarded first field.
        String cmd = "grep 'OES_ILOM_HOSTNAME' /var/tmp/ssc-data/config/computenode*_ilom.oes | awk -F= '{print $2}'";
        try {
            String out = HostCommands.runSshCommand(cn_host, cn_user, cn_passwd, cmd);
            String fixHost = "";
            String[] lines = out.split("\n");
            for (String line : lines) {
                if (lines.length > 0) {
                    fixHost = ExamanDiscoverUtil.getShortHostname(line);
                    retList.add(fixHost);
                }
            }
        } catch (ExamanException ex) {
            String prob = cmd + " failed on " + cn_host + ", cause is " + ex.getLocalizedMessage();
            logger.info(prob);
        }
        return retList;
    }

    /**
     * Pairs each T4-4 ILOM with the compute node that shares its rack position and keys it by that
     * node's hostname. An ILOM with no such node is kept under its own hostname. If two nodes
     * share a position, the same ILOM object ends up under both keys with the last node as parent.
     * cn_host only appears in the log.
     */
    private Map<String, ServerComponentImpl> findCNIlomsForT4(String BNP, String ilomSuffix, String cn_host,
                                                              List<ServerComponentImpl> CNs,
                                                              Map<String, String> all_cn_data,
                                                              List<MessageType> messages) {
        logger.info("findCNIlomsForT4 " + "BNP=" + BNP + ", ilomSuffix=" + ilomSuffix + ", cn_host=" + cn_host);
        Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();

        // Array of 4 ILOM nodes:
        Map<String, ServerComponentImpl> iloms = getT4Iloms(BNP, ilomSuffix, all_cn_data, messages);
        // Values come out in the LinkedHashMap's discovery order, which is the order of rack
        // positions for stages a) to c).
        Collection<ServerComponentImpl> scs = iloms.values();
        ServerComponentImpl[] scArr = scs.toArray(new ServerComponentImpl[] { });
        logger.info("findCNIlomsForT4 ILOMNodes scArr.length: " + scArr.length);
        for (int i = 0; i < scArr.length; i++) {
            ServerComponentImpl ilomsc = scArr[i];
            String ilomName = ilomsc.getHostname();
            logger.info("findCNIlomsForT4: processing:  " + ilomName);

            boolean matchedWithCn = false;
            for (int j = 0; j < CNs.size(); j++) {
                ServerComponentImpl sc = CNs.get(j);
                // Positions are compared with equals. CNs must not be null on this path, unlike
                // the M6/M7 paths, which handle a missing list.
                if (ilomsc.getPositionInRack().equals(sc.getPositionInRack())) {
                    ilomsc.setComponentType("ilom");
                    ilomsc.setParentHostname(sc.getHostname());
                    matchedWithCn = true;
                    retVal.put(ilomsc.getParentHostname(), ilomsc);
                }
            }

            if (!matchedWithCn) {
                // An unmatched ILOM keeps its own hostname as the key and its component type is
                // not changed.
                retVal.put(ilomsc.getHostname(), ilomsc);
            }
        }

        logger.info("findCNIlomsForT4: FINAL RETURN map size: " + retVal.size());
        return retVal;
    }

    /**
     * Same pairing as findCNIlomsForT4, over the T5-8 ILOMs that getT5Iloms returns at positions
     * 10 and 18; cn_host is again only logged.
     */
    private Map<String, ServerComponentImpl> findCNIlomsForT5(String BNP, String ilomSuffix, String cn_host,
                                                              List<ServerComponentImpl> CNs,
                                                              Map<String, String> all_cn_data,
                                                              List<MessageType> messages) {
        logger.info("findCNIlomsForT5 " + "BNP=" + BNP + ", ilomSuffix=" + ilomSuffix + ", cn_host=" + cn_host);
        Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
        Map<String, ServerComponentImpl> iloms = getT5Iloms(BNP, ilomSuffix, all_cn_data, messages);
        Collection<ServerComponentImpl> scs = iloms.values();
        ServerComponentImpl[] scArr = scs.toArray(new ServerComponentImpl[] { });
        logger.info("findCNIlomsForT5 ILOMNodes scArr.length: " + scArr.length);
        for (int i = 0; i < scArr.length; i++) {
            ServerComponentImpl ilomsc = scArr[i];
            String ilomName = ilomsc.getHostname();
            logger.info("findCNIlomsForT5: processing:  " + ilomName);

            boolean matchedWithCn = false;
            for (int j = 0; j < CNs.size(); j++) {
                ServerComponentImpl sc = CNs.get(j);
                if (ilomsc.getPositionInRack().equals(sc.getPositionInRack())) {
                    ilomsc.setComponentType("ilom");
                    ilomsc.setParentHostname(sc.getHostname());
                    matchedWithCn = true;
                    retVal.put(ilomsc.getParentHostname(), ilomsc);
                }
            }

            if (!matchedWithCn) {
                retVal.put(ilomsc.getHostname(), ilomsc);
            }
        }

        logger.info("findCNIlomsForT5: FINAL RETURN map size: " + retVal.size());
        return retVal;
    }


    /**
     * List of ILOM cards in the SuperCluster engineered system, searched by type.
     * @param rackSystemType - one of "T4-4, M6-32, M7-8" (etc), used for callouts to
     *   service local processor(s) by populating each resulting ServerComponent with
     *   its location metadata.
     * @param BNP  - Base Node Prefix
     * @param ilomSuffix  - Host's suffix, extracted from resolved hostname
     * @param all_cn_data - list of prior local command results from catalog.xml
     * @param messages - list of EXAMAN messages associated with this discovery.
     * @return - list of supercluster ilom cards
     */

    public Map<String, ServerComponentImpl> findCnIloms(String rackSystemType, String BNP, String ilomSuffix,
                                                        String cn_host, List<ServerComponentImpl> CNs,
                                                        Map<String, String> all_cn_data, List<MessageType> messages) {

        // Starts empty, so an unrecognised rackSystemType, including null, returns an empty map.
        Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
        logger.info("findCnIloms: rackSystemType: " + rackSystemType);
        // cn_host is shortened before dispatch so the M6/M7 paths compare it with compute
        // hostnames in the same short form; the cn_host field itself is not changed.
        cn_host = ExamanDiscoverUtil.getShortHostname(cn_host);
        logger.info("findCnIloms: rackSystemType: " + rackSystemType);
        cn_host = ExamanDiscoverUtil.getShortHostname(cn_host);
        // Matching is exact and case-sensitive. The "M7-4", "M7-8" and all three M8 strings share
        // the M7 path, and ilomSuffix is passed only to the T4-4 and T5-8 paths.
        if ("M6-32".equals(rackSystemType)) {
            retVal = findCNIlomsForM6(BNP, cn_host, CNs, all_cn_data, messages);
        } else if ("M7-4".equals(rackSystemType) || "M7-8".equals(rackSystemType) || "1 M8".equals(rackSystemType) ||
                   "2 M8".equals(rackSystemType) || "M8".equals(rackSystemType)) {
            retVal = findCNIlomsForM7(BNP, cn_host, CNs, all_cn_data, messages);
        } else if ("T4-4".equals(rackSystemType)) {
            retVal = findCNIlomsForT4(BNP, ilomSuffix, cn_host, CNs, all_cn_data, messages);
        } else if ("T5-8".equals(rackSystemType)) {
            retVal = findCNIlomsForT5(BNP, ilomSuffix, cn_host, CNs, all_cn_data, messages);
        }
        logger.info("findCnIloms: returning size:  " + retVal.size());
        return retVal;
    }

    /** Given a hostname, runs a small ssh get the ILOM IP address, so that
     * it can be resolved to a canonical name/ -- a useful way to get at ilom.
     * @param cn_host
     * @param cn_user
     * @param cn_passwd
     * @return canonical name of the ILOM, or "" if it can't be found
     */
    public String getCNsIpmiNode(String cn_host, String cn_user, String cn_passwd) {
        // Asks ipmitool on the given host for its LAN settings, keeps the line containing "IP
        // Address" followed by two spaces, and keeps that line's characters from the 27th onward.
        String ipmiCmd =
            "export PATH=$PATH:/usr/sbin;" + " ipmitool lan print | grep \"IP Address  \" | cut -c27-";
        String ilom_ip_address = "";
        String ilomHost = "";
        boolean success = false;
        // The parameters hide the fields of the same name; callers in this class pass the fields.
        // The run time limit is set before exec, and an errored run is logged as a timeout and
        // leaves success false.
        Ssh ssh = new Ssh(cn_host, cn_user, cn_passwd, ipmiCmd);
        int SSH_MAX_EXECUTE_RUNTIME = 5000;
        ssh.setSSH_MAX_EXECUTE_RUNTIME(SSH_MAX_EXECUTE_RUNTIME);
        try {
            ilom_ip_address = ssh.exec();
            if (ssh.isLastErrored()) {
                logger.warning("INFO: Timeout running ipmitool on host: " + cn_host + " returned: " +
                               ssh.getLastException());
            } else {
                // Only a non-errored, non-empty output counts, and it is trimmed before the
                // reverse lookup.
                if (StringUtils.notEmpty(ilom_ip_address)) {
                    success = true;
                    ilom_ip_address = ilom_ip_address.trim();
                }
            }
        } catch (Exception e) {
            logger.severe("Exception running pwd Exec() on host: " + cn_host + " returned: " + e);
        }
        if (success) {
            try {
                // Turns the address back into a name through the "canonicalName" value from
                // getHostDetails. Any failure leaves the result "", which makes the callers skip
                // their stage c).
                Map<String, String> map = HostCommands.getHostDetails(ilom_ip_address);
                ilomHost = map.get("canonicalName");
            } catch (IOException e) {
                logger.log(Level.WARNING, "getCNsIpmiNode, IOException e:  " + e);
            } catch (Exception e) {
                logger.log(Level.WARNING, "getCNsIpmiNode, Exception e:  " + e);
            }
        }
        return ilomHost;
    }

} // end class
