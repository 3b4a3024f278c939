/*
 * Runs one collection of a fetchlet the way the agent does: the agent's FetchletManager, started
 * on a test state directory, loads the fetchlet by its name and runs it in a FetchletContext whose
 * environment names the metric (with any entries the caller adds) and whose account is the agent's
 * FetchletAccounter; the manager is stopped afterwards. rows gives a result's rows as text.
 */
package oracle.sysman.gcagent.addon.fetchlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.target.interaction.execution.FetchletAccounter;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

public class AgentFetchletRun
{
    public static CollectionResult collect(String fetchletName, File agentStateDir, String metricName,
                                           Properties request, ArrayList<Fetchlet.ColumnDesc> columns,
                                           TargetID target, Map<String, Credential> credentials)
        throws FetchletException
    {
        return collect(fetchletName, agentStateDir, metricName, request, columns, target, credentials,
            new Properties());
    }

    public static CollectionResult collect(String fetchletName, File agentStateDir, String metricName,
                                           Properties request, ArrayList<Fetchlet.ColumnDesc> columns,
                                           TargetID target, Map<String, Credential> credentials,
                                           Properties environment)
        throws FetchletException
    {
        FetchletManager manager = FetchletManager.getInstance();
        manager.start(agentStateDir.getPath());
        try
        {
            environment.setProperty("METRIC_NAME", metricName);
            return manager.getMetric(fetchletName, request, columns, new CollectionFactory(null, null),
                new FetchletContext(environment, null, new FetchletAccounter(null), null), target, credentials);
        }
        finally
        {
            manager.stop();
        }
    }

    public static List<List<String>> rows(CollectionResult result)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Iterator<CollectionRow> it = result.getCollectionRow(); it.hasNext();)
        {
            List<String> row = new ArrayList<String>();
            for (Iterator<CollectionValue> v = it.next().getCollectionValueIterator(); v.hasNext();)
                row.add(String.valueOf(v.next()));
            rows.add(row);
        }
        return rows;
    }
}
