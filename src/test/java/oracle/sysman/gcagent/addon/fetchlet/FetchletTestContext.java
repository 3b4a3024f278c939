/*
 * The context a test collection runs in: an environment with the metric name, a state directory
 * under a temporary folder, and a single-thread executor.
 */
package oracle.sysman.gcagent.addon.fetchlet;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public class FetchletTestContext implements FetchletContext
{
    private final Properties environment = new Properties();
    private final File stateDir;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FetchletTestContext(String metricName, File stateDir)
    {
        environment.setProperty("METRIC_NAME", metricName);
        this.stateDir = stateDir;
    }

    public Properties getEnvironment()
    {
        return environment;
    }

    public String getFetchletStateDir(String fetchletId)
    {
        File dir = new File(stateDir, fetchletId);
        dir.mkdirs();
        return dir.getPath();
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    public FetchletAccountControl getAccount()
    {
        return null;
    }
}
