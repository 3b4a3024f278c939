/*
 * Static helpers shared by the platform filesystem classes. getFilesystemStatistics runs a df
 * command and passes its output to parseDFCommandOutput, which turns each entry into a
 * per-mount-point list of byte values. It then joins those values with optional per-filesystem IO
 * op counts and filters the result by the request properties "NumberOfFilesystems" and
 * "Filesystems" through HostStorageUtils. getNFSVendor is separate: it runs a platform arp command
 * for an NFS server and maps the MAC address it finds to a vendor name.
 */
package oracle.sysman.si.core.os.storage.local;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemStatistics;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.si.core.os.storage.common.utils.HostStorageUtils;
import oracle.sysman.si.core.os.storage.common.utils.StorageConversionUtils;
import oracle.sysman.si.core.os.storage.local.parsers.IOStats;
import oracle.sysman.si.core.utils.agent.pojo.executor.Exec;
import oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo.CommandResult;

public final class FilesystemHelperUtils
{
    /**
     * Mount points that always appear in the result, placed first and exempt from both the top-N
     * limit and the user name filter.
     */
    private static final List<String> DEFAULT_FILESYSTEMS = Arrays.asList(new String[] { "/dev/shm", "/", "/proc" });

    /**
     * The private constructor blocks instantiation, so every member is used statically.
     */
    private FilesystemHelperUtils()
    {

    }

    /**
     * Gets the NFS vendor. Use arp command to the vendor for the MAC address
     * returned by the arp command output.
     *
     * @param requestEnv the request env
     * @param serverId the IP address of the NFS mounted filesystem.
     * @param arpCmd the command can vary per platform; AIX vs Linux/Solaris.
     * @return the String vendor name corresponding to MAC address.
     * @throws FetchletException the fetchlet exception
     */
    public static String getNFSVendor(Properties requestEnv, String serverId, String arpCmd) throws FetchletException
    {
        // The server id is put into a shell command line, so only plain host/IP characters are accepted
        if (serverId == null || !serverId.matches("[A-Za-z0-9.:\\-]+")) {
            return null;
        }
        // arpCmd is a format string whose %s takes the validated serverId. For example, "/sbin/arp
        // -a | grep %s" becomes a grep for that one host.
        CommandResult result = Exec.execCommandResult(requestEnv, new String[] { String.format(arpCmd, serverId) }, 120L, false, false);
        if (result.getExitCode() == 0 && result.getStdout() != null) {
            String[] output = result.getStdout().trim().split("\\s+");
            return output.length >= 4 ? HostStorageUtils.getNfsVendorForMACAddress(output[3]) : null;
        }
        return null;
    }
    /**
     * @param output the command output
     * @return the map containing fs stat, parsed from df command output
     */
    public static Map<String, java.util.List<String>> parseDFCommandOutput(String output)
    {
        // Keyed by mount point. Each value list holds, in order, the filesystem name, total bytes,
        // used bytes, free bytes and usage text. getFilesystemStatistics reads indexes 0, 2 and 3.
        Map<String, List<String>> fileSystemToSpaceStatsMap = new HashMap<String, List<String>>();

        String[] lines = output.split("\n");

        // matches() needs the whole line to fit. For "/dev/sda1 41152832 9853420 29186076 26% /",
        // group 1 is "/dev/sda1", groups 3 to 5 are the three size columns, group 6 is "26%" and
        // group 7 is the mount point "/". A header such as "1K-blocks" fails the pattern because
        // it has a lowercase letter and a hyphen.
        Pattern pattern = Pattern.compile("(\\S+)(\\s+)([0-9A-Z.]+\\s+)([0-9A-Z.]+\\s+)([0-9A-Z.]+\\s+)([0-9A-Z.%]+\\s+)(\\S+)");

        String prevLine = null;
        // A line that does not match on its own is kept and joined with the
        // next line, as df may wrap an entry over two lines

        for (String line : lines) {
            Matcher m = prevLine == null ? pattern.matcher(line) : pattern.matcher(prevLine.concat(line));
            // When a line is pending, the joined text is tried first. If that fails, the current
            // line is tried alone, and if it fails too it replaces the pending line, so the older
            // text is dropped. The join adds no separator, so it matches only when the
            // continuation line starts with whitespace.
            boolean matched = prevLine != null && m.matches() ? true : m.reset(line).matches();
            if (matched) {

                String mountPoint = m.group(7).trim();
                // If a mount point appears twice, five more values are added to the same list, and
                // readers of indexes 0 to 3 still see the first entry.
                if (!fileSystemToSpaceStatsMap.containsKey(mountPoint)) {
                    fileSystemToSpaceStatsMap.put(mountPoint, new ArrayList<String>());
                }
                List<String> fsValues = fileSystemToSpaceStatsMap.get(mountPoint);
                fsValues.add(m.group(1).trim()); // File system name
                String valueInKBStr = m.group(3).trim(); //Total space in KB
                // The KB figure is parsed as a double, converted to bytes by
                // StorageConversionUtils, truncated to a long and stored as decimal text.
                String sizeInBytes = valueInKBStr != null && !valueInKBStr.isEmpty() ? new Long(new Double(
                    StorageConversionUtils.convertKBToBytes(Double.parseDouble(valueInKBStr))).longValue()).toString() : null;
                fsValues.add(sizeInBytes); //Total space in bytes
                String usedSpaceStr = m.group(4).trim();
                String usedSpaceInBytes = usedSpaceStr != null && !usedSpaceStr.isEmpty() ? new Long(new Double(
                    StorageConversionUtils.convertKBToBytes(Double.parseDouble(usedSpaceStr))).longValue()).toString() : null;
                fsValues.add(usedSpaceInBytes); //Total used space in bytes
                String freeSpaceStr = m.group(5).trim();
                String freeSpaceInBytes = freeSpaceStr != null && !freeSpaceStr.isEmpty() ? new Long(new Double(
                    StorageConversionUtils.convertKBToBytes(Double.parseDouble(freeSpaceStr))).longValue()).toString() : null;
                fsValues.add(freeSpaceInBytes); //Total free space in bytes
                fsValues.add(m.group(6).trim()); //usage %
                prevLine = null;
            } else {
                prevLine = line;
            }
        }

        return fileSystemToSpaceStatsMap;
    }

