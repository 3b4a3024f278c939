/*
 * What the JMX fetchlet knows about one collection, as its custom and post processors see it: the
 * request properties and the connection to the MBean server.
 */
package oracle.sysman.emSDK.agent.fetchlet.jmx;

import javax.management.MBeanServerConnection;

public interface JMXFetchletContext
{
    public String getProperty(String name, String defaultValue);

    public MBeanServerConnection getServer();
}
