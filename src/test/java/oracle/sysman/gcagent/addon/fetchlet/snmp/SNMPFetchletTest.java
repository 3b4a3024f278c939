/*
 * Walks the interface table of the local snmpd (.ci/services.d/snmpd.sh: 127.0.0.1:11161,
 * community gcagent, v3 user gcagentv3 with SHA/AES) with the SNMP fetchlet as the agent's
 * fetchlet manager loads it, with v2c and v3.
 */
package oracle.sysman.gcagent.addon.fetchlet.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds one interface-table request shared by all three tests. walk sends it through
 * AgentFetchletRun.collect with two declared columns and turns the result into string rows with
 * AgentFetchletRun.rows. The v2c test adds a version and community to the request and passes no
 * credentials. The v3 test leaves the request without either and passes a credential map with
 * authentication and privacy settings instead. The last test drops the OID list and expects a
 * usage error rather than rows.
 */
public class SNMPFetchletTest
{
    /**
     * JUnit injects a new temporary directory for each test, and walk hands it to collect.
     */
    @TempDir
    File tmp;

    /**
     * One host target shared by every walk; no test varies it.
     */
    private final TargetID target = TargetID.generateID("host", "localhost");

    private Properties ifTableRequest()
    {
        Properties request = new Properties();
        request.setProperty("hostname", "127.0.0.1");
        request.setProperty("PORT", "11161");
        request.setProperty("TABLE", "true");
        // The two OIDs are separated by a space. Both walking tests expect the row ("1", "lo"), so
        // each returned row holds the first OID's value followed by the second's, in the order of
        // the columns declared in walk.
        request.setProperty("OIDS", "1.3.6.1.2.1.2.2.1.1 1.3.6.1.2.1.2.2.1.2");
        return request;
    }

    /**
     * creds is null for the v2c and usage-error tests and holds the v3 credential map otherwise.
     */
    private List<List<String>> walk(Properties request, Map<String, Credential> creds)
        throws FetchletException
    {
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        cols.add(new Fetchlet.ColumnDesc("ifIndex", Fetchlet.ColumnType.NUMERIC, true));
        cols.add(new Fetchlet.ColumnDesc("ifDescr", Fetchlet.ColumnType.STRING, false));
        // "ifTable" is the metric name under which the result is collected.
        CollectionResult result = AgentFetchletRun.collect("SNMP", tmp, "ifTable", request, cols,
            target, creds);
        return AgentFetchletRun.rows(result);
    }

    @Test
    public void walksInterfaceTableWithV2c() throws Exception
    {
        Properties request = ifTableRequest();
        request.setProperty("VERSION", "V2c");
        request.setProperty("COMMUNITY", "gcagent");
        List<List<String>> rows = walk(request, null);
        // Passing rows.toString() as the assertion message prints the collected rows when the
        // check fails.
        assertTrue(rows.size() >= 1, rows.toString());
        // contains is used rather than an exact list, so extra interfaces on the host do not break
        // the test as long as index 1 is named lo.
        assertTrue(rows.contains(List.of("1", "lo")), rows.toString());
    }

    @Test
    public void walksInterfaceTableWithV3() throws Exception
    {
        Properties credProps = new Properties();
        credProps.setProperty("authUser", "gcagentv3");
        credProps.setProperty("authPwd", "gcagentauth1");
        credProps.setProperty("authProtocol", "SHA");
        credProps.setProperty("privPwd", "gcagentpriv1");
        credProps.setProperty("privProtocol", "AES");
        Map<String, Credential> creds =
            Collections.singletonMap("monCreds", new Credential("SNMPV3Creds", credProps));
        List<List<String>> rows = walk(ifTableRequest(), creds);
        assertTrue(rows.contains(List.of("1", "lo")), rows.toString());
    }

    @Test
    public void missingOidsIsAUsageError()
    {
        Properties request = ifTableRequest();
        // With OIDS removed, collect must throw before any rows are produced, and the message must
        // mention the missing oids.
        request.remove("OIDS");
        FetchletException e = assertThrows(FetchletException.class, () -> walk(request, null));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
        assertTrue(e.getMessage().contains("No oids"), e.getMessage());
    }
}
