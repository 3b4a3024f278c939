/*
 * Pushes a plug-in's content into a remote cache folder on the local sshd (127.0.0.1:2222,
 * user gcsshkey, see .ci/services.d/sshd.sh), updates it and removes from it; application
 * metadata of which no push is recorded yet is all to push.
 */
package oracle.sysman.gcagent.util.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.gcagent.app.RemoteCacheApplicationAreaBuilder;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.sshclient.SSHConnectionPool;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RemoteCacheUpdaterTest
{
    /**
     * setUp copies each script from the classpath resource of the same name; a missing resource
     * gives a null stream and Files.copy then throws, so each must be on the test classpath.
     */
    static final String[] SCRIPTS = { "emd_remote_cache_listing.pl", "emd_remote_unzipper.pl",
            "emd_remote_fileremover.pl", "emd_remote_createsbin.sh" };

    @TempDir
    Path tmp;
    TMSSHKeysAuthScheme scheme;
    /**
     * Built per test from the process id and nanoTime, so runs against the same sshd get separate
     * remote folders; tearDown deletes it.
     */
    String remoteRoot;

    @BeforeEach
    public void setUp() throws Exception
    {
        // A throwaway agent home and state directory under tmp; EMDROOT and EMSTATE are set before
        // SystemProperties.init(false), and tearDown clears them and calls it again.
        Path emdRoot = tmp.resolve("agenthome");
        Path scripts = Files.createDirectories(emdRoot.resolve("sysman/admin/scripts"));
        for (String s : SCRIPTS) {
            try (InputStream in = getClass().getResourceAsStream("/sysman/admin/scripts/" + s)) {
                Files.copy(in, scripts.resolve(s));
            }
        }
        Files.createDirectories(emdRoot.resolve("bin"));
        // COPY_ATTRIBUTES keeps unzip's executable permission on the copy under bin.
        Files.copy(Paths.get("/usr/bin/unzip"), emdRoot.resolve("bin/unzip"), StandardCopyOption.COPY_ATTRIBUTES);
        System.setProperty("EMDROOT", emdRoot.toString());
        System.setProperty("EMSTATE", Files.createDirectories(tmp.resolve("agentstate")).toString());
        SystemProperties.init(false);
        // The pool is JVM-wide and takes one initialize; a later test's call throws the re-init
        // exception, which is ignored.
        try {
            SSHConnectionPool.getInstance().initialize(2);
        } catch (SSHConnectionPool.SSHConnectionPoolReInitException e) {
            // already set by an earlier test in this JVM
        }
        TMSSHHostInfo host = new TMSSHHostInfo("127.0.0.1");
        host.setPort(2222);
        scheme = new TMSSHKeysAuthScheme("gcsshkey",
                new String(Files.readAllBytes(Paths.get("/var/lib/agent-test-sshd/id_rsa")), StandardCharsets.UTF_8), host);
        remoteRoot = "/tmp/remotecache-" + ProcessHandle.current().pid() + "-" + System.nanoTime();
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        RemoteCacheUtils.executeCommand(scheme, Arrays.asList("rm", "-rf", remoteRoot), null);
        RemoteCacheManager.getInstance().removeRemoteCache("127.0.0.1");
        System.clearProperty("EMDROOT");
        System.clearProperty("EMSTATE");
        SystemProperties.init(false);
    }

    /**
     * Runs cmd through /bin/sh -c wrapped in single quotes, so cmd must not contain one, and
     * returns "exitCode:output", e.g. "0:bee" for a cat of the three-byte b.txt.
     */
    String remote(String cmd) throws Exception
    {
        RemoteCacheUtils.SSHResult r = RemoteCacheUtils.executeCommand(scheme, Arrays.asList("/bin/sh", "-c", "'" + cmd + "'"), null);
        return r.getExitCode() + ":" + r.getOutput();
    }

    @Test
    public void pushFillsTheFolderAndUpdateSendsOnlyWhatChanged() throws Exception
    {
        Path scripts = Files.createDirectories(tmp.resolve("plugin/scripts/sub"));
        Files.write(tmp.resolve("plugin/scripts/a.pl"), "print 1;\n".getBytes());
        Files.write(tmp.resolve("plugin/scripts/sub/b.txt"), "bee".getBytes());
        Path run = Files.write(tmp.resolve("plugin/scripts/run.sh"), "echo run\n".getBytes());
        // The executable bit lets the remote run of run.sh below check that the pushed file can
        // still be executed.
        run.toFile().setExecutable(true);

        RemoteCache cache = RemoteCacheManager.getInstance().newRemoteCache("127.0.0.1", remoteRoot, "", scheme);
        RemotePluginRoot root = new RemotePluginRoot();
        root.setPluginRoot("plugin");
        // Maps the local plugin/scripts directory into the plugin root "plugin", which lands at
        // remoteRoot/plugin; listing keys are then relative to remoteRoot, such as
        // plugin/scripts/sub/b.txt.
        root.addDirectory(tmp.resolve("plugin").toString(), "scripts", "");
        cache.addPluginRoot("oracle.test.plugin", "1.0", root);
        assertEquals(remoteRoot + "/plugin", cache.getPluginRoot("oracle.test.plugin", "1.0"));
        RemoteCacheOperation.RemoteCachePluginOperation op = new RemoteCacheOperation.RemoteCachePluginOperation("oracle.test.plugin", "1.0");

        RemoteCacheUpdater updater = new RemoteCacheUpdater(cache);
        List<RemoteCacheSourceListing> sources = RemoteCacheManager.getInstance().buildSourceContent(cache, op, true);
        RemoteCacheListing listing = updater.pushContent(scheme, null, sources);
        // A null listing fails the test with the zip diagnostics as its message.
        assertNotNull(listing, updater.getZipDiagnostics());
        Map<String, FileStats> remoteFiles = listing.get();
        // 3 is the byte length of "bee".
        assertEquals(3, remoteFiles.get("plugin/scripts/sub/b.txt").getSize());
        assertEquals("0:bee", remote("cat " + remoteRoot + "/plugin/scripts/sub/b.txt"));
        assertEquals("0:run\n", remote(remoteRoot + "/plugin/scripts/run.sh"));
        // The cache's recorded state for the plugin must hold exactly the paths of the source
        // listing that was just pushed.
        assertEquals(sources.get(0).get().keySet(), cache.getPluginCacheState("oracle.test.plugin", "1.0").keySet());
        assertEquals("0:plugin\n", remote("ls " + remoteRoot), "no zip or unzip left behind");

        // Second round: b.txt grows from 3 to 9 bytes and c.txt is new, while a.pl and run.sh are
        // untouched, so the diagnostics of a fresh updater must name only the first two as added.
        Files.write(tmp.resolve("plugin/scripts/sub/b.txt"), "bumblebee".getBytes());
        Files.write(tmp.resolve("plugin/scripts/c.txt"), "sea".getBytes());
        updater = new RemoteCacheUpdater(cache);
        sources = RemoteCacheManager.getInstance().buildSourceContent(cache, op, true);
        assertNotNull(updater.pushContent(scheme, null, sources));
        String diag = updater.getZipDiagnostics();
        assertTrue(diag.contains("Adding file:plugin/scripts/sub/b.txt"), diag);
        assertTrue(diag.contains("Adding file:plugin/scripts/c.txt"), diag);
        assertFalse(diag.contains("Adding file:plugin/scripts/a.pl"), diag);
        assertFalse(diag.contains("Adding file:plugin/scripts/run.sh"), diag);
        assertEquals("0:bumblebee", remote("cat " + remoteRoot + "/plugin/scripts/sub/b.txt"));

        Files.delete(tmp.resolve("plugin/scripts/c.txt"));
        sources = RemoteCacheManager.getInstance().buildSourceContent(cache, op, true);
        // With c.txt deleted locally, the removal directives computed against the new source
        // listing are expected to name just c.txt.
        RemoteCacheSourceListing removal = updater.computeRemovalDirectives(scheme, sources, null);
        // The replace strips a bare plugin entry ahead of the file, e.g. "[plugin,
        // plugin/scripts/c.txt]" becomes "[plugin/scripts/c.txt]"; a key set holding only the file
        // is left as it is.
        assertEquals("[plugin/scripts/c.txt]", removal.get().keySet().toString().replace("plugin, ", ""));
        updater.removeContent(scheme, Arrays.asList(removal));
        // ls prints names sorted, so the expected text lists the three remaining entries with
        // c.txt gone.
        assertEquals("0:a.pl\nrun.sh\nsub\n", remote("ls " + remoteRoot + "/plugin/scripts"));
    }

    @Test
    public void applicationMetadataNotPushedYetIsAllToPush() throws Exception
    {
        // The application area sits under EMSTATE, and the push directive keys below are paths
        // relative to EMSTATE, e.g. sysman/emd/state/applications/DISCOVERY/app.xml.
        Path area = Files.createDirectories(Paths.get(System.getProperty("EMSTATE"), "sysman/emd/state/applications/DISCOVERY"));
        Files.write(area.resolve("app.xml"), "<app/>".getBytes());
        RemoteCacheManager manager = RemoteCacheManager.getInstance();
        // Registers an application area builder on the JVM-wide manager for this test only; the
        // finally block sets it back to null.
        manager.init(manager.getStateMgr(), new RemoteCacheApplicationAreaBuilder());
        try {
            RemoteCache cache = manager.newRemoteCache("127.0.0.1", remoteRoot, "", scheme);
            assertTrue(cache.requiresAppMetadataContentPushedFromCache());
            RemoteCacheUpdater.RemoteCacheUpdateDirectives directives = new RemoteCacheUpdater(cache).computeApplicationPushDirectivesFromCache();
            assertTrue(directives.getPushDirectives().containsKey("sysman/emd/state/applications/DISCOVERY/app.xml"), directives.getPushDirectives().toString());
        } finally {
            manager.init(manager.getStateMgr(), null);
        }
    }

    @Test
    public void listingOfAMissingFolderIsEmptyAndAnotherOwnerIsRefused() throws Exception
    {
        RemoteCacheListing missing = new RemoteCacheListing("127.0.0.1", remoteRoot, "", "gcsshkey", null);
        // Fetching a folder that does not exist gives an empty map, not an exception.
        missing.fetch(scheme, "");
        assertTrue(missing.get().isEmpty());

        RemoteCacheListing notMine = new RemoteCacheListing("127.0.0.1", "/etc/ssh", "", "gcsshkey", null);
        // With _remoteHostRequireAdminCreds on, fetch is expected to refuse /etc/ssh, a folder
        // gcsshkey does not own; the property goes back to empty in finally so other tests do not
        // inherit it.
        ConfigManager.getInstance().setProperty("_remoteHostRequireAdminCreds", "true", false, false);
        try {
            assertThrows(RemoteCacheListing.RemoteUserValidationException.class, () -> notMine.fetch(scheme, ""));
        } finally {
            ConfigManager.getInstance().setProperty("_remoteHostRequireAdminCreds", "", false, false);
        }
    }
}
