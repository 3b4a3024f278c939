/*
 * Collects from a bean class the test provides, through the bean fetchlet as the agent's fetchlet
 * manager loads it ("Bean"): the metric's accessor (metric disk.USAGE calls getDiskUsage) returns
 * row objects whose getters fill the columns, and sees the request, the credentials and the
 * collection environment; without a metric name the bean's own column getters run, and what they
 * return is handed to the next collection as dynamic properties (a getter returning null gives a
 * null column). A request naming no bean class is refused.
 */
package oracle.sysman.gcagent.addon.fetchlet.bean;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the Bean fetchlet with DiskBean as the bean class, named in every request through
 * bean.classname next to a plain prefix entry, and Disk as the row type its metric accessor
 * returns. The first and last tests go through AgentFetchletRun.collect, which starts and stops
 * the shared FetchletManager around a single call. The middle two tests call getMetric themselves
 * on a manager they start on the test's temp directory and stop in finally, so that more than one
 * collection can run while it stays started.
 */
public class BeanFetchletTest
{
    /**
     * Row object returned by getDiskUsage; the first test expects getName and getUsedMb to fill
     * the name and used_MB columns, in that order.
     */
    public static class Disk
    {
        private final String name;
        private final int used;

        Disk(String name, int used)
        {
            this.name = name;
            this.used = used;
        }

        public String getName()
        {
            return name;
        }

        public int getUsedMb()
        {
            return used;
        }
    }

    /**
     * The bean the fetchlet builds; the first test shows the collection name reaching it from
     * COLLECTION_NAME, so with COLLECTION_NAME=disks the field holds "disks".
     */
    public static class DiskBean
    {
        private final String collection;

        public DiskBean(String collectionName, String timestamp)
        {
            collection = collectionName;
        }

        public List<Disk> getDiskUsage(Properties p)
        {
            return List.of(new Disk(p.getProperty("prefix") + collection, 7),
                new Disk(p.getProperty("bean.cred.HostCreds.HostPassword.user") + "@"
                    + p.getProperty("bean.fetchlet.context.METRIC_NAME"), 9));
        }

        /**
         * The first collection sees no bean.dynamic.property.runs and returns 1; the next gets "1"
         * back and returns 2. A value that is not an integer makes parseInt throw
         * NumberFormatException.
         */
        public Integer getRuns(Properties p)
        {
            String previous = p.getProperty("bean.dynamic.property.runs");
            return (previous == null) ? 1 : Integer.parseInt(previous) + 1;
        }

        /**
         * Always null, so the test can show that a null getter result still yields a column.
         */
        public String getOwner(Properties p)
        {
            return null;
        }
    }

    @TempDir
    File tmp;

    /**
     * Every column is STRING; only the names vary, and they decide which bean getters fill the
     * columns.
     */
    private static ArrayList<Fetchlet.ColumnDesc> columns(String... names)
    {
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        for (String name : names)
            cols.add(new Fetchlet.ColumnDesc(name, Fetchlet.ColumnType.STRING, false));
        return cols;
    }

    /**
     * Class.getName gives the nested class's binary name, with a $ before DiskBean, which is the
     * form that loading a class by name expects.
     */
    private static Properties request()
    {
        Properties request = new Properties();
        request.setProperty("bean.classname", DiskBean.class.getName());
        request.setProperty("prefix", "disk-of-");
        return request;
    }

    @Test
    public void metricAccessorReturnsRowObjects() throws Exception
    {
        Properties credential = new Properties();
        credential.setProperty("user", "oracle");
        Properties environment = new Properties();
        environment.setProperty("COLLECTION_NAME", "disks");
        environment.setProperty("COLLECTION_TS", "1000");
        // AgentFetchletRun adds METRIC_NAME=disk.USAGE to this environment, and that metric name
        // selects getDiskUsage as the accessor.
        CollectionResult result = AgentFetchletRun.collect("Bean", tmp, "disk.USAGE", request(),
            columns("name", "used_MB"), TargetID.generateID("host", "h"),
            Map.of("HostCreds", new Credential("HostPassword", credential)), environment);
        assertEquals(List.of(List.of("disk-of-disks", "7"), List.of("oracle@disk.USAGE", "9")),
            AgentFetchletRun.rows(result));
    }

    @Test
    public void beanGettersFeedTheNextCollection() throws Exception
    {
        FetchletManager manager = FetchletManager.getInstance();
        manager.start(tmp.getPath());
        try
        {
            // Two collections run in one started manager; the second must see the runs value the
            // first returned, giving 1 and then 2.
            for (String expected : new String[] { "1", "2" })
            {
                Properties environment = new Properties();
                environment.setProperty("COLLECTION_NAME", "runs");
                environment.setProperty("COLLECTION_TS", expected);
                // The environment has no METRIC_NAME, so the bean's column getter getRuns runs
                // instead of a metric accessor. The context has no accounter and the credential
                // map is empty.
                CollectionResult result = manager.getMetric("Bean", request(), columns("runs"),
                    new CollectionFactory(null, null), new FetchletContext(environment, null, null, null),
                    TargetID.generateID("host", "h"), Map.of());
                assertEquals(List.of(List.of(expected)), AgentFetchletRun.rows(result));
            }
        }
        finally
        {
            manager.stop();
        }
    }

    @Test
    public void beanGetterReturningNullGivesANullColumn() throws Exception
    {
        FetchletManager manager = FetchletManager.getInstance();
        manager.start(tmp.getPath());
        try
        {
            Properties environment = new Properties();
            environment.setProperty("COLLECTION_NAME", "owner");
            environment.setProperty("COLLECTION_TS", "1");
            CollectionResult result = manager.getMetric("Bean", request(), columns("runs", "owner"),
                new CollectionFactory(null, null), new FetchletContext(environment, null, null, null),
                TargetID.generateID("host", "h"), Map.of());
            // runs is 1 because nothing earlier in this test fed a value back, and the null from
            // getOwner prints as "null" through String.valueOf in rows.
            assertEquals(List.of(List.of("1", "null")), AgentFetchletRun.rows(result));
        }
        finally
        {
            manager.stop();
        }
    }

    @Test
    public void requestWithoutBeanClassIsRefused()
    {
        Properties request = request();
        request.remove("bean.classname");
        MissingParameterException e = assertThrows(MissingParameterException.class,
            () -> AgentFetchletRun.collect("Bean", tmp, "disk.USAGE", request, columns("name"),
                TargetID.generateID("host", "h"), Map.of()));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
    }
}
