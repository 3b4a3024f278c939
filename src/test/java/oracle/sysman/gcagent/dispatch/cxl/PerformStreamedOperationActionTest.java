/*
 * Drives operations against a running agent over HTTP and decodes the reply stream. send posts a
 * request and splits the reply into frames, each a one-byte id, a four-byte length and a
 * Java-serialized object, and assertReply checks their order: response first, output chunks, exit
 * packet last. Synchronous requests get everything back on the connection. Asynchronous ones get
 * only the response frame, so message polls the job receiver's upload directory for their output
 * and status. The asynchronous tests depend on JobStartupNotifier state: a request is refused
 * until a notification has reached the job receiver.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sysman.emSDK.agent.auth.TMNativeAgentAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;
import oracle.sysman.emSDK.agent.client.exception.JobReceiverNotNotifiedException;
import oracle.sysman.gcagent.cxl.PerformOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operations sent to the started agent's HTTP listener: a plain one runs its command as a
 * non-streamed job and answers its output and exit packet, or the failure to start it; a streamed
 * synchronous one runs the command on the request's input and streams its output and exit packet
 * back on the connection (with an SSH password scheme, over SSH on the scheme's host, the local
 * sshd as gcsshpw; a wrong password answers the authentication failure; with local host
 * credentials, as that user of this host through the stand-in nmo of the agent's home); an
 * asynchronous one is refused until the job receiver (the management server stand-in) took the
 * agent's startup message, then its output and exit status go to the job receiver; one past its
 * timeout is stopped there.
 */
class PerformStreamedOperationActionTest extends StartedAgentTestBase
{
  @BeforeAll
  static void startAgent() throws Exception
  {
    // the agent home (EMDROOT) holds the stand-in nmo
    System.setProperty("EMDROOT", AgentStateDir.layOutNmoHome(dir).toString());
    // The agent is started only after EMDROOT is set, so it starts with that home in place.
    StartedAgentTestBase.startAgent();
  }

  /** The packets of the reply: the response, then the attachment's output and exit packets. */
  private static List<Object> send(TMRequest request, byte[] input) throws Exception
  {
    // post sends the request with the given bytes as the operation's input.
    HttpURLConnection connection = post(request, input);
    // The response message is the failure detail, so a non-200 answer shows why.
    assertEquals(200, connection.getResponseCode(), connection.getResponseMessage());
    List<Object> packets = new ArrayList<Object>();
    try (DataInputStream in = new DataInputStream(connection.getInputStream()))
    {
      // read gives the frame's one-byte id, or -1 at the end of the stream, which ends the loop;
      // the id itself is not checked.
      for (int id = in.read(); id >= 0; id = in.read())
      {
        // readInt gives the body length as a big-endian int, as DataInputStream defines it.
        byte[] body = new byte[in.readInt()];
        // readFully blocks until the whole body has arrived, so a body split over several network
        // reads still decodes as one object; a stream that ends mid-frame throws EOFException.
        in.readFully(body);
        // Each body is a separately serialized object, hence a fresh ObjectInputStream for each
        // frame.
        packets.add(new ObjectInputStream(new ByteArrayInputStream(body)).readObject());
      }
    }
    return packets;
  }

  /** A reply of the response, the command's output and its exit packet with the exit code. */
  private static void assertReply(List<Object> packets, String output, int exitCode) throws Exception
  {
    // The first frame wraps the operation's response; the whole packet list is the failure
    // message, so an unexpected frame is visible.
    assertInstanceOf(PerformStreamedOperationResponse.class, ((TMResponsePacket) packets.get(0)).getResponse(), packets.toString());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Every frame between the first and the last is output, a byte array, and they are joined in
    // arrival order. With 4 frames, frames 1 and 2 are output; with only 2 frames the sublist is
    // empty and the output is "".
    for (Object packet : packets.subList(1, packets.size() - 1))
      out.write((byte[]) packet);
    assertEquals(output, out.toString());
    // The last frame must be the exit packet; any other object fails this cast.
    assertEquals(exitCode, ((JobTaskExitPacket) packets.get(packets.size() - 1)).getExitCode());
  }

