/*
 * Sends traps with the snmptrap tool (from .ci/services.d/snmpd.sh) to the SNMP trap receivelet,
 * which the agent's receivelet manager starts on a loopback port for a target's metric: a v2c
 * trap becomes a metric row, a v3 (authPriv) trap an event, a v1 cold start trap without bindings
 * is matched.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.addon.receivelet.RecordingCallbacks;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletInteractionMgr;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test creates the SNMPRecvlt receivelet, adds one metric for the target with a descriptor,
 * starts the receivelets, sends one trap with snmptrap and then waits for the first report that
 * the callbacks record.
 */
public class SNMPRecvltTest
{
    /**
     * This is the trap OID the descriptor matches. DISK_OID and USED_OID are the two variable
     * bindings that the v2c and v3 traps carry; they fill the disk and used columns.
     */
    private static final String TRAP_OID = "1.3.6.1.4.1.99999.0.1";
    private static final String DISK_OID = "1.3.6.1.4.1.99999.1.1";
    private static final String USED_OID = "1.3.6.1.4.1.99999.1.2";

    /**
     * Records the receivelet's calls back to the agent. Tests poll its reports queue. Each entry
     * is an array of kind, target, metric name and payload, with the payload at index 3.
     */
    private final RecordingCallbacks callbacks = new RecordingCallbacks();
    private final ReceiveletInteractionMgr agent = ReceiveletInteractionMgr.getInstance();
    private ReceiveletManager<?> receivelet;
    private final TargetID target = TargetID.generateID("host", "trapper");
    /**
     * This is the column layout handed to addMetric. Values come back in this order, so the disk
     * binding lands first and the used binding second.
     */
    private final ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
    private int port;

