package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent's internal metrics collected on its own target: the agent target (oracle_emd) of
 * targets.xml has a collection file naming internal metrics, as any target's does; their rows and
 * a condition's alert reach the management server stand-in.
 */
class InternalMetricsCollectionTest extends StartedAgentTestBase
{
  private static final String COLLECTION = "<TargetCollection TYPE=\"oracle_emd\" NAME=\"agent1:3872\">"
      + "<CollectionItem NAME=\"internal\"><Schedule><IntervalSchedule INTERVAL=\"1\" TIME_UNIT=\"Sec\"/></Schedule>"
      + "<MetricColl NAME=\"JobSystemTaskMessages\" UPLOAD=\"1\"/><MetricColl NAME=\"TM_TargetTypes\" UPLOAD=\"1\"/>"
      + "<MetricColl NAME=\"PacketIOSummary\" UPLOAD=\"1\"><Condition COLUMN_NAME=\"Average Read Size [b]\" OPERATOR=\"GT\""
      + " WARNING=\"0\" CRITICAL=\"1000000\" MESSAGE=\"Packets read of %value% bytes\"/></MetricColl>"
      + "</CollectionItem></TargetCollection>";

  @BeforeAll
  static void startAgent() throws Exception
  {
    // as TMMain registers it before the agent's components start
    InternalMetrics.getInstance().createInternalMetric(AsynchronousJobTaskStatistics.getJobSystemTaskMessagesMetric());
    startAgent("<Target TYPE=\"oracle_emd\" NAME=\"agent1:3872\"/>\n",
        Map.of("sysman/emd/collection/oracle_emd_agent1:3872.xml", COLLECTION));
  }

  private static int requests;

  /** Sends a synchronous streamed operation (cat) and reads its reply. */
  private static void request() throws Exception
  {
    PerformStreamedOperationRequest cat = new PerformStreamedOperationRequest(-1L, "cat-job-" + ++requests, null, null, "/bin/cat",
        new ArrayList<String>(), null, null);
    assertEquals(200, post(cat, "some input\n".getBytes()).getResponseCode());
  }

  /** The number in the column of the first row (RH) of an upload. */
  private static double value(String upload, String column)
  {
    Matcher m = Pattern.compile("<CI NM=\"" + Pattern.quote(column) + "\">([0-9.E-]+)</CI>").matcher(upload);
    assertTrue(m.find(), upload);
    return Double.parseDouble(m.group(1));
  }

  @Test
  void jobSystemTaskMessagesUploadsTheAjtsLogRows() throws Exception
  {
    JobStartupNotifier.getInstance().notifyJobReceiver();
    PerformStreamedOperationRequest echo = new PerformStreamedOperationRequest(52L, "echo-job-52", null, null, "/bin/echo",
        new ArrayList<String>(Arrays.asList("internal")), null, null);
    assertEquals(200, post(echo).getResponseCode());
    assertNotNull(jobMessage("stepId=52 ", "dataType=status"), "the job did not end");

    Path ajts = Path.of(ConfigManager.getInstance().getStateDir(), "sysman/log/gcagent_ajts.log");
    String line = null;
    for (int i = 0; i < 100 && line == null; i++, Thread.sleep(100))
      line = !Files.exists(ajts) ? null
          : Files.readAllLines(ajts).stream().filter(l -> l.contains("CSV[52,2,status,")).findFirst().orElse(null);
    assertNotNull(line, "no status row of step 52 in " + ajts);
    String row = line.replaceAll(".*CSV\\[(52,2,status,[^,]*),.*", "$1");
    String upload = jobMessage("MN=\"JobSystemTaskMessages\"", row);
    assertNotNull(upload, "no rows of JobSystemTaskMessages with " + row + " uploaded");
  }

  @Test
  void targetManagerAndPacketIOMetricsUploadWhatTheAgentDid() throws Exception
  {
    // the target types the agent loaded, among them host and the agent's own (a row is the first, RH, or an RC)
    String types = jobMessage("MN=\"TM_TargetTypes\"");
    assertNotNull(types, "no rows of TM_TargetTypes uploaded");
    assertTrue(types.contains("<CI NM=\"Name\">host</CI>") || types.contains("<RC>host,"), types);
    assertTrue(types.contains("<RC>oracle_emd,oracle.sysman.core,1.0,Agent,true,")
        || types.matches("(?s).*<CI NM=\"Name\">oracle_emd</CI><CI NM=\"PluginID\">oracle.sysman.core</CI>.*"), types);

    for (int i = 0; i < 3; i++)
      request();
    // an upload from before the requests may hold the columns empty: wait for one with reads
    String io = null;
    for (int i = 0; i < 100 && io == null; i++, Thread.sleep(100))
      for (File file : oms.getUploadDir().listFiles())
      {
        String upload = Files.readString(file.toPath());
        if (upload.matches("(?s).*MN=\"PacketIOSummary\".*<CI NM=\"Average Read Size \\[b\\]\">[0-9.E-]*[1-9].*"))
          io = upload;
      }
    assertNotNull(io, "no rows of PacketIOSummary uploaded");
    assertTrue(value(io, "Average Read Size [b]") > 0, io);
  }

  @Test
  void conditionOnAnInternalMetricRaisesAnAlert() throws Exception
  {
    request();
    String alert = jobMessage("<AE ", "MN=\"PacketIOSummary\"", "SL=\"WARNING\"");
    assertNotNull(alert, "no alert of the condition on PacketIOSummary uploaded");
    assertTrue(alert.contains("AT=\"METRIC_THRESHOLD_ALERT\" CN=\"internal\"") && alert.contains("M=\"Packets read of "), alert);
  }
}
