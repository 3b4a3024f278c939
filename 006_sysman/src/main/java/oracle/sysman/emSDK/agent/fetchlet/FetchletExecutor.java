/*
 * Base of the fetchlets that run other fetchlets: the agent calls the form of getMetric that also
 * hands in an ExecuteFetchlet; the plain form hands on the one the agent put in the context.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;

public abstract class FetchletExecutor implements Fetchlet
{
    public abstract CollectionResult getMetric(Properties request,
                                               ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                               CollectionFactory factory,
                                               FetchletContext context, TargetID targetId,
                                               Map<String, Credential> credentials,
                                               ExecuteFetchlet executeFetchlet)
        throws FetchletException, UnknownFetchletException;

    public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                      CollectionFactory factory, FetchletContext context,
                                      TargetID targetId, Map<String, Credential> credentials)
        throws FetchletException
    {
        return getMetric(request, columnDesc, factory, context, targetId, credentials,
                         context.getExecuteFetchlet());
    }
}
