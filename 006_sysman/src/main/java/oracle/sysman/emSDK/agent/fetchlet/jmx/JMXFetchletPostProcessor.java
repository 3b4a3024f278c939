/*
 * A class named by a JMX metric's postProcessClass property: it turns what was read from each
 * MBean (the attribute values or the operation's return value) into rows of the response.
 */
package oracle.sysman.emSDK.agent.fetchlet.jmx;

import java.util.ArrayList;
import java.util.Properties;

import javax.management.ObjectName;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public interface JMXFetchletPostProcessor
{
    public CollectionResult processMetricResult(ObjectName mbean, Object data,
                                                CollectionResult response, Properties properties,
                                                TargetID targetId, FetchletContext context,
                                                CollectionFactory factory,
                                                ArrayList<Fetchlet.ColumnDesc> columnDesc)
        throws Exception;
}
