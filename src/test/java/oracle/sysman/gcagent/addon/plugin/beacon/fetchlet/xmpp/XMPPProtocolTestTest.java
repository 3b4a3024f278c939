/*
 * Runs the XMPP protocol test as the agent runs it, through FetchletManager's ProtocolTest
 * fetchlet, against the local prosody (.ci/services.d/prosody.sh: 127.0.0.1:5222, domain
 * localhost, accounts gcagent1 and gcagent2): plain login (jabber:iq:auth), roster and message
 * to the other account; a wrong password on the SASL PLAIN path of the TLS-mode stream; a missing
 * contact.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.xmpp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.JDBCFetchletTest;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs, once for the class, a default TLS context that trusts prosody's certificate, then
 * starts and stops FetchletManager around each test with a fresh state directory. request builds
 * the ProtocolTest parameters for one account messaging the other, varying the secure connection
 * mode and the password. The success test counts the beacon messages in prosody's offline store
 * before and after the run, and waits for the count to rise by one. The other tests expect a
 * failed row for a wrong password and a usage error for a missing contact.
 */
public class XMPPProtocolTestTest
{
    @TempDir
    File stateDir;

    /** The TLS-mode stream is upgraded, so the test trusts prosody's own certificate. */
    @BeforeAll
    static void trustProsody() throws Exception
    {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, so prosody's certificate is its only entry.
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(Path.of("/etc/prosody-gcagent/certs/localhost.crt"))) {
            trust.setCertificateEntry("prosody", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // setDefault replaces the JVM's default SSL context for all later code in this run, not
        // just for these tests.
        SSLContext.setDefault(context);
    }

    @BeforeEach
    void start()
    {
        FetchletManager.getInstance().start(stateDir.getPath());
    }

    @AfterEach
    void stop()
    {
        FetchletManager.getInstance().stop();
    }

    private Properties request(String mode, String password)
    {
        Properties request = new Properties();
        request.setProperty("protocol", "XMPP");
        request.setProperty("host", "127.0.0.1");
        request.setProperty("port", "5222");
        request.setProperty("timeout", "10");
        request.setProperty("secure_connection_mode", mode);
        request.setProperty("username", "gcagent1@localhost");
        request.setProperty("password", password);
        request.setProperty("contact_name", "gcagent2@localhost");
        request.setProperty("BeaconName", "beacon1");
        request.setProperty("TxnName", "xmpp1");
        return request;
    }

    /** How many beacon messages prosody holds for gcagent2 (offline store). */
    private static int storedMessages() throws Exception
    {
        Path store = Path.of("/var/lib/prosody-gcagent/localhost/offline/gcagent2.list");
        // The marker is split with limit -1 so trailing empty pieces are kept. A file containing
        // "EM Beacon(" twice splits into three pieces, which gives a count of 2; a missing file
        // counts as 0.
        return Files.exists(store) ? Files.readString(store).split("EM Beacon\\(", -1).length - 1 : 0;
    }

    @Test
    void logsInListsTheRosterAndSendsAMessage() throws Exception
    {
        // Counting before the run makes messages left by earlier runs irrelevant.
        int before = storedMessages();
        List<String> row = JDBCFetchletTest.run("ProtocolTest", request("PLAIN", "gcagent1-Secret1")).get(0);
        // The first three columns are transaction name, beacon name and status "1"; column 8 holds
        // the result message.
        assertEquals(List.of("xmpp1", "beacon1", "1"), row.subList(0, 3), row.toString());
        assertEquals("Test completed successfully.", row.get(8));
        // Polls up to 40 times at 50 ms, about two seconds in all, because the message can reach
        // the store after the fetchlet has returned.
        for (int i = 0; i < 40 && storedMessages() == before; i++)
            Thread.sleep(50);
        assertEquals(before + 1, storedMessages());
    }

    @Test
    void wrongPasswordIsAFailedRow() throws Exception
    {
        // The failed login is reported as a row with status "0" whose message contains the
        // server's not-authorized reason, not as an exception.
        List<String> row = JDBCFetchletTest.run("ProtocolTest", request("TLS", "wrong")).get(0);
        assertEquals("0", row.get(2));
        assertTrue(row.get(8).contains("not-authorized"), row.get(8));
    }

    @Test
    void missingContactIsAUsageErrorWithTheTestsRow()
    {
        Properties request = request("PLAIN", "gcagent1-Secret1");
        request.remove("contact_name");
        FetchletException e = assertThrows(FetchletException.class,
            () -> JDBCFetchletTest.run("ProtocolTest", request));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
        assertEquals("The contact name is missing.", e.getMessage());
        // Besides the message, the exception carries a collection result.
        assertNotNull(e.getCollectionResult());
    }
}
