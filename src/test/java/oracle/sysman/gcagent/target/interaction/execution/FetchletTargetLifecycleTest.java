/*
 * The target events of the started agent (ReceiveletAgent) reach the fetchlets it has loaded: once
 * the bean fetchlet has collected, an ILOM target added through the TargetManager gets a state
 * directory in the fetchlet's state, and removing that target drops the directory with its files.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.gcagent.addon.fetchlet.bean.BeanFetchletTest;
import oracle.sysman.gcagent.metadata.TargetManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a real agent start and shutdown in the test's temporary directory. The bean fetchlet is
 * loaded first, and only then is the ILOM target added and removed.
 */
public class FetchletTargetLifecycleTest
{
    @TempDir
    Path dir;

    @Test
    void removingATargetDropsTheBeanFetchletsStateDirectoryOfIt() throws Exception
    {
        // The ILOM type has no metrics and no collection files, so the only fetchlet work is the
        // explicit request below.
        ReceiveletAgent agent = new ReceiveletAgent(dir,
            Map.of("oracle_si_server_ilom", "<TargetMetadata META_VER=\"1.0\" TYPE=\"oracle_si_server_ilom\"/>"),
            "  <Target TYPE=\"host\" NAME=\"host1.example\"/>\n", Map.of());
        agent.start();
        try
        {
            Properties request = new Properties();
            request.setProperty("bean.classname", BeanFetchletTest.DiskBean.class.getName());
            Properties environment = new Properties();
            environment.setProperty("COLLECTION_NAME", "runs");
            environment.setProperty("COLLECTION_TS", "1");
            ArrayList<Fetchlet.ColumnDesc> columns = new ArrayList<Fetchlet.ColumnDesc>();
            columns.add(new Fetchlet.ColumnDesc("runs", Fetchlet.ColumnType.STRING, false));
            // One request with DiskBean loads the Bean fetchlet, so it is among the loaded
            // fetchlets that receive the later target events.
            FetchletManager.getInstance().getMetric("Bean", request, columns, new CollectionFactory(null, null),
                new FetchletContext(environment, null, null, null), TargetID.generateID("host", "host1.example"),
                Map.of());

            TargetManager tm = TargetManager.getInstance();
            // A null error in the single result means the target was added.
            assertNull(tm.addTargets(new String[] {"<Target TYPE=\"oracle_si_server_ilom\" NAME=\"rack1/ilom1\"/>"},
                new boolean[] {false})[0].getError());
            // The slash in the target name rack1/ilom1 appears as an underscore in the directory
            // name below the Bean fetchlet's state.
            File ilomState = agent.stateDir.resolve("sysman/emd/state/fetchlet_state/Bean/rack1_ilom1").toFile();
            assertTrue(ilomState.isDirectory());
            // A file inside the directory means removal must delete a non-empty directory, not
            // just an empty one.
            Files.writeString(ilomState.toPath().resolve("session"), "kept for the target");

            assertNull(tm.removeTarget(TargetID.generateID("oracle_si_server_ilom", "rack1/ilom1")).getError());
            assertFalse(ilomState.exists());
        }
        finally
        {
            // Shutting down in finally stops the started components even when an assertion fails.
            agent.shutdown();
        }
    }
}
