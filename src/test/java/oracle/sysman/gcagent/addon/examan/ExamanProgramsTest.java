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
  private static final File ROOT = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
  private static final File RACK = new File(ROOT, "stubs/examan");
  private static final File RESOURCES = new File(ROOT, "012_examan/src/main/resources");

  @TempDir
  Path tmp;

  private int exit;

  private String run(String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").toString(), "-cp", System.getProperty("java.class.path"),
            "-Djdk.net.hosts.file=" + new File(RACK, "rack/hosts"), PKG + mainClass));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(tmp.toFile());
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
            "-sw_host=localhost", "-sw_user=root", "-inc_all_nodes=true", "-output_directory=" + tmp,
            "-onecommand_path=" + new File(RACK, "rack/onecommand/databasemachine.xml"));
    assertTrue(out.contains("<Target TYPE=\"oracle_si_server_map\" NAME=\"exa01db01.example.com\">"), out);
    assertTrue(Files.readString(tmp.resolve("examan.xml")).contains("<CellNode>"));
    assertTrue(Files.readString(tmp.resolve("targets.xml")).contains("NAME=\"exa01celadm03.example.com\""));
    try (java.util.stream.Stream<Path> files = Files.list(tmp)) {
      assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("examan-\\d+\\.html")));
    }
    String stored = run("discover.Discover", "-run=get_examan_data", "-type=target", "-output_directory=" + tmp);
    assertTrue(stored.contains("NAME=\"exa01celadm03.example.com\""), stored);
    String locations = run("discover.Discover", "-run=last_rack_locations", "-output_directory=" + tmp);
    assertTrue(locations.contains("exa01celadm03|6|2") && locations.contains("exa01db01|16|1"), locations);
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
    String unknown = run("diag.exadata.ExamanPreChecks", "run=no_such_check", "cn_host=localhost");
    assertTrue(unknown.contains("[1] ERROR: NO matching method in called: no_such_check"), unknown);
  }

  @Test
  public void diagWithoutRunTypeExitsWithUsage() throws Exception {
    String out = run("diag.exadata.ExadataExamanDiag", "-examan_precheck_xml=x.xml");
    assertTrue(out.contains("ERROR: Missing run_type arg."), out);
    assertEquals(1, exit);
  }

  @Test
  public void discoverGetStaticDataReadsTheFile() throws Exception {
    Path file = tmp.resolve("catalog.xml");
    Files.writeString(file, "<?xml version=\"1.0\"?>\n<catalog>\n  <RACK1>\n    <MACHINETYPES>X7-2 Eighth Rack</MACHINETYPES>\n"
            + "    <RACK_SERIAL>AK0001</RACK_SERIAL>\n"
            + "  </RACK1>\n</catalog>\n");
    String out = run("discover.Discover", "-run=get_static_data", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-file=" + file, "-output_directory=" + tmp);
    assertTrue(out.contains("RACK_SERIAL=AK0001"), out);
    assertTrue(Files.readString(tmp.resolve("examan-static-data.txt")).contains("AK0001"));
  }

  @Test
  public void diagBatchWritesTextAndXmlReports() throws Exception {
    for (String format : new String[] { "text", "xml" }) {
      Path report = tmp.resolve("precheck." + format);
      run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-match_command=all",
              "-examan_precheck_xml=" + new File(RESOURCES, "exadata_prediscovery_check.xml"),
              "-input_file=" + new File(RESOURCES, "exadata_prediscovery_input_file.txt"),
              "-output_format=" + format, "-output_file=" + report);
      String text = Files.readString(report);
      assertTrue(text.contains("[code=DIAG-1], [field=COMPUTE], [results=OK]") || text.contains("code=\"DIAG-1\""), text);
      assertTrue(text.contains("DIAG-2"), text);
    }
    assertTrue(Files.readString(tmp.resolve("precheck.xml")).contains("<DiagResults>"));
  }

  @Test
  public void supportCreatesDatabaseMachineXml() throws Exception {
    String out = run("discover.Support", "run=create_databasemachine", "cn_host=localhost", "es_type=X7-2",
            "output_directory=" + tmp);
    assertTrue(out.contains("<ADMINNAME>exa01sw-iba0</ADMINNAME>"), out);
    String xml = Files.readString(tmp.resolve("databasemachine_localhost.xml"));
    assertTrue(xml.contains("<ADMINIP>127.0.0.21</ADMINIP>"), xml);
  }

  @Test
  public void supportWithoutArgumentsPrintsHelp() throws Exception {
    String out = run("discover.Support");
    assertTrue(out.contains("Examan Support Summary:"), out);
    assertEquals(0, exit);
  }
}
