/*
 * The context a test collection runs in: an environment with the metric name, a state directory
 * under a temporary folder, and a single-thread executor.
 */
package oracle.sysman.gcagent.addon.fetchlet;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;

import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public class FetchletTestContext extends FetchletContext
{
    public FetchletTestContext(String metricName, File stateDir)
    {
        super(environment(metricName), null, null, null);
        setAgentServices(stateDir, Executors.newSingleThreadExecutor(), null, null);
    }

    private static Properties environment(String metricName)
    {
        Properties environment = new Properties();
        environment.setProperty("METRIC_NAME", metricName);
        return environment;
    }
}
