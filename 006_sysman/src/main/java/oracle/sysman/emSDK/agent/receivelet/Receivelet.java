/*
 * A plug-in that the agent starts once and that pushes data and alerts for its metrics (instead of
 * being asked for them, as a fetchlet is). The agent's receivelet manager hands it its callbacks,
 * a result factory and an executor (init), registers the metrics whose metadata names it
 * (addMetric), starts it, and removes metrics and targets as they go away.
 */
package oracle.sysman.emSDK.agent.receivelet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;

public interface Receivelet
{
    public void init(ReceiveletCallbacks cb, CollectionFactory factory, Properties request,
                     Executor executor) throws ReceiveletException;

    public void start() throws ReceiveletException;

    public void addMetric(TargetID targetId, String metricName, Properties props,
                          ArrayList<Fetchlet.ColumnDesc> coldesc, Map<String, Credential> creds)
        throws ReceiveletException;

    public void removeMetric(TargetID targetId, String metricName) throws ReceiveletException;

    public void removeTarget(TargetID targetId) throws ReceiveletException;

    /**
     * Tells the receivelet that a target became a member of a composite target.
     */
    public void composite(TargetID member, TargetID composite, String association)
        throws ReceiveletException;

    /**
     * Asks the receivelet to report the state of a target again, dropping what is older than
     * discardTime.
     */
    public void refreshState(TargetID targetId, long discardTime) throws ReceiveletException;

    public void deinit() throws ReceiveletException;
}
