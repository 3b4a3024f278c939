/*
 * Uploads: an alert the collection reports is written to the sending directory in its upload
 * envelope and posted to the management server stand-in, which stores it; while the server cannot
 * be reached the uploads wait, and they go once it can, alerts first; upload-on-demand files are
 * dropped unsent; a new upload goes after those a previous run left waiting; the listeners of an
 * upload's category are told once it was sent.
 */
package oracle.sysman.gcagent.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import oms.ManagementServerTestBase;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType;
import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.mbl.MblMessage;
import oracle.sysman.gcagent.mbl.MetadataMbl;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.logging.LoggingManager;

import org.junit.jupiter.api.Test;

/**
 * Drives the upload manager end to end. Alerts go in through a response handler's reportAlert, and
 * metadata goes in through uploadToDefinitionChannel. Each test then polls two places: the
 * server's upload directory, where posted bodies appear as upload1.xml, upload2.xml and so on in
 * arrival order, and the agent's sending directory under stateDir, which empties once every queued
 * file is gone. The manager is the shared instance from getInstance. The stored numbers each test
 * expects count from 1 within that test.
 */
class UploadManagerTest extends ManagementServerTestBase
{
  /**
   * Builds one critical metric-threshold alert on host h1 for Load/cpuUtil. Only the message
   * differs between calls, so the assertions can pick out a given alert in the stored text.
   */
  private static AlertDescription alert(String message)
  {
    return new AlertDescription(TargetID.generateID("host", "h1"), "Load", "cpuUtil", AlertSeverity.SEVERITY_CRITICAL, message,
                                null, AlertType.METRIC_THRESHOLD_ALERT, "LoadColl");
  }

  /**
   * Reports a single alert through a newly made response handler rather than calling the manager
   * directly.
   */
  private static void reportAlert(String message)
  {
    ResponseHandler.newResponseHandler(LoggingManager.getLogger(UploadManagerTest.class)).reportAlert(Collections.singletonList(alert(message)));
  }

