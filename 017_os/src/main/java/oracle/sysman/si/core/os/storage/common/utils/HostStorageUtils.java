/*
 * Helpers of the host storage collections: the vendor of an NFS server from the maker prefix of its
 * MAC address, the comma-separated filesystem names a user asks for, the N fullest filesystems, and
 * the asked-for filesystems not yet chosen.
 */
package oracle.sysman.si.core.os.storage.common.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemStatistics;

public final class HostStorageUtils
{
    /** Maker prefixes (first three bytes) of NFS server MAC addresses. */
    private static final Map<String, String> NFS_VENDORS = new HashMap<String, String>();
    static
    {
        NFS_VENDORS.put("00:A0:98", "NetApp");
        NFS_VENDORS.put("00:14:4F", "Oracle");
        NFS_VENDORS.put("00:10:E0", "Oracle");
        NFS_VENDORS.put("00:21:28", "Oracle");
        NFS_VENDORS.put("00:60:16", "EMC");
        NFS_VENDORS.put("00:1B:21", "Intel");
    }

    private HostStorageUtils()
    {
    }

    /** The vendor for the MAC address, written with ':' or '-' separators; null when unknown. */
    public static String getNfsVendorForMACAddress(String macAddress)
    {
        if (macAddress == null) {
            return null;
        }
        String[] bytes = macAddress.trim().toUpperCase().split("[:-]");
        if (bytes.length < 3) {
            return null;
        }
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            prefix.append(i > 0 ? ":" : "").append(bytes[i].length() == 1 ? "0" + bytes[i] : bytes[i]);
        }
        return NFS_VENDORS.get(prefix.toString());
    }

    /** The trimmed, non-empty names of a comma-separated list; null when there are none. */
    public static String[] parseFilesystemsUserInput(String userInput)
    {
        if (userInput == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String name : userInput.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    public static boolean isNumber(String text)
    {
        return text != null && text.trim().matches("\\d+");
    }

    /** The max filesystems with the most used space, fullest first. */
    public static List<FilesystemStatistics> topNFilesystems(List<FilesystemStatistics> filesystems, int max)
    {
        List<FilesystemStatistics> sorted = new ArrayList<FilesystemStatistics>(filesystems);
        sorted.sort(Comparator.comparingLong((FilesystemStatistics fs) -> fs.getUsedSpace() == null ? 0L : fs.getUsedSpace().longValue())
            .reversed());
        return new ArrayList<FilesystemStatistics>(sorted.subList(0, Math.min(Math.max(max, 0), sorted.size())));
    }

    /**
     * The filesystems of all whose mount point the user named and that are not already chosen, in
     * the order of all; empty when the user named none.
     */
    public static List<FilesystemStatistics> getFilteredFilesystems(String[] userFilesystems, List<FilesystemStatistics> chosen,
        List<FilesystemStatistics> all)
    {
        List<FilesystemStatistics> matched = new ArrayList<FilesystemStatistics>();
        if (userFilesystems == null) {
            return matched;
        }
        for (FilesystemStatistics fs : all) {
            for (String name : userFilesystems) {
                if (name.equals(fs.getName()) && !chosen.contains(fs) && !matched.contains(fs)) {
                    matched.add(fs);
                }
            }
        }
        return matched;
    }
}
