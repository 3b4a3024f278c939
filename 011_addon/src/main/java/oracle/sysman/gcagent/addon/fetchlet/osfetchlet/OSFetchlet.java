/*
 * The OS command fetchlet that metrics (and the discovery fetchlet) name "OSFetchlet": it runs
 * the request's command and splits each output line into the metric's columns.
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.util.tokenizer.Tokenizer.Token_Type;

public class OSFetchlet extends BaseOSFetchlet
{
    public OSFetchlet()
    {
        super(Token_Type.LINETOKEN);
    }

    @Override
    protected CollectionResult getCollectionResultsFactory(CollectionFactory collFactory)
    {
        return collFactory.newTableCollectionResult();
    }
}
