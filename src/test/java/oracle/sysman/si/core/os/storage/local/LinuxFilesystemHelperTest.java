/*
 * Runs LinuxFilesystemHelper on the machine the tests run on: configuration and statistics of the
 * root mount, the trimming of statistics by the NumberOfFilesystems and Filesystems settings, and
 * an NFS vendor lookup given a server name that contains shell syntax.
 */
package oracle.sysman.si.core.os.storage.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemStatistics;
import oracle.sysman.emInternalSDK.si.target.metrics.FilesystemTargetComponentConfig;

import org.junit.jupiter.api.Test;

class LinuxFilesystemHelperTest
{
    @Test
    void reportsThisMachinesFilesystems() throws Exception
    {
        // Empty Properties leave every setting at the helper's default.
        LinuxFilesystemHelper helper = new LinuxFilesystemHelper(new Properties());
        FilesystemTargetComponentConfig root = helper.getFilesystemConfig().stream()
            .filter(fs -> fs.getIdentifier().equals("/")).findFirst().orElseThrow();
        assertEquals(Integer.valueOf(1), root.getLocal());
        assertTrue(root.getAccessMode().equals("rw") || root.getAccessMode().equals("ro"), root.getAccessMode());

        List<FilesystemStatistics> stats = helper.getFilesystemStatistics();
        FilesystemStatistics rootStats = stats.stream().filter(fs -> fs.getName().equals("/")).findFirst().orElseThrow();
        assertTrue(rootStats.getUsedSpace().longValue() > 0);
        // Available space is checked as used plus free, so here it is the mount's total size
        // rather than what is left.
        assertEquals(rootStats.getUsedSpace().longValue() + rootStats.getFreeSpace().longValue(), rootStats.getAvailableSpace().longValue());
    }

    @Test
    void topZeroKeepsOnlyDefaultAndNamedMounts() throws Exception
    {
        Properties env = new Properties();
        // A top count of 0 with a named mount that does not exist: the result must contain "/" and
        // nothing outside /dev/shm, / and /proc.
        env.setProperty("NumberOfFilesystems", "0");
        env.setProperty("Filesystems", "/no/such/mount");
        List<String> names = new LinuxFilesystemHelper(env).getFilesystemStatistics().stream()
            .map(FilesystemStatistics::getName).collect(Collectors.toList());
        assertTrue(names.contains("/"), names.toString());
        assertTrue(List.of("/dev/shm", "/", "/proc").containsAll(names), names.toString());
    }

    @Test
    void nfsServerNameThatIsNotAHostRunsNoCommand() throws Exception
    {
        // "x; touch /tmp/y" is not a host name, so the lookup returns null and the arp template,
        // whose %s would take the name, is never run.
        assertNull(FilesystemHelperUtils.getNFSVendor(new Properties(), "x; touch /tmp/y", "/sbin/arp -a | grep %s"));
    }
}
