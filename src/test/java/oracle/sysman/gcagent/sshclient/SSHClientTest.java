/*
 * Runs the SSH client against the local sshd that .ci/services.d/sshd.sh starts
 * (127.0.0.1:2222, users gcsshpw with a password and gcsshkey with a key).
 */
package oracle.sysman.gcagent.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SSH client operations against a local sshd: remote commands through SSHProcessBuilder with
 * password and key credentials, a cached session, a failed login, cleanup after a channel fails, a
 * put and get round trip, and the connection pool's per-user bound. The connect helper gives any
 * SSHConnection subtype its host, port and credential, and keyCredential supplies the key text.
 * initPool sizes the singleton pool, which the transfer and pool tests need before they use it.
 * The pool and the connection manager are shared singletons, so each test releases what it holds.
 */
public class SSHClientTest
{
    static final String HOST = "127.0.0.1";
    static final int PORT = 2222;
    static final String PW_USER = "gcsshpw";
    static final String PW_PASSWORD = "gcsshpw-Secret1";
    static final String KEY_USER = "gcsshkey";
    static final String KEY_FILE = "/var/lib/agent-test-sshd/id_rsa";

    /**
     * Generic so the caller gets back its own subtype, such as SSHProcessBuilder or
     * SSHFileTransferOperations, already configured and ready to start.
     */
    static <T extends SSHConnection> T connect(T conn, SSHConnection.SSHConnectionCredential cred)
    {
        conn.setConnectionParameters(new SSHConnectionParameters(HOST, PORT));
        conn.setSSHCredentials(cred);
        return conn;
    }

    static SSHKeysCredential keyCredential() throws Exception
    {
        // The credential takes the private key's text, read as UTF-8, not its path; an unreadable
        // key file fails the test with the read's exception.
        return new SSHKeysCredential(KEY_USER, new String(Files.readAllBytes(new File(KEY_FILE).toPath()), StandardCharsets.UTF_8));
    }

    static void initPool()
    {
        // The pool refuses a second initialize, so swallowing that exception lets tests run in any
        // order, and the size stays 2 from the first call.
        try {
            SSHConnectionPool.getInstance().initialize(2);
        } catch (SSHConnectionPool.SSHConnectionPoolReInitException e) {
            // already set by an earlier test in this JVM
        }
    }

    static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream, so it returns only after the remote side closes that stream.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void remoteCommandGivesOutputAndExitCode() throws Exception
    {
        // The expected outputs show these words reach a remote shell: $USER expands there, ">&2"
        // sends the second echo to stderr, and exit 3 becomes the exit code.
        SSHProcessBuilder pb = connect(new SSHProcessBuilder(
                Arrays.asList("echo", "hello-$USER;", "echo", "oops", ">&2;", "exit", "3"), null, false),
                new SSHPasswordCredential(PW_USER, PW_PASSWORD));
        SSHProcess proc = pb.start();
        try {
            assertEquals("hello-" + PW_USER + "\n", read(proc.getInputStream()));
            assertEquals("oops\n", read(proc.getErrorStream()));
            assertEquals(3, proc.waitFor());
        } finally {
            // destroy in finally releases the channel even when an assertion fails.
            proc.destroy();
        }
    }

    @Test
    public void cachedSessionRunsWithKeyCredential() throws Exception
    {
        SSHProcessBuilder pb = connect(new SSHProcessBuilder(Arrays.asList("cat"), null, false), keyCredential());
        for (int i = 0; i < 2; i++) {
            // Two runs through the same builder with start(true), which takes the cached session
            // path.
            SSHProcess proc = pb.start(true);
            try {
                proc.getOutputStream().write(("line" + i + "\n").getBytes());
                // Closing stdin ends cat, which closes its output so read returns and waitFor
                // gives 0.
                proc.getOutputStream().close();
                assertEquals("line" + i + "\n", read(proc.getInputStream()));
                assertEquals(0, proc.waitFor());
            } finally {
                proc.destroy();
            }
        }
        // Drops the builder's cached session from the connection manager so that it does not
        // outlive the test.
        SSHConnectionManager.getInstance().removeSessionHandler(pb);
    }

    @Test
    public void wrongPasswordIsAnAuthError() throws Exception
    {
        SSHProcessBuilder pb = connect(new SSHProcessBuilder(Arrays.asList("true"), null, false),
                new SSHPasswordCredential(PW_USER, "wrong-password"));
        // A wrong password surfaces from start as SSHAuthException rather than as a plain
        // SSHException.
        assertThrows(SSHAuthException.class, pb::start);
    }

