package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started agent (TMMain in a child JVM) answers the client's status, and stops on its stop.
 */
class HTTPLifecycleStopTest
{
  @TempDir
  Path tmp;

  @Test
  void statusThenStopEndsTheAgent() throws Exception
  {
    Path state = tmp.resolve("state");
    HTTPListenerTest.writeStateDir(state, "http");
    Path log = tmp.resolve("agent.out");
    Process agent = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                       "-DEMSTATE=" + state, "-cp", System.getProperty("java.class.path"),
                                       "oracle.sysman.gcagent.tmmain.TMMain")
      .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    try {
      for (int i = 0; i < 300 && !Files.readString(log).contains("Agent is up and running"); i++)
        Thread.sleep(100);

      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      int statusCode;
      int stopCode;
      try {
        statusCode = EmdCtl.run(new String[] { "status", "agent" });
        stopCode = EmdCtl.run(new String[] { "stop", "agent" });
      }
      finally {
        System.setOut(out);
      }
      assertEquals(0, statusCode, Files.readString(log));
      assertTrue(printed.toString().contains("Agent is Running and Ready"), printed.toString());
      assertEquals(0, stopCode);
      assertTrue(printed.toString().contains("Agent is stopped"), printed.toString());
      assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, agent.exitValue());
      assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Agent shutdown is complete"));
    }
    finally {
      agent.destroyForcibly();
    }
  }
}
