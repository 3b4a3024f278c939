/*
 * Lets a fetchlet run another fetchlet, by the name the agent loads it under, with its own request
 * properties, within the same collection.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;

public interface ExecuteFetchlet
{
    public CollectionResult executeFetchlet(String fetchletName, Properties request)
        throws FetchletException, UnknownFetchletException;

    /**
     * Runs the named fetchlet with the columns it is to fill and the credentials it is given.
     */
    public CollectionResult executeFetchlet(String fetchletName, Properties request,
                                            ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                            Map<String, Credential> credentials)
        throws FetchletException, UnknownFetchletException;

    /**
     * Interrupts the fetchlet that executeFetchlet is running, if any.
     */
    public boolean interruptFetchlet() throws FetchletException;
}
