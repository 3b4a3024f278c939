/*
 * Computed columns and execution descriptors on the started agent, REPOSITORY_URL on the management
 * server stand-in: OS command scripts of the test give a disk table (used) and a size table that
 * lacks one of its disks; a metric's COMPUTE_EXPR column, a metric that joins the two tables (with
 * a ComputeColumn), an outer join and a join of ten by ten rows on a range condition go up in the
 * uploaded rows. A real-time request that may use the cache runs the join and leaves the metric
 * without a cache override.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import oms.ManagementServer;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one agent and one management server for the whole class, since the agent's singletons
 * allow one start per JVM. The tests then read the rows that the collection every second uploaded
 * to the server.
 */
class ExecutionDescriptorCollectionTest
{
  @TempDir
  static Path dir;

  static ManagementServer oms;
  static ReceiveletAgent agent;

  private static String column(String name, String attributes)
  {
    return "<ColumnDescriptor NAME=\"" + name + "\" " + attributes + "/>";
  }

  private static String metric(String name, String columns, String descriptor)
  {
    // The key column disk always comes first, so the comma-separated values in the uploaded rows
    // follow the order disk, then the given columns.
    return "<Metric NAME=\"" + name + "\" TYPE=\"TABLE\"><TableDescriptor>" + column("disk", "TYPE=\"STRING\" IS_KEY=\"TRUE\"")
        + columns + "</TableDescriptor>" + descriptor + "</Metric>";
  }

