/*
 * The fetchlet manager as the agent starts it (its STARTUP_P1 step on the configured state
 * directory): a CacheableFetchlet is made once and kept until SHUTDOWN, any other fetchlet is made
 * anew for each request, and a name that names no fetchlet is refused.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc.TMState;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FetchletManagerTest
{
    @TempDir
    File stateDir;

    @Test
    void cachesOnlyCacheableFetchletsAndRefusesUnknownNames() throws Exception
    {
        FetchletManager manager = FetchletManager.getInstance();
        ConfigManager.getInstance().initialize(stateDir.getPath());
        manager.tmNotifier(TMState.STARTUP_P1, FetchletManager.INIT);
        try
        {
            Fetchlet snmp = manager.getFetchlet("SNMP");
            assertSame(snmp, manager.getFetchlet("SNMP"));
            assertNotSame(manager.getFetchlet("JDBC"), manager.getFetchlet("JDBC"));
            assertThrows(UnknownFetchletException.class, () -> manager.getFetchlet("NoSuchFetchlet"));
            assertThrows(UnknownFetchletException.class, () -> manager.getFetchlet("java.lang.String"));
            assertTrue(new File(stateDir, "sysman/emd/state/fetchlet_state").isDirectory());
        }
        finally
        {
            manager.tmNotifier(TMState.SHUTDOWN, FetchletManager.CLOSE);
        }
    }
}
