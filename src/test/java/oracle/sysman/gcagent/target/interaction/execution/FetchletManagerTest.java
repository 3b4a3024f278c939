/*
 * The fetchlet manager's rules: a CacheableFetchlet is made once and kept until stop, any other
 * fetchlet is made anew for each request, and a name that names no fetchlet is refused.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;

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
        manager.start(stateDir.getPath());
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
            manager.stop();
        }
    }
}
