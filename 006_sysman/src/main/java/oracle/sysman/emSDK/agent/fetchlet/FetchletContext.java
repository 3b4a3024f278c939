/*
 * What the agent gives a fetchlet for one collection: the environment of the collection (metric
 * and collection names, time, target properties ...), a state directory per fetchlet, an executor
 * for its background work and the account that times its phases.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

public interface FetchletContext
{
    public Properties getEnvironment();

    /**
     * The directory where the named fetchlet keeps its state between collections.
     */
    public String getFetchletStateDir(String fetchletId);

    public ExecutorService getExecutor();

    public FetchletAccountControl getAccount();
}
