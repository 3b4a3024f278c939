/*
 * Runs discoveries through the Discovery fetchlet as the agent's fetchlet manager loads it, with
 * the agent's application areas started on a test state directory. The discovery script (run by
 * /bin/sh through OSFetchlet) reports each directory below HOMES_DIR as a target: a periodic run
 * takes its module and inputs from the plugin's configuration file in the DISCOVERY area, or,
 * without one, its modules from autodiscoverable.lst and their inputs on stdin; an on-demand run
 * maps a category to the script through customdiscover.lst; a request without discovery roots
 * fails with the fetchlet's own exception.
 */
package oracle.sysman.gcagent.addon.fetchlet.discovery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;
import oracle.sysman.gcagent.app.ApplicationMetadataManager;
import oracle.sysman.gcagent.target.interaction.execution.FetchletAccounter;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Before every test, sets up a plugin discovery root under the temp directory holding
 * disc_homes.sh, a homes directory with db1 and db2, and started application areas. request builds
 * the base request; run hands it to a FetchletManager started only for that call, with no columns
 * and no credentials, and returns the rows as text. Each test adds only the list file,
 * configuration or request entries its path needs. A periodic row is expected to hold the plugin
 * id, the module name and the script's output.
 */
public class DiscoveryFetchletTest
{
    @TempDir
    File tmp;

    /**
     * Discovery root of plugin testplugin, passed as LOCAL_testplugin=<path> in DiscoveryRoots.
     */
    private File root;
    private File homes;

    @BeforeEach
    public void layOut() throws Exception
    {
        root = new File(tmp, "discovery/testplugin");
        root.mkdirs();
        // Prints one Target per entry of HOMES_DIR, named by its last path part. The shell sorts
        // the glob, so db1 comes before db2. The tests expect HOST, which is taken from the second
        // argument, to be the request's hostname h1.
        Files.writeString(new File(root, "disc_homes.sh").toPath(),
            "printf '<Targets>'\n"
            + "for d in \"$HOMES_DIR\"/*; do printf '<Target TYPE=\"%s\" NAME=\"%s\" HOST=\"%s\"/>' \"$TARGET_TYPE\" \"${d##*/}\" \"$2\"; done\n"
            + "echo '</Targets>'\n");
        homes = new File(tmp, "homes");
        new File(homes, "db1").mkdirs();
        new File(homes, "db2").mkdirs();
        // Files.writeString creates no parent directories, so the configuration file written by
        // the periodic test relies on this start having laid out
        // sysman/emd/state/applications/discovery under tmp.
        ApplicationMetadataManager.getInstance().start(tmp.getPath());
    }

    private Properties request()
    {
        Properties request = new Properties();
        // Scripts run as arguments of /bin/sh, so the files written here need no execute
        // permission.
        request.setProperty("command", "/bin/sh");
        request.setProperty("hostname", "h1");
        request.setProperty("emdRoot", tmp.getPath());
        request.setProperty("agentStateDir", tmp.getPath());
        request.setProperty("DiscoveryRoots", "LOCAL_testplugin=" + root.getPath());
        return request;
    }

    private List<List<String>> run(Properties request) throws FetchletException
    {
        FetchletManager manager = FetchletManager.getInstance();
        manager.start(tmp.getPath());
        try
        {
            // Discovery rows need no column descriptions; the target host is the same h1 the
            // request names.
            CollectionResult result = manager.getMetric("Discovery", request, new ArrayList<Fetchlet.ColumnDesc>(),
                new CollectionFactory(null, null), new FetchletContext(new Properties(), null, new FetchletAccounter(null), null),
                TargetID.generateID("host", "h1"), null);
            return AgentFetchletRun.rows(result);
        }
        finally
        {
            manager.stop();
        }
    }

    @Test
    public void periodicRunTakesModulesFromApplicationArea() throws Exception
    {
        // Only module homes is enabled; module off is disabled and must give no row.
        Files.writeString(new File(tmp, "sysman/emd/state/applications/discovery/disc_config_testplugin.xml").toPath(),
            "<DiscoveryConfig pluginId=\"testplugin\">\n"
            + "  <Module name=\"homes\" script=\"disc_homes.sh\">\n"
            + "    <Input name=\"HOMES_DIR\" value=\"" + homes.getPath() + "\"/>\n"
            + "    <Input name=\"TARGET_TYPE\" value=\"oracle_home\"/>\n"
            + "  </Module>\n"
            + "  <Module name=\"off\" script=\"disc_homes.sh\" enabled=\"false\"/>\n"
            + "</DiscoveryConfig>\n");
        assertEquals(List.of(List.of("testplugin", "homes", "<Targets><Target TYPE=\"oracle_home\" NAME=\"db1\" HOST=\"h1\"/>"
            + "<Target TYPE=\"oracle_home\" NAME=\"db2\" HOST=\"h1\"/></Targets>")), run(request()));
    }

    @Test
    public void periodicRunWithoutConfigurationRunsAutodiscoverableModules() throws Exception
    {
        Files.writeString(new File(root, "autodiscoverable.lst").toPath(), "# module | script\nhosts | disc_stdin.sh\n");
        // Reads key=value lines from stdin and echoes the last NAME value as the target name.
        Files.writeString(new File(root, "disc_stdin.sh").toPath(),
            "while IFS='=' read -r k v; do [ \"$k\" = NAME ] && n=$v; done\n"
            + "echo \"<Targets><Target TYPE=\\\"host\\\" NAME=\\\"$n\\\"/></Targets>\"\n");
        Properties request = request();
        // Plugin, script and comma-separated name,value pairs fed on stdin; here NAME=web1 becomes
        // the target name.
        request.setProperty("stdinProps", "testplugin|disc_stdin.sh|NAME,web1");
        assertEquals(List.of(List.of("testplugin", "hosts", "<Targets><Target TYPE=\"host\" NAME=\"web1\"/></Targets>")),
            run(request));
    }

    @Test
    public void onDemandRunMapsCategoryToScript() throws Exception
    {
        // The homes category maps to the same script the periodic run uses.
        Files.writeString(new File(root, "customdiscover.lst").toPath(), "# category | script\nhomes | disc_homes.sh\n");
        Properties request = request();
        request.setProperty("onDemand", "true");
        request.setProperty("pluginId", "testplugin");
        request.setProperty("discCategory", "homes");
        // Inputs given as alternating names and values: HOMES_DIR=<homes> and
        // TARGET_TYPE=oracle_home.
        request.setProperty("userProps", "HOMES_DIR," + homes.getPath() + ",TARGET_TYPE,oracle_home");
        List<List<String>> rows = run(request);
        assertEquals(1, rows.size());
        assertEquals("2000", rows.get(0).get(0));
        // Only the db2 target is checked in the second column, not the whole output.
        assertTrue(rows.get(0).get(1).contains("<Target TYPE=\"oracle_home\" NAME=\"db2\" HOST=\"h1\"/>"), rows.toString());
    }

    @Test
    public void missingDiscoveryRootsIsTheFetchletsError()
    {
        Properties request = request();
        request.remove("DiscoveryRoots");
        FetchletException e = assertThrows(FetchletException.class, () -> run(request));
        // The fetchlet's own message when no discovery root is given.
        assertEquals("Unable to find any discovery homes.", e.getMessage());
    }
}
