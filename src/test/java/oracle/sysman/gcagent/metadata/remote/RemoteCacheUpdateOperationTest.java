/*
 * A plug-in push submitted to a remote cache runs through the updater and the first commit's
 * RemoteCacheUpdaterTask against the local sshd (127.0.0.1:2222, user gcsshkey, see
 * .ci/services.d/sshd.sh); a push for a host without a cache fails the operation.
 */
package oracle.sysman.gcagent.metadata.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.gcagent.sshclient.SSHConnectionPool;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheException;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;
import oracle.sysman.gcagent.util.remote.RemoteCacheUtils;
import oracle.sysman.gcagent.util.remote.RemotePluginRoot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RemoteCacheUpdateOperationTest
{
    @TempDir
    Path tmp;
    /**
     * Key-based SSH credential, used both by the cache under test and directly by the test to read
     * and clean the remote side.
     */
    TMSSHKeysAuthScheme scheme;
    /**
     * Remote cache root, unique per run through the pid and nanoTime, so runs sharing the server's
     * /tmp use different directories.
     */
    String remoteRoot;

    @BeforeEach
    public void setUp() throws Exception
    {
        Path emdRoot = tmp.resolve("agenthome");
        Path scripts = Files.createDirectories(emdRoot.resolve("sysman/admin/scripts"));
        // Copies the four helper scripts from the test class path into EMDROOT's
        // sysman/admin/scripts; a missing resource gives a null stream and Files.copy then throws,
        // failing setUp.
        for (String s : new String[] { "emd_remote_cache_listing.pl", "emd_remote_unzipper.pl",
                                       "emd_remote_fileremover.pl", "emd_remote_createsbin.sh" }) {
            try (InputStream in = getClass().getResourceAsStream("/sysman/admin/scripts/" + s)) {
                Files.copy(in, scripts.resolve(s));
            }
        }
        Files.createDirectories(emdRoot.resolve("bin"));
        // The host's unzip is copied with its attributes, so the copy in EMDROOT/bin keeps its
        // execute permission.
        Files.copy(Paths.get("/usr/bin/unzip"), emdRoot.resolve("bin/unzip"), StandardCopyOption.COPY_ATTRIBUTES);
        System.setProperty("EMDROOT", emdRoot.toString());
        System.setProperty("EMSTATE", Files.createDirectories(tmp.resolve("agentstate")).toString());
        // Runs after EMDROOT and EMSTATE are set; tearDown clears both properties and calls init
        // again.
        SystemProperties.init(false);
        try {
            // The pool can be initialised once per JVM; a later call throws the re-init exception,
            // which is swallowed, so every test after the first reuses the pool sized by the first
            // call.
            SSHConnectionPool.getInstance().initialize(2);
        } catch (SSHConnectionPool.SSHConnectionPoolReInitException e) {
            // already set in this JVM
        }
        TMSSHHostInfo host = new TMSSHHostInfo("127.0.0.1");
        host.setPort(2222);
        scheme = new TMSSHKeysAuthScheme("gcsshkey",
                new String(Files.readAllBytes(Paths.get("/var/lib/agent-test-sshd/id_rsa")), StandardCharsets.UTF_8), host);
        remoteRoot = "/tmp/remotecache-" + ProcessHandle.current().pid() + "-" + System.nanoTime();
        // Started for every test and stopped first in tearDown.
        RemoteCacheUpdateOperation.getInstance().startUpdater();
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        RemoteCacheUpdateOperation.getInstance().stopUpdater();
        RemoteCacheUtils.executeCommand(scheme, Arrays.asList("rm", "-rf", remoteRoot), null);
        RemoteCacheManager.getInstance().removeRemoteCache("127.0.0.1");
        System.clearProperty("EMDROOT");
        System.clearProperty("EMSTATE");
        SystemProperties.init(false);
    }

    @Test
    public void submittedPushIsRunByTheUpdaterTask() throws Exception
    {
        Files.createDirectories(tmp.resolve("plugin/scripts"));
        Files.write(tmp.resolve("plugin/scripts/a.pl"), "print 1;\n".getBytes());
        RemoteCache cache = RemoteCacheManager.getInstance().newRemoteCache("127.0.0.1", remoteRoot, "", scheme);
        RemotePluginRoot root = new RemotePluginRoot();
        root.setPluginRoot("plugin");
        // Adds the local plugin/scripts as a SCRIPTS directory under plugin root "plugin", which
        // places it at remoteRoot/plugin/scripts on the remote side.
        root.addDirectory(tmp.resolve("plugin").toString(), "scripts", "", RemotePluginRoot.PluginDirectory.PluginDirType.SCRIPTS, null);
        cache.addPluginRoot("oracle.test.plugin", "1.0", root);
        assertFalse(cache.isInitialized("oracle.test.plugin", "1.0"));
        assertTrue(cache.requiresContentPushedFromCache("oracle.test.plugin", "1.0"));

        // submit returns an operation at once; awaitOperation then blocks for up to two minutes
        // while the updater task runs.
        RemoteCacheOperation op = cache.submitPushPluginRequest("oracle.test.plugin", "1.0");
        op.awaitOperation(2, TimeUnit.MINUTES);

        assertEquals(remoteRoot + "/plugin/scripts", cache.getPluginScriptsDir("oracle.test.plugin", "1.0"));
        RemoteCacheUtils.SSHResult r = RemoteCacheUtils.executeCommand(scheme,
            Arrays.asList("cat", remoteRoot + "/plugin/scripts/a.pl"), null);
        // Reading the file back over SSH shows the push copied its bytes unchanged.
        assertEquals("print 1;\n", r.getOutput());
        assertTrue(cache.isInitialized("oracle.test.plugin", "1.0"));
        assertFalse(cache.requiresContentPushedFromCache("oracle.test.plugin", "1.0"));
        List<RemoteCacheUpdaterTaskStats.UpdaterTaskStatsEntry> stats = RemoteCacheUpdaterTaskStats.getInstance().getEntries();
        // The last stats entry belongs to the task just run: column 0 holds the host, column 4 is
        // set once the task ended, and column 6 stays null when it had no error.
        Object[] last = stats.get(stats.size() - 1).toRow();
        assertEquals("127.0.0.1", last[0]);
        assertNotNull(last[4], "task ended");
        assertNull(last[6], "no error");
    }

    @Test
    public void pushForAHostWithoutCacheFails() throws Exception
    {
        // No cache was created for "no-such-host", so the operation fails and awaitOperation
        // throws RemoteCacheException whose cause names the host.
        RemoteCacheOperation op = RemoteCacheUpdateOperation.getInstance().submit("no-such-host",
            new RemoteCacheOperation.RemoteCachePluginOperation("oracle.test.plugin", "1.0"));
        RemoteCacheException e = assertThrows(RemoteCacheException.class, () -> op.awaitOperation(1, TimeUnit.MINUTES));
        assertTrue(e.getCause().getMessage().contains("No remote cache for host no-such-host"), e.toString());
    }
}
