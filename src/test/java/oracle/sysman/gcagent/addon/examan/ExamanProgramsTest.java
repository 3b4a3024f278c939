/*
 * Runs the four examan programs from their main, each in a child JVM (they call System.exit), on
 * the stand-in rack under stubs/examan: its bin directory first on PATH and its hosts file as the
 * JVM's name lookup, so every host the programs reach is this machine or 127.0.0.0/8.
 */
package oracle.sysman.gcagent.addon.examan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExamanProgramsTest {
  private static final String PKG = "oracle.sysman.gcagent.addon.examan.";
  private static final File RACK = new File("stubs/examan").getAbsoluteFile();
  private static final File RESOURCES = new File("012_examan/src/main/resources").getAbsoluteFile();

  @TempDir
  Path tmp;

  private int exit;

  private String run(String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
            "-Djdk.net.hosts.file=" + new File(RACK, "rack/hosts"), PKG + mainClass));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("PATH", new File(RACK, "bin") + File.pathSeparator
            + (System.getenv("PATH") == null ? "/usr/local/bin:/usr/bin:/bin" : System.getenv("PATH")));
    pb.environment().put("EXAMAN_RACK_HOSTS", new File(RACK, "rack/hosts").toString());
    Process p = pb.start();
    byte[] out = p.getInputStream().readAllBytes();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    exit = p.exitValue();
    return new String(out, StandardCharsets.UTF_8);
  }

  @Test
  public void discoverWritesExamanAndTargetsXml() throws Exception {
    String out = run("discover.Discover", "-run=discover", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-sw_host=localhost", "-sw_user=root", "-output_directory=" + tmp);
    assertTrue(out.contains("<Targets"), out);
    assertTrue(Files.exists(tmp.resolve("examan.xml")));
    assertTrue(Files.readString(tmp.resolve("targets.xml")).contains("<Targets"));
  }

  @Test
  public void discoverWithoutRequiredOptionPrintsUsage() throws Exception {
    String out = run("discover.Discover", "-run=discover", "-es=exadata");
    assertTrue(out.contains("Required argument -cn_"), out);
    assertTrue(out.contains("Discover Argument Summary"), out);
    assertEquals(0, exit);
  }


  @Test
  public void preChecksComputeConnect() throws Exception {
    String ok = run("diag.exadata.ExamanPreChecks", "run=compute_connect", "cn_host=localhost", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(ok.contains("[1] OK: "), ok);
    String bad = run("diag.exadata.ExamanPreChecks", "run=compute_connect", "cn_host=127.0.0.99", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(bad.contains("[1] ERROR: "), bad);
    String usage = run("diag.exadata.ExamanPreChecks");
    assertTrue(usage.contains("ERROR: Usage: run="), usage);
  }


  @Test
  public void diagWithoutRunTypeExitsWithUsage() throws Exception {
    String out = run("diag.exadata.ExadataExamanDiag", "-examan_precheck_xml=x.xml");
    assertTrue(out.contains("ERROR: Missing run_type arg."), out);
    assertEquals(1, exit);
  }

}