  private static String script(String script)
  {
    // The OS fetchlet runs the script from the temporary directory and splits each output line at
    // "|" into the table's columns in order, so "disk2|7|50" fills disk, used and size.
    return "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/bin/sh")
        + ReceiveletAgent.property("script", script) + ReceiveletAgent.property("scriptLoc", dir.toString())
        + ReceiveletAgent.property("delimiter", "|") + "</QueryDescriptor>";
  }

  private static String join(String attributes, String computeColumn)
  {
    // Both metrics are fetched with GetTable and then joined on equal disk keys. The
    // ComputeColumn, when given, goes inside JoinTables so it is computed on the joined rows.
    return "<ExecutionDescriptor><GetTable NAME=\"diskUsage\"/><GetTable NAME=\"diskSize\"/><JoinTables NAME=\"space\" "
        + attributes + "><Table NAME=\"diskUsage\"/><Table NAME=\"diskSize\"/><Where LEFT_TABLE=\"diskUsage\" LEFT_COLUMN=\"disk\""
        + " OPERATOR=\"EQ\" RIGHT_TABLE=\"diskSize\" RIGHT_COLUMN=\"disk\"/>" + computeColumn + "</JoinTables></ExecutionDescriptor>";
  }

  @BeforeAll
  static void startAgent() throws Exception
  {
    // disk3 appears here but not in size.sh; the inner join drops it, and the outer join keeps it.
    Files.writeString(dir.resolve("usage.sh"), "printf 'disk1|40\\ndisk2|7\\ndisk3|5\\n'\n");
    Files.writeString(dir.resolve("size.sh"), "printf 'disk1|100\\ndisk2|50\\n'\n");
    Files.writeString(dir.resolve("both.sh"), "printf 'disk1|40|100\\ndisk2|7|50\\n'\n");
    // "${i}0" appends a zero to i, so the used values are 10, 20, ..., 100.
    Files.writeString(dir.resolve("ten.sh"), "for i in 1 2 3 4 5 6 7 8 9 10; do echo \"d$i|${i}0\"; done\n");
    // Sizes 1 to 9 are all below every used value, so only s10 (15) can be greater than anything,
    // and only used 10 is below it.
    Files.writeString(dir.resolve("spare.sh"), "for i in 1 2 3 4 5 6 7 8 9; do echo \"s$i|$i\"; done; echo 's10|15'\n");
    String used = column("used", "TYPE=\"NUMBER\"");
    String size = column("size", "TYPE=\"NUMBER\"");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"disk_host\">" + metric("diskUsage", used, script("usage.sh"))
        + metric("diskSize", size, script("size.sh"))
        + metric("diskPct", used + size + column("pct", "TYPE=\"NUMBER\" COMPUTE_EXPR=\"used * 100 / size\""), script("both.sh"))
        + metric("diskSpace", used + size + column("free", "TYPE=\"NUMBER\""),
            join("", "<ComputeColumn NAME=\"free\" COMPUTE_EXPR=\"size - used\"/>"))
        + metric("diskAll", used + size, join("OUTER=\"TRUE\"", "")) + metric("diskTen", used, script("ten.sh"))
        + metric("spare", size, script("spare.sh")) + metric("diskFits", used + size, "<ExecutionDescriptor><GetTable"
            + " NAME=\"diskTen\"/><GetTable NAME=\"spare\"/><JoinTables NAME=\"fits\"><Table NAME=\"diskTen\"/><Table NAME=\"spare\"/>"
            + "<Where LEFT_TABLE=\"diskTen\" LEFT_COLUMN=\"used\" OPERATOR=\"LT\" RIGHT_TABLE=\"spare\" RIGHT_COLUMN=\"size\"/>"
            + "</JoinTables></ExecutionDescriptor>") + "</TargetMetadata>";
    // Only these four metrics are scheduled and uploaded. diskUsage, diskSize, diskTen and spare
    // are only read through the GetTable steps.
    String collection = "<TargetCollection TYPE=\"disk_host\" NAME=\"host1\"><CollectionItem NAME=\"disks\">"
        + "<Schedule><IntervalSchedule INTERVAL=\"1\" TIME_UNIT=\"Sec\"/></Schedule><MetricColl NAME=\"diskPct\" UPLOAD=\"1\"/>"
        + "<MetricColl NAME=\"diskSpace\" UPLOAD=\"1\"/><MetricColl NAME=\"diskAll\" UPLOAD=\"1\"/>"
        + "<MetricColl NAME=\"diskFits\" UPLOAD=\"1\"/></CollectionItem></TargetCollection>";
    oms = ManagementServer.start(0, 0);
    // The constructor appends a REPOSITORY_URL that points at a closed port.
    agent = new ReceiveletAgent(dir, Map.of("disk_host", type), "<Target TYPE=\"disk_host\" NAME=\"host1\"/>",
        Map.of("disk_host_host1", collection));
    Path props = agent.stateDir.resolve("sysman/config/emd.properties");
    Files.writeString(props, Files.readString(props).replaceAll("REPOSITORY_URL=.*",
        "REPOSITORY_URL=http://127.0.0.1:" + oms.getHttpPort() + "/empbs/upload"));
    agent.start();
  }

  @AfterAll
  static void stopAgent() throws Exception
  {
    // Guards against a startup that failed before these fields were set.
    if (agent != null)
      agent.shutdown();
    if (oms != null)
      oms.stop();
  }

  private static String uploaded(String metric) throws Exception
  {
    // Waits up to ten seconds for a stored upload that holds a DC element naming the metric.
    String rows = ReceiveletAgent.upload(oms.getUploadDir().toPath(), "DC", "MN=\"" + metric + "\"");
    assertNotNull(rows, "no rows of " + metric + " uploaded");
    return rows;
  }

  @Test
  void computedColumnHasTheComputedValue() throws Exception
  {
    String rows = uploaded("diskPct");
    // The first row, disk1, is in the header: 40*100/100 = 40. The second row, disk2, gives
    // 7*100/50 = 14.
    assertTrue(rows.contains("<CI NM=\"size\">100</CI><CI NM=\"pct\">40</CI></RH><RC>disk2,7,50,14</RC>"), rows);
  }

  @Test
  void joinedTablesGiveTheJoinedRows() throws Exception
  {
    String rows = uploaded("diskSpace");
    // free = size - used gives 100-40 = 60 and 50-7 = 43. disk3 has no size, so the RS ends after
    // disk2.
    assertTrue(rows.contains("<RH><CI NM=\"disk\">disk1</CI><CI NM=\"used\">40</CI><CI NM=\"size\">100</CI><CI NM=\"free\">60</CI></RH>"
        + "<RC>disk2,7,50,43</RC></RS>"), rows);
  }

  @Test
  void outerJoinKeepsTheKeyTheOtherTableLacks() throws Exception
  {
    String rows = uploaded("diskAll");
    // disk3 stays with an empty size value, giving the trailing comma.
    assertTrue(rows.contains("<RC>disk2,7,50</RC><RC>disk3,5,</RC></RS>"), rows);
  }

  @Test
  void rangeJoinOfTenByTenRowsKeepsThePairsThatMeetIt() throws Exception
  {
    String rows = uploaded("diskFits");
    // Of the 100 pairs, only used 10 < size 15 meets LT, so that single row is the header and the
    // RS ends right after it.
    assertTrue(rows.contains("<CI NM=\"used\">10</CI><CI NM=\"size\">15</CI></RH></RS>"), rows);
  }

  @Test
  void useCacheRequestOfAJoinLeavesNoCacheOverride() throws Exception
  {
    // Waiting for an upload means the scheduled collection has run before the real-time request.
    uploaded("diskSpace");
    TargetID host = TargetID.generateID("disk_host", "host1");
    Properties request = new Properties();
    request.setProperty(RTMCollection.COLLECTION_METHOD, RTMCollection.METHOD.USE_CACHE.name());
    CollectionResult rows = RTMCollection.getRTMRequest(host, "diskSpace", request, null, null);
    // Two rows: disk1 and disk2 from the inner join.
    assertEquals(2, rows.CollectionResultRowCnt());
    assertFalse(TargetManager.getInstance().getTarget(host).getMetric(new DataItemId("diskSpace")).getCacheOverride());
  }

  @Test
  void requestWithoutPropertiesRunsWithNoTimeout() throws Exception
  {
    // Null request properties must still run; both.sh gives two rows.
    CollectionResult rows = RTMCollection.getRTMRequest(TargetID.generateID("disk_host", "host1"), "diskPct", null, null, null);
    assertEquals(2, rows.CollectionResultRowCnt());
  }
}