    @BeforeEach
    void start() throws Exception
    {
        // Binding port 0 lets the OS pick a free UDP port. The socket closes at once so that the
        // receivelet can listen on that same number itself.
        try (DatagramSocket s = new DatagramSocket(0))
        {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        // The receivelet listens on loopback only, which is where snmptrap sends.
        props.setProperty("ListenAddress", "127.0.0.1");
        props.setProperty("ListenPort", String.valueOf(port));
        // The receivelet exists from here on, but no test sends a trap until a metric has been
        // added and startReceivelets has run.
        receivelet = agent.initReceivelet("SNMPRecvlt", callbacks, props);
        cols.add(new Fetchlet.ColumnDesc("disk", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("used", Fetchlet.ColumnType.NUMERIC, false));
    }

    @AfterEach
    void stop() throws Exception
    {
        // Stops the started receivelets after each test, so the next test starts a new listener on
        // its own port.
        agent.stop();
    }

    /**
     * This descriptor is shared by the v2c and v3 tests. It holds the trap OID to match and one
     * property per column naming the binding OID whose value fills that column.
     */
    private Properties descriptor()
    {
        Properties pd = new Properties();
        pd.setProperty("MatchTrapOID", TRAP_OID);
        pd.setProperty("KeydiskOID", DISK_OID);
        pd.setProperty("DatausedOID", USED_OID);
        return pd;
    }

    private void snmptrap(String... versionArgs) throws Exception
    {
        // The command follows snmptrap's positional order: version options, destination, uptime
        // slot, trap OID, then OID/type/value triples. Here the triples are a string disk1 and an
        // integer 42.
        List<String> cmd = new ArrayList<String>(List.of("snmptrap"));
        Collections.addAll(cmd, versionArgs);
        Collections.addAll(cmd, "127.0.0.1:" + port, "", TRAP_OID, DISK_OID, "s", "disk1",
            USED_OID, "i", "42");
        run(cmd);
    }

    private static void run(List<String> cmd) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // With MIBDIRS pointing at a directory that does not exist, snmptrap reads no MIB files
        // and takes the numeric OIDs as given.
        pb.environment().put("MIBS", "");
        pb.environment().put("MIBDIRS", "/nonexistent");
        Process p = pb.start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the tool. The text
        // becomes the assertion message if snmptrap exits non-zero.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Reads only the first row of a result and turns each value into text in column order, e.g.
     * [disk1, 42].
     */
    private static List<String> values(CollectionResult result)
    {
        List<String> values = new ArrayList<String>();
        for (Iterator<CollectionValue> v = result.getCollectionRow().next().getCollectionValueIterator(); v.hasNext();)
            values.add(String.valueOf(v.next()));
        return values;
    }

    @Test
    public void v2cTrapBecomesMetricRow() throws Exception
    {
        Properties pd = descriptor();
        // The community must equal the -c value that snmptrap sends below.
        pd.setProperty("COMMUNITY", "gcagent");
        receivelet.addMetric(target, "diskUsage", pd, cols, null, null);
        // The trap is sent only after startReceivelets, because before that no listener is running
        // on the port.
        agent.startReceivelets();
        snmptrap("-v2c", "-c", "gcagent");
        // Waits up to 10 seconds; null means no report came.
        Object[] report = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(report, "no report from the receivelet");
        assertEquals("thresholdData", report[0]);
        assertEquals(target, report[1]);
        assertEquals("diskUsage", report[2]);
        // The bindings arrive in column order: the string disk1 under disk and the integer 42
        // under used.
        assertEquals(List.of("disk1", "42"), values((CollectionResult) report[3]));
    }

    @Test
    public void v1ColdStartTrapWithoutBindingsIsMatched() throws Exception
    {
        // There is no trap OID here. The v1 trap is matched on enterprise, generic trap 0 and
        // specific trap 0, and it carries no bindings, so only the target and metric are checked.
        Properties pd = new Properties();
        pd.setProperty("MatchEnterprise", "1.3.6.1.4.1.99999");
        pd.setProperty("MatchGenericTrap", "0");
        pd.setProperty("MatchSpecificTrap", "0");
        pd.setProperty("COMMUNITY", "gcagent");
        receivelet.addMetric(target, "diskUsage", pd, cols, null, null);
        agent.startReceivelets();
        // The v1 positional order is enterprise, agent address, generic trap, specific trap,
        // uptime slot. No OID/type/value triples follow.
        run(List.of("snmptrap", "-v1", "-c", "gcagent", "127.0.0.1:" + port,
            "1.3.6.1.4.1.99999", "127.0.0.1", "0", "0", ""));
        Object[] report = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(report, "no report from the receivelet");
        assertEquals(target, report[1]);
        assertEquals("diskUsage", report[2]);
    }

    @Test
    public void v3AuthPrivTrapRaisesEvent() throws Exception
    {
        // These are the v3 user credentials. The user, protocols and passwords must match the -u,
        // -a, -A, -x and -X options sent below, or the authPriv trap cannot be read.
        Properties credProps = new Properties();
        credProps.setProperty("authUser", "trapuser");
        credProps.setProperty("authPwd", "trapauth12");
        credProps.setProperty("authProtocol", "SHA");
        credProps.setProperty("privPwd", "trappriv12");
        credProps.setProperty("privProtocol", "AES");
        Properties pd = descriptor();
        // This is the engine ID the receivelet expects; snmptrap sends the same one with -e.
        pd.setProperty("engineId", "0x8000000001020304");
        // EventusedOID names the binding for the event's used column. SeverityCode gives the event
        // severity asserted below.
        pd.setProperty("EventusedOID", USED_OID);
        pd.setProperty("SeverityCode", "WARNING");
        // The credentials go in under the key monCreds, with credential type SNMPV3Creds.
        receivelet.addMetric(target, "diskUsage", pd, cols,
            Collections.singletonMap("monCreds", new Credential("SNMPV3Creds", credProps)), null);
        agent.startReceivelets();
        snmptrap("-v3", "-e", "0x8000000001020304", "-u", "trapuser", "-l", "authPriv", "-a",
            "SHA", "-A", "trapauth12", "-x", "AES", "-X", "trappriv12");
        Object[] report = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(report, "no report from the receivelet");
        assertEquals("event", report[0]);
        // The event payload holds the used column's value 42, the disk binding disk1 as its key
        // value, and the descriptor's WARNING severity.
        AlertDescription alert = (AlertDescription) report[3];
        assertEquals("used", alert.getColumn_Name());
        assertEquals("42", alert.getColumnValue());
        assertEquals("disk1", alert.getKeyValue());
        assertEquals(AlertDescription.AlertSeverity.SEVERITY_WARNING, alert.getSeverity());
    }
}