  /**
   * Reads the n-th body the server stored, decoded as UTF-8. n counts from 1 in arrival order.
   */
  private String stored(int n) throws Exception
  {
    return new String(Files.readAllBytes(new File(oms.getUploadDir(), "upload" + n + ".xml").toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Checks the condition up to 100 times, 100 ms apart, so it waits about 10 seconds at most, then
   * returns one final check. A condition still false fails the caller's assertTrue instead of
   * hanging the test.
   */
  private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    return condition.getAsBoolean();
  }

  @Test
  void reportedAlertIsPostedToTheManagementServerInItsEnvelope() throws Exception
  {
    reportAlert("over 95");

    File stored = new File(oms.getUploadDir(), "upload1.xml");
    assertTrue(waitFor(stored::isFile));
    // The stored file appearing does not mean the manager has finished, so this also waits until
    // no unsent severities remain.
    assertTrue(waitFor(() -> !UploadManager.getInstance().anyUnsentSeverities()));
    String upload = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
    // The body must keep its envelope: an UP root with a timestamp attribute, then the agent URL
    // and the DATA type, with the alert text inside.
    assertTrue(upload.startsWith("<UP OPV=\"12.1.0.1.0\" MTS=\""), upload);
    assertTrue(upload.contains(" EU=\"http://127.0.0.1:3872/emd/main/\" UT=\"DATA\""), upload);
    assertTrue(upload.contains("over 95") && upload.endsWith("</UP>"), upload);
    // After a successful post the file leaves the sending directory, which must now be empty.
    assertEquals(0, stateDir.resolve("sysman/emd/upload/sending").toFile().list().length);
  }

  @Test
  void uploadsWaitWhileTheServerIsUnreachableThenGoAlertsFirst() throws Exception
  {
    int closedPort;
    // Binds a free loopback port and closes the socket at once, leaving a port number with nothing
    // listening, so posts to it fail.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      closedPort = socket.getLocalPort();
    }
    // With the agent pointed at that closed port, the metadata and alert below stay queued in the
    // sending directory.
    writeSettings(closedPort);
    UploadManager.getInstance().uploadToDefinitionChannel(new MetadataMbl("TargetInfo", new AlertMbl(alert("defined")), "h1"));
    reportAlert("disk full");
    Path sending = stateDir.resolve("sysman/emd/upload/sending");
    // A file with the uplo_ prefix is put in the sending directory by hand. Because it never
    // reaches the server, only two uploads end up stored.
    Files.write(sending.resolve("uplo_P0_S0_I99.xml"), "<UP/>".getBytes(StandardCharsets.UTF_8));
    // Gives the sender half a second to try and fail. After that, the alert's severity must still
    // count as unsent.
    Thread.sleep(500);
    assertTrue(UploadManager.getInstance().anyUnsentSeverities());

    writeSettings(oms.getHttpPort());
    // Settings point back at the server's real port, and an upload is asked for now rather than
    // waiting for the next one.
    UploadManager.getInstance().uploadNow(1);
    assertTrue(waitFor(() -> sending.toFile().list().length == 0));
    // The alert was queued after the metadata, yet it is stored first and holds no MD element. The
    // TargetInfo metadata comes second.
    assertTrue(stored(1).contains("disk full") && !stored(1).contains("<MD"), stored(1));
    assertTrue(stored(2).contains("<MD NM=\"TargetInfo\""), stored(2));
    assertFalse(new File(oms.getUploadDir(), "upload3.xml").exists());
    assertFalse(UploadManager.getInstance().anyUnsentSeverities());
  }

  @Test
  void aNewUploadGoesAfterTheUploadsAPreviousRunLeftWaiting() throws Exception
  {
    // Seeds the sending directory with an upld_ file, numbered I1000, before anything new is
    // queued.
    Path sending = Files.createDirectories(stateDir.resolve("sysman/emd/upload/sending"));
    Files.write(sending.resolve("upld_P1_S0_I1000.xml"), "<UP>left waiting</UP>".getBytes(StandardCharsets.UTF_8));
    UploadManager.getInstance().uploadToDefinitionChannel(new MetadataMbl("TargetInfo", new AlertMbl(alert("defined")), "h1"));

    // Once the directory is empty, the old file must be the first stored body, byte for byte, and
    // the new metadata the second.
    assertTrue(waitFor(() -> sending.toFile().list().length == 0));
    assertEquals("<UP>left waiting</UP>", stored(1));
    assertTrue(stored(2).contains("<MD NM=\"TargetInfo\""), stored(2));
  }

  @Test
  void theListenersOfAnUploadsCategoryAreToldItWasSent() throws Exception
  {
    // The listener may be called on a thread other than the test's, so events go into a list that
    // can be read safely while the test polls.
    List<UploadEvent> events = new CopyOnWriteArrayList<UploadEvent>();
    // The category registered here is the same one the message properties below return, which ties
    // the sent event to this listener.
    UploadManager.getInstance().addListener("UPLOAD_DYN_PROP", new UploadAdapter() {
      @Override
      public void upload(UploadEvent event)
      {
        events.add(event);
      }
    });
    MblMessage.MessageProperties properties = new MblMessage.MessageProperties() {
      @Override
      public Map<String, String> getUploadMessageProperties()
      {
        return Map.of("__T_NAME_", "h1", "__T_TYPE_", "host");
      }

      @Override
      public String getUploadCategoryName()
      {
        return "UPLOAD_DYN_PROP";
      }
    };
    // The alert payload is subclassed only so it returns these properties, carrying the category
    // and the target name and type with the upload.
    UploadManager.getInstance().uploadToDefinitionChannel(new MetadataMbl("DynamicProperties", new AlertMbl(alert("defined")) {
      @Override
      public MblMessage.MessageProperties getMessageProperties()
      {
        return properties;
      }
    }, "h1"));

    // Exactly one event is expected, with a SUCCESS result and the target name taken from the
    // properties.
    assertTrue(waitFor(() -> events.size() == 1));
    assertEquals(UploadManager.UPLOAD_RESULT.SUCCESS, events.get(0).getResult());
    assertEquals("h1", events.get(0).getProperties().get("__T_NAME_"));
  }
}
