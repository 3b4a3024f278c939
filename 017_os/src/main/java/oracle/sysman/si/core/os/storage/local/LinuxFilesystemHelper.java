/*
 * Collects Linux filesystem configuration and statistics for one request environment.
 * getFilesystemConfig reads /etc/mtab into a map keyed by mount point and pulls NFS server
 * addresses from "addr=" mount options. It looks up each NFS server's vendor through arp and emits
 * one FilesystemTargetComponentConfig per mount. getFilesystemStatistics first gathers per-export
 * NFS op rates with nfsiostat when that binary exists, then hands df parsing and filtering to
 * FilesystemHelperUtils. Every command runs through Exec with the stored requestEnv.
 */
package oracle.sysman.si.core.os.storage.local;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemStatistics;
import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemTargetComponentConfig;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.si.core.os.storage.common.utils.StorageConversionUtils;
import oracle.sysman.si.core.os.storage.local.parsers.IOStats;
import oracle.sysman.si.core.utils.agent.pojo.executor.Exec;
import oracle.sysman.si.core.utils.agent.pojo.osutils.UnixOperatingSystemUtils;
import oracle.sysman.si.core.utils.agent.pojo.parsers.MultiLineTokenizer;

/**
 * The Class LinuxFilesystemHelper.
 *
 */
public class LinuxFilesystemHelper
{

    /** Global logger instance. */
    private static Logger logger = LoggerFactory.getLogger(LinuxFilesystemHelper.class);

    private static final String LIST_FS_CONFG_CMD = "cat /etc/mtab";

    /**
     * The -a flag includes entries that df hides by default. Each entry still has to match the
     * pattern in FilesystemHelperUtils.parseDFCommandOutput to be kept.
     */
    private static final String LIST_FS_DF_CMD = "df -a";

    /**
     * getNFSVendor fills %s with the NFS server address. grep keeps the arp line for that host,
     * whose fourth whitespace token is read as the MAC address.
     */
    private static final String ARP_CMD = "/sbin/arp -a | grep %s";

    public static final String NFSIOSTAT_CMD = "/usr/sbin/nfsiostat";

    /**
     * This environment is passed to every command run and to FilesystemHelperUtils.
     */
    private Properties requestEnv;

    /**
     * Instantiates a new Linux filesystem helper.
     *
     * @param requestEnv the request env
     */
    public LinuxFilesystemHelper(Properties requestEnv)
    {
        this.requestEnv = requestEnv;
    }

    /**
     * This gets the filesystems from parsing the cat /etc/mtab cmd content.
     *
     * @return the filesystem config
     * @throws FetchletException the fetchlet exception
     */
    public List<FilesystemTargetComponentConfig> getFilesystemConfig() throws FetchletException
    {
        List<FilesystemTargetComponentConfig> filesystems = new ArrayList<FilesystemTargetComponentConfig>();
        String output = Exec.exec(requestEnv, LIST_FS_CONFG_CMD);
        // Get mount table info as a map
        Map<String, List<String>> mountedFilesystems = parseMountTabInfo(output);
        // Get NFS mount table server info as a map
        Map<String, String> nfsFilesystems = getNFSFilesystemServerIP(mountedFilesystems);

        for (Map.Entry<String, List<String>> entry : mountedFilesystems.entrySet()) {
            String identifier = entry.getKey();
            List<String> fileSystems = entry.getValue();
            // Indexes follow the layout built by parseMountTabInfo: 0 is the device, 2 is the type
            // and 3 is the options string.
            String type = fileSystems.get(2);
            if (type.equals("autofs")) {
                continue;
            }
            // isLocal is 0 for nfs and cifs and 1 for any other type; it is passed to the
            // constructor below.
            Number isLocal = isLocalFilesystem(type);
            String serverId = null;
            String nfsVendor = null;
            if ("nfs".equalsIgnoreCase(type)) {
                // An NFS mount whose options had no usable "addr=" value is dropped from the
                // configuration entirely, not reported without a server.
                if (!nfsFilesystems.containsKey(identifier)) {
                    continue;
                }
                serverId = nfsFilesystems.get(identifier);
                nfsVendor = FilesystemHelperUtils.getNFSVendor(requestEnv, serverId, ARP_CMD);
            }

            String readOnlyProp = fileSystems.get(3);
            if (readOnlyProp != null) {
                // An options string is reduced to "ro" or "rw" only when it starts with that text.
                // For example, "rw,relatime" becomes "rw", while "nosuid,ro" is kept whole.
                if (readOnlyProp.toLowerCase().trim().startsWith("ro")) {
                    readOnlyProp = "ro";
                } else if (readOnlyProp.toLowerCase().trim().startsWith("rw")) {
                    readOnlyProp = "rw";
                }
            }
            // The mount point is the identifier and the device is the managed object name.
            FilesystemTargetComponentConfig filesystem = new FilesystemTargetComponentConfig(identifier, fileSystems.get(0), // managed
                                                                                                                             // object
                                                                                                                             // name
                type, null, null, 1, isLocal, null, null, readOnlyProp, nfsVendor, serverId);
            filesystems.add(filesystem);
        }

        return filesystems;
    }

