/*
 * The agent's collection of a log metric hands the metric's conditions to its fetchlet: a target
 * type whose LogFileMonitoring metric is collected by LogMonitoringFetchlet, a target of it and a
 * collection file whose condition names the log file and its pattern by key columns.
 * CollectionManager runs the collection, and the fetchlet, which without the condition would have
 * no file to look at, refuses the condition's log directory that does not exist: the agent queues
 * the metric's collection error for upload.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogConditionCollectionTest
{
  @TempDir
  Path dir;

  @Test
  void collectionHandsTheConditionsToTheLogFetchlet() throws Exception
  {
    StringBuilder columns = new StringBuilder("<TableDescriptor>");
    for (String name : new String[] { "file", "match", "ignore", "ts", "count", "msg", "ts2", "ts3" })
      columns.append("<ColumnDescriptor NAME=\"" + name + "\" TYPE=\"" + (name.equals("count") ? "NUMBER" : "STRING")
          + "\" IS_KEY=\"" + name.equals("file") + "\"/>");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"gcagent_logs\"><Metric NAME=\"LogFileMonitoring\" TYPE=\"TABLE\">"
        + columns + "</TableDescriptor><QueryDescriptor FETCHLET_ID=\"LogMonitoringFetchlet\">"
        + ReceiveletAgent.property("_collInterval", "60") + "</QueryDescriptor></Metric></TargetMetadata>";
    String collection = "<TargetCollection TYPE=\"gcagent_logs\" NAME=\"app\"><CollectionItem NAME=\"LogColl\">"
        + "<MetricColl NAME=\"LogFileMonitoring\" UPLOAD_IF_SEVERITY=\"WARNING\">"
        + "<Condition COLUMN_NAME=\"count\" OPERATOR=\"GT\" CRITICAL=\"0\">"
        + "<KeyColumn COLUMN_NAME=\"log_file_name\">" + dir.resolve("nodir/app.log") + "</KeyColumn>"
        + "<KeyColumn COLUMN_NAME=\"log_file_match_pattern\">ERROR</KeyColumn>"
        + "</Condition></MetricColl></CollectionItem></TargetCollection>";
    ReceiveletAgent agent = new ReceiveletAgent(dir, Map.of("gcagent_logs", type),
        "  <Target TYPE=\"gcagent_logs\" NAME=\"app\"/>\n", Map.of("gcagent_logs_app", collection));
    agent.start();
    try
    {
      List<FetchletException> exceptions = new ArrayList<FetchletException>();
      CollectionManager.getInstance().runCollection(TargetID.generateID("gcagent_logs", "app"), "LogColl", exceptions);
      String alert = agent.upload("AE", "The log file path provided does not exist");
      assertNotNull(alert);
      assertTrue(alert.contains("MN=\"LogFileMonitoring\" SL=\"CRITICAL\" AT=\"METRIC_COLLECTION_ALERT\""), alert);
      assertEquals(List.of(), exceptions);
    }
    finally
    {
      agent.shutdown();
    }
  }
}
