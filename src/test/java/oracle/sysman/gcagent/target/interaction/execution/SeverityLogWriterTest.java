package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The severity log: a severity change handed to the writer is appended to a partition file under
 * the state directory and read back as a row of the SeverityLogRecords internal metric.
 */
class SeverityLogWriterTest
{
  @TempDir
  Path stateDir;

  @Test
  void severityChangeIsLoggedAndReadBack() throws Exception
  {
    // The log directory is fixed when the class is loaded, so the state directory is set first.
    System.setProperty("EMSTATE", stateDir.toString());
    SeverityLogWriter writer = new SeverityLogWriter();
    // The writer thread must be waiting for posts before the first one comes, as at agent start.
    Thread.sleep(500);
    long ts = 1700000000000L;
    writer.enqueueSeverityRecord(TargetID.generateID("host", "h1"), "Load", "cpu0", ts,
                                 AlertType.METRIC_THRESHOLD_ALERT, AlertSeverity.SEVERITY_CRITICAL,
                                 "over 95");

    MetricProjection reader = InternalMetrics.getMetricDefn("SeverityLogRecords");
    List<Object[]> rows = new ArrayList<Object[]>();
    reader.metricValues(rows::add);

    assertEquals(1, rows.size());
    Object[] row = rows.get(0);
    assertEquals(TargetID.generateID("host", "h1"), row[0]);
    assertEquals("Load", row[1]);
    assertEquals("cpu0", row[2]);
    assertEquals(new Date(ts), row[3]);
    assertEquals("METRIC_THRESHOLD_ALERT", row[4]);
    assertEquals(AlertSeverity.SEVERITY_CRITICAL.toString(), row[5]);
    assertEquals("over 95", row[6]);
    File[] partitions = stateDir.resolve("sysman/emd/state/severityTraceRecords").toFile()
        .listFiles((dir, name) -> name.startsWith("severity_"));
    assertTrue(partitions != null && partitions.length == 1);
  }
}