    /**
     * Gets the filesystem statistics.
     *
     * @param requestEnv the request env
     * @param dfCmd the df command to run
     * @param fsStatMap the IO statistics by filesystem name
     * @return the filesystem statistics
     * @throws FetchletException the fetchlet exception
     */
    public static List<FilesystemStatistics> getFilesystemStatistics(Properties requestEnv, String dfCmd, Map<String, IOStats> fsStatMap)
        throws FetchletException
    {

        List<FilesystemStatistics> allFileSystemStatList = new ArrayList<FilesystemStatistics>();
        String userIpFilesystems = requestEnv.getProperty("Filesystems");
        String userFilesystemsArr[] = HostStorageUtils.parseFilesystemsUserInput(userIpFilesystems);
        // Only stdout is used; the exit code of the df command is not checked here.
        String output = Exec.execCommandResult(requestEnv, new String[] { dfCmd }, 120L, false, false).getStdout();
        Map<String, java.util.List<String>> mapFileSystemStat = FilesystemHelperUtils.parseDFCommandOutput(output);
        List<FilesystemStatistics> defaultFileSystemStatList = new ArrayList<FilesystemStatistics>();

        for (Map.Entry<String, List<String>> entry : mapFileSystemStat.entrySet()) {
            String mountedFileSystem = entry.getKey();
            List<String> fileSystemStat = entry.getValue();
            // The filesystem name is the key into fsStatMap. For NFS on Linux that is the
            // server:/export text that nfsiostat prints before "mounted on", so the two sources
            // line up.
            String fsName = fileSystemStat.get(0);
            IOStats fsIOStat = fsStatMap.get(fsName);
            // readIO and writeIO are always null; only the op counts are copied from IOStats.
            Long readIO = null;
            Long readOps = null;
            Long writeIO = null;
            Long writeOps = null;
            if (fsIOStat != null) {
                readOps = fsIOStat.getReadOps();
                writeOps = fsIOStat.getWriteOps();
            }

            Number freeSpace = Long.parseLong(fileSystemStat.get(3));
            Number usedSpace = Long.parseLong(fileSystemStat.get(2));
            Number availableSpace = 0;
            if (usedSpace != null && freeSpace != null) {
                // The sum of used and free bytes is reported as available space, not the df total
                // column. For example, used 1024 and free 3072 give 4096.
                availableSpace = usedSpace.longValue() + freeSpace.longValue();
            }
            FilesystemStatistics fileSystemStatistics = new FilesystemStatistics(mountedFileSystem, freeSpace, usedSpace, availableSpace,
                null, readOps, writeOps, readIO, writeIO);
            // Default mounts are set aside so they do not count toward the top-N limit.
            if (mountedFileSystem != null && DEFAULT_FILESYSTEMS.contains(mountedFileSystem)) {
                defaultFileSystemStatList.add(fileSystemStatistics);
            } else {
                allFileSystemStatList.add(fileSystemStatistics);
            }
        }

        List<FilesystemStatistics> filteredFileSystemStatList = new ArrayList<FilesystemStatistics>();

        // The default mounts lead the list in every branch below.
        filteredFileSystemStatList.addAll(defaultFileSystemStatList);
        String numberOfFs = requestEnv.getProperty("NumberOfFilesystems");
        if (numberOfFs != null && HostStorageUtils.isNumber(numberOfFs)) {
            int maxFilesystems = Integer.parseInt(numberOfFs);
            // When NumberOfFilesystems is numeric, the top N non-default mounts are added first.
            // Then the user-named mounts are matched against all non-default mounts, with the list
            // built so far passed in as well.
            filteredFileSystemStatList.addAll(HostStorageUtils.topNFilesystems(allFileSystemStatList, maxFilesystems));
            List<FilesystemStatistics> matchedFilesystems = HostStorageUtils.getFilteredFilesystems(userFilesystemsArr,
                filteredFileSystemStatList, allFileSystemStatList);
            filteredFileSystemStatList.addAll(matchedFilesystems);
        } else {
            // Check if we need to filter only specified filesystems
            if (userFilesystemsArr != null) {
                List<FilesystemStatistics> matchedFilesystems = HostStorageUtils.getFilteredFilesystems(userFilesystemsArr,
                    filteredFileSystemStatList, allFileSystemStatList);
                filteredFileSystemStatList.addAll(matchedFilesystems);
            } else {
                // Otherwise take them all
                filteredFileSystemStatList.addAll(allFileSystemStatList);
            }
        }

        return filteredFileSystemStatList;
    }
}
