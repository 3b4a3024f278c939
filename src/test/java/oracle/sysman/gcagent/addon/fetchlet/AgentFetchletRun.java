/*
 * Runs one collection of a fetchlet the way the agent does: the agent's FetchletManager, started
 * on a test state directory, loads the fetchlet by its name and runs it in a FetchletContext whose
 * environment names the metric; the manager is stopped afterwards.
 */
package oracle.sysman.gcagent.addon.fetchlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

public class AgentFetchletRun
{
    public static CollectionResult collect(String fetchletName, File agentStateDir, String metricName,
                                           Properties request, ArrayList<Fetchlet.ColumnDesc> columns,
                                           TargetID target, Map<String, Credential> credentials)
        throws FetchletException
    {
        FetchletManager manager = FetchletManager.getInstance();
        manager.start(agentStateDir.getPath());
        try
        {
            Properties environment = new Properties();
            environment.setProperty("METRIC_NAME", metricName);
            return manager.getMetric(fetchletName, request, columns, new CollectionFactory(null, null),
                new FetchletContext(environment, null, null, null), target, credentials);
        }
        finally
        {
            manager.stop();
        }
    }
}