  @Test
  void synchronousOperationStreamsTheCommandsOutputAndExitBack() throws Exception
  {
    PerformStreamedOperationRequest cat = new PerformStreamedOperationRequest(-1L, "cat-job", null, null, "/bin/cat",
        new ArrayList<String>(), null, null);
    // cat copies its input, so the output equals the posted bytes and the exit code is 0.
    assertReply(send(cat, "hello agent\n".getBytes()), "hello agent\n", 0);
  }

  @Test
  void operationWithAnSshPasswordSchemeRunsOnTheSchemesHostOrAnswersItsAuthenticationFailure() throws Exception
  {
    TMSSHHostInfo sshd = new TMSSHHostInfo("127.0.0.1");
    // Port 2222 replaces SSH's default 22, so the scheme's host info must carry it.
    sshd.setPort(2222);
    PerformStreamedOperationRequest id = new PerformStreamedOperationRequest(-1L, "ssh-job", null, null, "/usr/bin/id",
        new ArrayList<String>(Arrays.asList("-un")), null, new TMSSHPasswordAuthScheme("gcsshpw", "gcsshpw-Secret1", sshd));
    // id -un prints the name of the effective user, so this output shows the command ran as the
    // scheme's user and not as the agent's.
    assertReply(send(id, new byte[0]), "gcsshpw\n", 0);

    PerformStreamedOperationRequest wrong = new PerformStreamedOperationRequest(-1L, "ssh-job-wrong", null, null, "/usr/bin/id",
        new ArrayList<String>(), null, new TMSSHPasswordAuthScheme("gcsshpw", "not-the-password", sshd));
    // A wrong password gets back only the response frame, with no output or exit packet.
    List<Object> refused = send(wrong, new byte[0]);
    assertEquals(1, refused.size(), refused.toString());
    TMExchangeException failure = assertInstanceOf(TMExchangeException.class, ((TMResponsePacket) refused.get(0)).getResponse());
    // The exchange failure must wrap the authentication-specific exception, whose message names
    // user and host and whose ID is ID_AUTH_FAILURE.
    JobExecutionMgr.AuthenticatedJobExecutionException auth =
      assertInstanceOf(JobExecutionMgr.AuthenticatedJobExecutionException.class, failure.getCause());
    assertTrue(auth.getMessage().startsWith("Authentication failed for gcsshpw on 127.0.0.1"), auth.getMessage());
    assertEquals(AgentOperationMsgID.ID_AUTH_FAILURE.toString(), auth.getAuthMessageID());
  }

  @Test
  void operationWithLocalHostCredentialsRunsAsThatUser() throws Exception
  {
    // The same command with local host credentials must print the same user name, so it ran as
    // that user of this host.
    PerformStreamedOperationRequest id = new PerformStreamedOperationRequest(-1L, "nmo-job", null, null, "/usr/bin/id",
        new ArrayList<String>(Arrays.asList("-un")), null, new TMNativeAgentAuthScheme("gcsshpw", "gcsshpw-Secret1"));
    assertReply(send(id, new byte[0]), "gcsshpw\n", 0);
  }

