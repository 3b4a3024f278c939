/*
 * A class named by a JMX metric's customProcessClass property: it collects the metric itself over
 * the fetchlet's connection (for servers that need their own handshake or calls).
 */
package oracle.sysman.emSDK.agent.fetchlet.jmx;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public interface JMXFetchletCustomProcessor
{
    public CollectionResult collectMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                          CollectionFactory factory, FetchletContext context,
                                          TargetID targetId, Map<String, Credential> credentials,
                                          MBeanServerConnection server) throws Exception;
}