    @Test
    public void channelFailureOnANewSessionDisconnectsIt() throws Exception
    {
        Session[] session = new Session[1];
        // The subclass records the session that applySSHParameters builds, through a one-element
        // array because the anonymous class cannot assign a local variable.
        SSHProcessBuilder pb = connect(new SSHProcessBuilder(Arrays.asList("true"), null, false) {
            @Override
            protected Session applySSHParameters(JSch jsch) throws SSHException, JSchException
            {
                return session[0] = super.applySSHParameters(jsch);
            }
        }, new SSHPasswordCredential(PW_USER, PW_PASSWORD));
        // an interrupted caller's channel open gives up at once: "channel is not opened."
        Thread.currentThread().interrupt();
        try {
            assertEquals("channel is not opened.", assertThrows(SSHException.class, pb::start).getMessage());
        } finally {
            // Clears the interrupt flag so that later code on this thread is not interrupted.
            Thread.interrupted();
        }
        // The session opened for this start must end up disconnected once its channel failed.
        assertFalse(session[0].isConnected());
    }

    @Test
    public void putAndGetGiveBackTheSameFile(@TempDir Path tmp) throws Exception
    {
        initPool();
        // Fills the bytes with i*31 cut to a byte, for example i=9 gives 279, stored as 23, so a
        // shifted or shortened copy fails the comparison.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        Path src = tmp.resolve("src.bin");
        Files.write(src, data);
        // The pid in the remote name keeps separate JVMs on the same host from sharing one file.
        String remote = "/tmp/sshclienttest-" + ProcessHandle.current().pid() + ".bin";
        SSHFileTransferOperations ops = connect(new SSHFileTransferOperations(), keyCredential());
        // Uploads with mode 0600; get then writes into the back directory under the remote file's
        // base name, which the assertion resolves.
        ops.put("put-1", src.toString(), remote, "0600");
        Path back = tmp.resolve("back");
        Files.createDirectories(back);
        ops.get("get-1", remote, back.toString());
        assertArrayEquals(data, Files.readAllBytes(back.resolve(new File(remote).getName())));
        // Removes the remote file with a separate command; rm -f exits 0 even when the file is
        // already gone.
        SSHProcessBuilder rm = connect(new SSHProcessBuilder(Arrays.asList("rm", "-f", remote), null, false), keyCredential());
        SSHProcess p = rm.start();
        assertEquals(0, p.waitFor());
        p.destroy();
    }

    @Test
    public void poolRefusesConnectionsPastTheUserBound(@TempDir Path tmp) throws Exception
    {
        initPool();
        SSHConnectionID id = new SSHConnectionParameters(HOST, PORT).getConnectionIDForUser(PW_USER);
        SSHConnectionPool pool = SSHConnectionPool.getInstance();
        List<String> held = new ArrayList<String>();
        try {
            SSHBoundedResourceException refused = null;
            // Reserves under distinct IDs until the pool refuses, at most 100 tries, so the bound
            // is found without knowing its value; held records only successful reservations.
            for (int i = 0; refused == null && i < 100; i++) {
                try {
                    pool.reserveConnection(id, "hold-" + i);
                    held.add("hold-" + i);
                } catch (SSHBoundedResourceException e) {
                    refused = e;
                }
            }
            assertNotNull(refused);
            // The refused reservation is not counted, so the count equals the number held.
            assertEquals(held.size(), pool.getCount(id));
            Path src = tmp.resolve("f.txt");
            Files.write(src, "x".getBytes());
            SSHFileTransferOperations ops = connect(new SSHFileTransferOperations(),
                    new SSHPasswordCredential(PW_USER, PW_PASSWORD));
            // With the bound reached, a put as the same user fails with the bound exception.
            assertThrows(SSHBoundedResourceException.class,
                    () -> ops.put("over-bound", src.toString(), "/tmp/never-written.txt", null));
            // Reusing an ID that is already held is a DuplicateIDException, a separate error from
            // the bound.
            assertThrows(DuplicateIDException.class, () -> pool.reserveConnection(id, held.get(0)));
        } finally {
            // Releasing in finally returns this user's count to 0 for later tests, even when an
            // assertion failed.
            for (String h : held) {
                pool.releaseConnection(id, h);
            }
        }
        assertEquals(0, pool.getCount(id));
    }
}