    /**
     * Gets the nFS filesystem server ip.
     *
     * @param mountedFilesystems the map containing the parsed info of mount
     *        table
     * @return the nFS filesystem server ip
    * @throws FetchletException the fetchlet exception
    */
    private Map<String, String> getNFSFilesystemServerIP(Map<String, List<String>> mountedFilesystems) throws FetchletException
    {
        Map<String, String> nfsFilesystems = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : mountedFilesystems.entrySet()) {
            String identifier = entry.getKey();
            if (entry.getValue().get(2).equals("nfs")) {
                String mountedOption = entry.getValue().get(3);
                int index = mountedOption.indexOf("addr=");
                if (index != -1) {
                    int commaIndex = mountedOption.indexOf(",", index);
                    String mountOptionValue = commaIndex != -1 ? mountedOption.substring(index + 5, commaIndex) : mountedOption.substring(index + 5);
                    // An empty value, as in "addr=,", is skipped, so that mount is later left out
                    // of the configuration.
                    if (!mountOptionValue.isEmpty()) {
                        nfsFilesystems.put(identifier, mountOptionValue);
                    }
                }
            }
        }
        return nfsFilesystems;
    }

    /**
     * This gets the filesystems from running the df command and extracting the
     * file system and stats.
     *
     * @return list of {@link FilesystemStatistics}
     * @throws FetchletException the fetchlet exception
    */
    public List<FilesystemStatistics> getFilesystemStatistics() throws FetchletException
    {
        // Without nfsiostat the map stays empty, and every df entry then gets null op counts.
        Map<String, IOStats> fsStatMap = new HashMap<String, IOStats>();
        // Check if nfsiostat command is available in the host target
        if (UnixOperatingSystemUtils.fileExists(requestEnv, NFSIOSTAT_CMD)) {
            logger.debug(NFSIOSTAT_CMD + "in the nfs-utils package is available in host target.");
            fsStatMap = fetchIOStatsForNFSFilesystems(requestEnv);
        }
        return FilesystemHelperUtils.getFilesystemStatistics(requestEnv, LIST_FS_DF_CMD, fsStatMap);
    }

    /**
     * @param requestEnv the request env
     * @return the map of filesystem vs IOStat
     * @throws FetchletException the fetchlet exception
     */
    private Map<String, IOStats> fetchIOStatsForNFSFilesystems(Properties requestEnv) throws FetchletException
    {

        Map<String, IOStats> fsStatMap = new HashMap<String, IOStats>();

        try {
            String output = Exec.exec(requestEnv, NFSIOSTAT_CMD);
            MultiLineTokenizer tokenizer = new MultiLineTokenizer(output, "\\s+");
            IOStats ioStat = null;
            while (tokenizer.hasNext()) {
                MultiLineTokenizer.TokenizedLine line = tokenizer.next();

                // Tokenizer fields are 1-based. A line like "server:/export mounted on /mnt:"
                // opens a new IOStats keyed by the server:/export text, and the read and write
                // lines that follow are attributed to it.
                if (line.getNumberOfFields() >= 4 && "mounted".equals(line.getField(2)) && "on".equals(line.getField(3))) {
                    String fs = line.getField(1);
                    ioStat = new IOStats(fs);
                    fsStatMap.put(fs, ioStat);
                } else if (ioStat != null && line.getNumberOfFields() >= 3) {
                    if ("read:".equals(line.getField(1)) && "ops/s".equals(line.getField(2)) && "kB/s".equals(line.getField(3))
                        && tokenizer.hasNext()) {
                        MultiLineTokenizer.TokenizedLine read = tokenizer.next();
                        ioStat.setReadOps(StorageConversionUtils.readableSizeToBytes(read.getField(1)));
                        // Field 1 is the ops/s figure. Field 2 is the kB/s figure, and appending
                        // 'K' lets readableSizeToBytes treat it as kilobytes, as in "12.5"
                        // becoming "12.5K".
                        ioStat.setReadIO(StorageConversionUtils.readableSizeToBytes(read.getField(2) + 'K'));
                    } else if ("write:".equals(line.getField(1)) && "ops/s".equals(line.getField(2)) && "kB/s".equals(line.getField(3))
                        && tokenizer.hasNext()) {
                        MultiLineTokenizer.TokenizedLine write = tokenizer.next();
                        ioStat.setWriteOps(StorageConversionUtils.readableSizeToBytes(write.getField(1)));
                        ioStat.setWriteIO(StorageConversionUtils.readableSizeToBytes(write.getField(2) + 'K'));
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("Host NFS IO stats collection using " + NFSIOSTAT_CMD + "command failed.", ex);
        }
        return fsStatMap;
    }

    /**
     * This parses the line information and returns as Map of attributes.
     *
     * @param cmdOP the cmd op
     * @return the map containing the attributes and its order of appearance.
     * @throws FetchletException the fetchlet exception
    */
    private Map<String, List<String>> parseMountTabInfo(String cmdOP) throws FetchletException
    {
        Map<String, List<String>> mapFSToMtabCmd = new HashMap<String, List<String>>();

        MultiLineTokenizer tokenizer = new MultiLineTokenizer(cmdOP, "\\s+");
        while (tokenizer.hasNext()) {
            MultiLineTokenizer.TokenizedLine lines = tokenizer.next();
            // Creates a map containing the following information as list of
            // entities:
            // [
            // 0 FileSystem
            // 1 MountPoint
            // 2 type(nfs/cifs etc)
            // 3 options(attributes including read-only or rw)
            // 4 dump frequency
            // 5 pass number
            // ]
            // Retrieving the MountPoint info
            String identifier = lines.getField(2);
            List<String> fsValues = new ArrayList<String>();
            for (int j = 1; j <= lines.getNumberOfFields(); j++) {
                fsValues.add(lines.getField(j));
            }
            // For "/dev/sda1 / ext4 rw,relatime 0 0" the key is "/" and the list is [/dev/sda1, /,
            // ext4, rw,relatime, 0, 0]. A later line with the same mount point replaces the
            // earlier one.
            mapFSToMtabCmd.put(identifier, fsValues);
        }
        return mapFSToMtabCmd;
    }

    /**
     * This checks if file system is local or not. Anything other than nfs or
     * cifs would be considered as local.
     *
     * @param type the type
     * @return the number
     */
    private Number isLocalFilesystem(String type)
    {
        // The comparison ignores case, and a null type counts as local.
        if (type != null && (type.equalsIgnoreCase("nfs") || type.equalsIgnoreCase("cifs"))) {
            return 0;
        }
        return 1;
    }
}
