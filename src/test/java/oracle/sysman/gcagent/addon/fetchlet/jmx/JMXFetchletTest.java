/*
 * Reads MBean attributes through the JMX fetchlet from an in-process JMX connector server (RMI)
 * on a loopback port: two MBeans matching a pattern give one row each; a plain and a composite
 * attribute fill the columns.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own MBean server with two Pool MBeans, orders with 3 active and users with
 * 5, behind an RMI registry and a JMX connector server bound only on loopback. stopServer undoes
 * all of it, including the connectors the fetchlet caches in JMXContext and the RMI hostname
 * property. collect runs the JMX fetchlet through AgentFetchletRun with the columns Name, Active
 * and Used. The request picks the MBeans and the attributes that fill those columns.
 */
public class JMXFetchletTest
{
    /**
     * Standard MBean interface: its name is the class name plus MBean, so registering Pool exposes
     * the read-only attributes Name, Active and Usage.
     */
    public interface PoolMBean
    {
        String getName();

        int getActive();

        CompositeData getUsage();
    }

    public static class Pool implements PoolMBean
    {
        private final String name;
        private final int active;

        Pool(String name, int active)
        {
            this.name = name;
            this.active = active;
        }

        public String getName()
        {
            return name;
        }

        public int getActive()
        {
            return active;
        }

        /**
         * Composite value with the items used and max. used is active times 10, so orders (3)
         * gives 30 and users (5) gives 50; max is always 1000.
         */
        public CompositeData getUsage()
        {
            try
            {
                CompositeType type = new CompositeType("usage", "usage", new String[] { "used", "max" },
                    new String[] { "used", "max" }, new OpenType<?>[] { SimpleType.LONG, SimpleType.LONG });
                return new CompositeDataSupport(type, new String[] { "used", "max" },
                    new Object[] { active * 10L, 1000L });
            }
            catch (Exception e)
            {
                // Wraps the checked OpenDataException unchecked, because the interface's getter
                // declares no exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    @TempDir
    File tmp;

    private MBeanServer mbs;
    private Registry registry;
    private JMXConnectorServer server;
    private String serviceURL;
    private String rmiHostname;

    @BeforeEach
    void startServer() throws Exception
    {
        rmiHostname = System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Every server socket made through this factory accepts connections only on the loopback
        // address.
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        int port;
        // An ephemeral port is picked by binding port 0 and closing the socket, then reused for
        // the registry.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            port = s.getLocalPort();
        }
        registry = LocateRegistry.createRegistry(port, null, loopback);
        mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new Pool("orders", 3), new ObjectName("test.gcagent:type=Pool,name=orders"));
        mbs.registerMBean(new Pool("users", 5), new ObjectName("test.gcagent:type=Pool,name=users"));
        // The connector's stub is looked up in that registry under the name jmxrmi.
        serviceURL = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        Map<String, Object> env = new HashMap<String, Object>();
        // The connector server's own RMI objects are exported through the loopback factory too,
        // not only the registry.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceURL), env, mbs);
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception
    {
        // Closes and forgets the connectors the fetchlet cached, and clears the target map, so the
        // next test, with its new port, starts without a connection from this one.
        for (javax.management.remote.JMXConnector c : JMXContext.m_JMXConnectorCache.values())
            c.close();
        JMXContext.m_JMXConnectorCache.clear();
        JMXContext.getTargetConnectorMap().clear();
        server.stop();
        // A forced unexport releases the registry's port even if calls are still in progress.
        UnicastRemoteObject.unexportObject(registry, true);
        // Clears the property if it was unset before the test; otherwise restores the old value.
        if (rmiHostname == null)
            System.clearProperty("java.rmi.server.hostname");
        else
            System.setProperty("java.rmi.server.hostname", rmiHostname);
    }

    private CollectionResult collect(Properties request) throws FetchletException
    {
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        // Name is STRING, while Active and Used are NUMERIC; the request's columnOrder says which
        // attribute feeds each column.
        cols.add(new Fetchlet.ColumnDesc("Name", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("Active", Fetchlet.ColumnType.NUMERIC, false));
        cols.add(new Fetchlet.ColumnDesc("Used", Fetchlet.ColumnType.NUMERIC, false));
        return AgentFetchletRun.collect("JMX", tmp, "Pools", request, cols,
            TargetID.generateID("jvm", "jvm1"), null);
    }

    @Test
    public void readsAttributesOfMatchingMBeans() throws Exception
    {
        Properties request = new Properties();
        request.setProperty("serviceURL", serviceURL);
        // ObjectName pattern that matches both Pool MBeans, giving one row each.
        request.setProperty("metric", "test.gcagent:type=Pool,*");
        // Semicolon-separated attributes in column order; Usage/used takes the used item of the
        // composite Usage attribute.
        request.setProperty("columnOrder", "Name;Active;Usage/used");
        // Rows are compared as a sorted set of strings, so the order in which the fetchlet returns
        // the MBeans does not matter.
        TreeSet<String> rows = new TreeSet<String>();
        for (Iterator<CollectionRow> it = collect(request).getCollectionRow(); it.hasNext();)
        {
            List<String> row = new ArrayList<String>();
            for (Iterator<CollectionValue> v = it.next().getCollectionValueIterator(); v.hasNext();)
                row.add(String.valueOf(v.next()));
            rows.add(row.toString());
        }
        assertEquals(new TreeSet<String>(List.of("[orders, 3, 30]", "[users, 5, 50]")), rows);
    }

    @Test
    public void missingColumnOrderIsReported()
    {
        Properties request = new Properties();
        request.setProperty("serviceURL", serviceURL);
        request.setProperty("metric", "test.gcagent:type=Pool,*");
        // The missing columnOrder surfaces as a FetchletException whose cause is a
        // MissingParameterException naming that parameter.
        FetchletException e = assertThrows(FetchletException.class, () -> collect(request));
        assertTrue(e.getCause() instanceof MissingParameterException, String.valueOf(e.getCause()));
        assertTrue(e.getCause().getMessage().contains("columnOrder"), e.getCause().getMessage());
    }
}