  @Test
  void plainOperationAnswersItsCommandsOutputAndExitCode() throws Exception
  {
    Path lines = dir.resolve("lines.sh");
    Files.writeString(lines, "#!/bin/sh\necho first line\necho second line\necho third line\n");
    Path fails = dir.resolve("fails.sh");
    Files.writeString(fails, "#!/bin/sh\necho about to fail\nexit 3\n");
    // The agent runs the script path directly, so the files must be executable.
    lines.toFile().setExecutable(true);
    fails.toFile().setExecutable(true);

    // Each row holds the script, its expected output and its expected exit code; the code also
    // names the job, e.g. plain-3. A nonzero exit still gives a full reply, output then an exit
    // packet carrying 3.
    for (Object[] run : new Object[][] { { lines, "first line\nsecond line\nthird line\n", 0 }, { fails, "about to fail\n", 3 } })
    {
      assertReply(send(new PerformOperationRequest("plain-" + run[2], null, null, false, run[0].toString(),
          new ArrayList<String>(), null, null), new byte[0]), (String) run[1], (Integer) run[2]);
    }

    // Starting a command that does not exist gives a reply with no output or exit frames.
    List<Object> missing = send(new PerformOperationRequest("plain-missing", null, null, false, dir.resolve("no-such-command").toString(),
        new ArrayList<String>(), null, null), new byte[0]);
    TMExchangeException failure = assertInstanceOf(TMExchangeException.class, ((TMResponsePacket) missing.get(0)).getResponse());
    // "Cannot run program" is how the JDK's process launcher words its IOException; the failure
    // carries that text and the path.
    assertTrue(failure.getMessage().contains("Cannot run program \"" + dir.resolve("no-such-command") + "\""), failure.getMessage());
    // The size is checked after the message, so a failure shows the exception text first.
    assertEquals(1, missing.size(), missing.toString());
  }

  @Test
  void asynchronousOperationWaitsForTheJobReceiverThenReportsToIt() throws Exception
  {
    // Unlike the -1 requests, this one carries step id 42 and is answered asynchronously.
    PerformStreamedOperationRequest echo = new PerformStreamedOperationRequest(42L, "echo-job", null, null, "/bin/echo",
        new ArrayList<String>(Arrays.asList("from", "job", "42")), null, null);
    String repositoryUrl = ConfigManager.getInstance().getProperty("REPOSITORY_URL");
    // A ServerSocket on port 0 takes a free port and is closed at the end of the block, so nothing
    // listens at the URL pointed to. The notification that follows therefore cannot reach the job
    // receiver.
    try (ServerSocket socket = new ServerSocket(0))
    {
      ConfigManager.getInstance().setProperty("REPOSITORY_URL", "http://127.0.0.1:" + socket.getLocalPort() + "/empbs/upload");
    }
    JobStartupNotifier.getInstance().notifyJobReceiver();
    List<Object> refused = send(echo, new byte[0]);
    // While the job receiver has not been notified, the response frame carries
    // JobReceiverNotNotifiedException.
    assertInstanceOf(JobReceiverNotNotifiedException.class, ((TMResponsePacket) refused.get(0)).getResponse());

    // The original URL is restored, so the retried notification reaches the job receiver and later
    // tests find it set.
    ConfigManager.getInstance().setProperty("REPOSITORY_URL", repositoryUrl);
    JobStartupNotifier.getInstance().notifyJobReceiver();
    assertTrue(JobStartupNotifier.getInstance().isJobReceiverNotified());
    List<Object> packets = send(echo, new byte[0]);
    // Only the response frame comes back; output and status go to the job receiver.
    assertEquals(1, packets.size(), packets.toString());
    assertInstanceOf(PerformStreamedOperationResponse.class, ((TMResponsePacket) packets.get(0)).getResponse());

    // The startup message uses step 0, sequence 0. A step's own messages number from 1: output is
    // 1, status is 2.
    String startup = message(0, "startup");
    assertTrue(startup.startsWith("stepId=0 sequenceNumber=0 dataType=startup"), startup);
    assertEquals("stepId=42 sequenceNumber=1 dataType=output\nfrom job 42\n", message(42, "output"));
    String exit = message(42, "status");
    assertTrue(exit.startsWith("stepId=42 sequenceNumber=2 dataType=status exitStatus=0 processLifespan="), exit);
    // 12 is the byte count of echo's output "from job 42\n": 4 + 1 + 3 + 1 + 2 + 1 newline.
    assertTrue(exit.contains("processOutputVolume=12"), exit);

    List<Object[]> summary = new ArrayList<Object[]>();
    // metricValues passes each row to the consumer; the last row collected is taken as this
    // task's, with column 4 matching the 12 bytes of output.
    AsynchronousJobTaskStatistics.getJobSystemTaskSummaryMetric().metricValues(summary::add);
    Object[] row = summary.get(summary.size() - 1);
    assertEquals(42L, row[0]);
    assertEquals(true, row[2]);
    assertEquals(12L, row[4]);
    List<Object[]> messages = new ArrayList<Object[]>();
    AsynchronousJobTaskStatistics.getJobSystemTaskMessagesMetric().metricValues(messages::add);
    // The messages metric must hold a row with step 42 in column 0 and "status" in column 2.
    assertTrue(messages.stream().anyMatch(m -> Long.valueOf(42L).equals(m[0]) && "status".equals(m[2])),
               "no message row of step 42's status");
  }

  @Test
  void asynchronousOperationEndsWithinItsTimeoutOrIsStoppedAtIt() throws Exception
  {
    JobStartupNotifier.getInstance().notifyJobReceiver();
    PerformStreamedOperationRequest echo = new PerformStreamedOperationRequest(43L, "echo-job-43", null, null, "/bin/echo",
        new ArrayList<String>(Arrays.asList("within")), null, null);
    // Timeouts: echo, with 30, ends well within it; both sleeps of 30 have a timeout of 1 and must
    // be stopped; the last also defers its spawn.
    echo.setTimeout(30);
    PerformStreamedOperationRequest sleep = new PerformStreamedOperationRequest(44L, "sleep-job-44", null, null, "/bin/sleep",
        new ArrayList<String>(Arrays.asList("30")), null, null);
    sleep.setTimeout(1);
    PerformStreamedOperationRequest deferred = new PerformStreamedOperationRequest(45L, "sleep-job-45", null, null, "/bin/sleep",
        new ArrayList<String>(Arrays.asList("30")), null, null);
    deferred.setTimeout(1);
    deferred.setDeferringSpawn(true);

    assertInstanceOf(PerformStreamedOperationResponse.class, ((TMResponsePacket) send(echo, new byte[0]).get(0)).getResponse());
    assertInstanceOf(PerformStreamedOperationResponse.class, ((TMResponsePacket) send(sleep, new byte[0]).get(0)).getResponse());
    assertInstanceOf(PerformStreamedOperationResponse.class, ((TMResponsePacket) send(deferred, new byte[0]).get(0)).getResponse());
    String within = message(43, "status");
    assertTrue(within.startsWith("stepId=43 sequenceNumber=2 dataType=status exitStatus=0 "), within);
    // stopped at its timeout (SIGTERM), well before sleep's 30 seconds, as the abort the job system reports
    String past = message(44, "status");
    // 143 is 128 + 15, the shell's convention for a process ended by signal 15, SIGTERM. Sequence
    // 1 means no output message came before the status.
    assertTrue(past.startsWith("stepId=44 sequenceNumber=1 dataType=status exitStatus=143 processLifespan="), past);
    // The lifespan parsed from the message must be below 10000, so the stop cannot have waited for
    // the sleep to end.
    assertTrue(Long.parseLong(past.replaceAll("(?s).*processLifespan=(\\d+).*", "$1")) < 10000L, past);
    assertTrue(past.contains("errorMessage=Remote operation stopped"), past);
    String deferredPast = message(45, "status");
    // A deferred spawn is stopped the same way, with the same status.
    assertTrue(deferredPast.startsWith("stepId=45 sequenceNumber=1 dataType=status exitStatus=143 processLifespan="), deferredPast);
  }

  /** The job receiver's message of the given step and type, waited for up to 20 seconds. */
  private static String message(long stepId, String dataType) throws Exception
  {
    // 200 rounds with 100 ms sleeps give the 20 seconds; only files whose names start with "job"
    // are read.
    for (int i = 0; i < 200; i++)
    {
      for (File file : oms.getUploadDir().listFiles((d, name) -> name.startsWith("job")))
      {
        String message = Files.readString(file.toPath());
        // The space after the step id keeps step 4 from matching 42, and the space before dataType
        // anchors the key.
        if (message.startsWith("stepId=" + stepId + " ") && message.contains(" dataType=" + dataType))
          return message;
      }
      Thread.sleep(100);
    }
    // No matching message appeared within the wait.
    throw new AssertionError("no " + dataType + " message of step " + stepId);
  }
}
