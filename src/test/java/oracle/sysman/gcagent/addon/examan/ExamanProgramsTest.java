/*
 * Runs the four examan programs from their main, each in a child JVM (they call System.exit), on
 * the stand-in rack under stubs/examan: its bin directory first on PATH and its hosts file as the
 * JVM's name lookup, so every host the programs reach is this machine or 127.0.0.0/8. Some tests
 * run on a copy of the rack changed to other names and a fourth cell (fourCellRack).
 */
package oracle.sysman.gcagent.addon.examan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.addon.examan.diag.utils.DiagUtils;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.KVMType;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PropertiesType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.targets.ExadataTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.SuperclusterTargetsImpl;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.view.EsUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * rack points at the shared rack directory unless fourCellRack swaps in an edited copy. child and
 * java read rack when they build a command, so the swap must come before any run.
 */
public class ExamanProgramsTest {
  private static final String PKG = "oracle.sysman.gcagent.addon.examan.";
  /**
   * When the build sets basedir, the rack files and resources are found under it; otherwise they
   * are found under the working directory.
   */
  private static final File ROOT = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
  private static final File RACK = new File(ROOT, "stubs/examan");
  private static final File RESOURCES = new File(ROOT, "012_examan/src/main/resources");

  /**
   * A fresh directory for each test, used as every child's working directory and as the output
   * directory the programs write to.
   */
  @TempDir
  Path tmp;

  /**
   * The exit status of the latest run, which tests read right after the call they check.
   */
  private int exit;
  /**
   * JUnit makes a new instance for each test method, so an earlier test's switch to a copy never
   * carries over.
   */
  private File rack = new File(RACK, "rack");

  private ProcessBuilder child(List<String> cmd) {
    // Stderr is merged, so the returned text holds every message a program prints.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(tmp.toFile());
    // The rack's bin directory comes first, so its commands shadow any of the same name on the
    // system PATH. When PATH is unset, a common default follows it.
    pb.environment().put("PATH", new File(RACK, "bin") + File.pathSeparator
            + (System.getenv("PATH") == null ? "/usr/local/bin:/usr/bin:/bin" : System.getenv("PATH")));
    // Both variables name files of the current rack, so after fourCellRack the children are
    // pointed at the copy's hosts and cellip.ora.
    pb.environment().put("EXAMAN_RACK_HOSTS", new File(rack, "hosts").toString());
    pb.environment().put("EXAMAN_RACK_CELLIP", new File(rack, "cellip.ora").toString());
    return pb;
  }

  private List<String> java(String mainClass, String... args) {
    // jdk.net.hosts.file makes the child JVM resolve names from the rack's hosts file instead of
    // the system resolver.
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").toString(), "-cp", System.getProperty("java.class.path"),
            "-Djdk.net.hosts.file=" + new File(rack, "hosts"), PKG + mainClass));
    cmd.addAll(Arrays.asList(args));
    return cmd;
  }

  private String run(String mainClass, String... args) throws Exception {
    Process p = child(java(mainClass, args)).start();
    // Output is read to its end before waitFor, because a child blocked on a full pipe would never
    // exit.
    byte[] out = p.getInputStream().readAllBytes();
    // A child still running after 120 seconds fails the test, so exitValue is reached only for a
    // child that has ended.
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    exit = p.exitValue();
    return new String(out, StandardCharsets.UTF_8);
  }

  @Test
  public void discoverWritesExamanAndTargetsXml() throws Exception {
    String out = run("discover.Discover", "-run=discover", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-sw_host=localhost", "-sw_user=root", "-inc_all_nodes=true", "-output_directory=" + tmp,
            "-onecommand_path=" + new File(RACK, "rack/onecommand/databasemachine.xml"));
    // The targets are printed to standard output as well as written to targets.xml in the output
    // directory.
    assertTrue(out.contains("<Target TYPE=\"oracle_si_server_map\" NAME=\"exa01db01.example.com\">"), out);
    assertTrue(Files.readString(tmp.resolve("examan.xml")).contains("<CellNode>"));
    assertTrue(Files.readString(tmp.resolve("targets.xml")).contains("NAME=\"exa01celadm03.example.com\""));
    try (java.util.stream.Stream<Path> files = Files.list(tmp)) {
      // The HTML report's name carries digits, so it is matched by pattern rather than by a fixed
      // name.
      assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("examan-\\d+\\.html")));
    }
    // This run and the next read back what the discovery above stored in tmp, so they depend on it
    // in the same directory.
    String stored = run("discover.Discover", "-run=get_examan_data", "-type=target", "-output_directory=" + tmp);
    assertTrue(stored.contains("NAME=\"exa01celadm03.example.com\""), stored);
    String locations = run("discover.Discover", "-run=last_rack_locations", "-output_directory=" + tmp);
    // Each location line is name|start slot|height, for example a cell at slot 6 that is 2 units
    // high.
    assertTrue(locations.contains("exa01celadm03|6|2") && locations.contains("exa01db01|16|1"), locations);
  }

  /** Static discovery counts its document a success by the Racks element that the marshalled model writes. */
  @Test
  public void staticOnlyDiscoverWritesTheRacksTargets() throws Exception {
    run("discover.Discover", "-run=discover", "-es=exadata", "-cn_host=localhost", "-cn_user=root", "-sw_host=localhost",
            "-sw_user=root", "-inc_all_nodes=true", "-static_only=true", "-output_directory=" + tmp,
            "-onecommand_path=" + new File(RACK, "rack/onecommand/databasemachine.xml"));
    String targets = Files.readString(tmp.resolve("targets.xml"));
    // With static-only discovery, targets.xml still lists the cell, and examan.xml holds the
    // examanSystem root element.
    assertTrue(targets.contains("<Target TYPE=\"oracle_exadata\" NAME=\"exa01celadm03.example.com\">"), targets);
    assertTrue(Files.readString(tmp.resolve("examan.xml")).contains("<examanSystem>"));
  }

  @Test
  public void discoverWithoutRequiredOptionPrintsUsage() throws Exception {
    String out = run("discover.Discover", "-run=discover", "-es=exadata");
    // Without the -cn_ options the program names the missing argument, prints its summary and
    // still exits with 0.
    assertTrue(out.contains("Required argument -cn_"), out);
    assertTrue(out.contains("Discover Argument Summary"), out);
    assertEquals(0, exit);
  }

  @Test
  public void preChecksComputeConnect() throws Exception {
    // ExamanPreChecks takes name=value arguments without a leading dash, unlike Discover.
    String ok = run("diag.exadata.ExamanPreChecks", "run=compute_connect", "cn_host=localhost", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(ok.contains("[1] OK: "), ok);
    String bad = run("diag.exadata.ExamanPreChecks", "run=compute_connect", "cn_host=127.0.0.99", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(bad.contains("[1] ERROR: "), bad);
    String usage = run("diag.exadata.ExamanPreChecks");
    assertTrue(usage.contains("ERROR: Usage: run="), usage);
    String unknown = run("diag.exadata.ExamanPreChecks", "run=no_such_check", "cn_host=localhost");
    // An unknown run name is reported as an ERROR line under index [1], not as a failure of the
    // program.
    assertTrue(unknown.contains("[1] ERROR: NO matching method in called: no_such_check"), unknown);
  }

  @Test
  public void diagWithoutRunTypeExitsWithUsage() throws Exception {
    String out = run("diag.exadata.ExadataExamanDiag", "-examan_precheck_xml=x.xml");
    assertTrue(out.contains("ERROR: Missing run_type arg."), out);
    // A missing -run_type ends the program with status 1, while the usage paths of Discover and
    // Support exit with 0.
    assertEquals(1, exit);
  }

  @Test
  public void discoverGetStaticDataReadsTheFile() throws Exception {
    Path file = tmp.resolve("catalog.xml");
    // Each child element of RACK1 becomes a KEY=value line, both in the output and in
    // examan-static-data.txt.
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
    // Both formats run the same checks. The text report uses bracketed key=value fields and the
    // XML report uses attributes, so either form of DIAG-1 counts.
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
    // After the loop, precheck.xml holds the XML run's report.
    assertTrue(Files.readString(tmp.resolve("precheck.xml")).contains("<DiagResults>"));
  }

  /** Without -match_command every check runs (all is its default). */
  @Test
  public void diagBatchWithoutMatchCommandRunsEveryCheck() throws Exception {
    Path report = tmp.resolve("precheck.txt");
    // Neither -match_command nor -output_format is given, and the defaults must still produce the
    // bracketed text form asserted below.
    run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-examan_precheck_xml=" + new File(RESOURCES, "exadata_prediscovery_check.xml"),
            "-input_file=" + new File(RESOURCES, "exadata_prediscovery_input_file.txt"), "-output_file=" + report);
    String text = Files.readString(report);
    assertTrue(text.contains("[code=DIAG-1], [field=COMPUTE], [results=OK]") && text.contains("[code=DIAG-2]"), text);
  }

  /** An input with a dollar sign goes into the check's command as it is. */
  @Test
  public void diagBatchTakesAPasswordWithADollarSign() throws Exception {
    Path input = tmp.resolve("input.txt");
    // A value with dollar signs must leave the batch run intact: the first check still has to
    // report OK.
    Files.writeString(input, "cn_host=localhost\ncn_user=root\ncn_user_passwd=Pa$$w0rd\n");
    Path report = tmp.resolve("precheck.txt");
    run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-match_command=all",
            "-examan_precheck_xml=" + new File(RESOURCES, "exadata_prediscovery_check.xml"), "-input_file=" + input, "-output_file=" + report);
    String text = Files.readString(report);
    assertTrue(text.contains("[code=DIAG-1], [field=COMPUTE], [results=OK]"), text);
  }

  /** An input whose value holds an equals sign goes into the check's command whole. */
  @Test
  public void diagBatchTakesAnInputWithAnEqualsSign() throws Exception {
    Path input = tmp.resolve("input.txt");
    Files.writeString(input, "cn_host=localhost\ncn_user=root\ncn_user_passwd=Pa=ss\n");
    Path checks = tmp.resolve("checks.xml");
    // The check's uname lookup is replaced by a %%cn_user_passwd%% reference. The input's value
    // then shows up in the problem text, showing whether the part after = survived.
    Files.writeString(checks, Files.readString(new File(RESOURCES, "exadata_prediscovery_check.xml").toPath())
            .replace("n=`uname -n`", "n=%%cn_user_passwd%%"));
    Path report = tmp.resolve("precheck.txt");
    run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-match_command=all", "-examan_precheck_xml=" + checks,
            "-input_file=" + input, "-output_file=" + report);
    String text = Files.readString(report);
    assertTrue(text.contains("[problem=Look up the compute node name Pa=ss]"), text);
  }

  /** A Java check whose class is not on the class path gives no output; the checks after it still run and report. */
  @Test
  public void diagBatchGoesOnAfterAJavaCheckWhoseClassIsMissing() throws Exception {
    Path checks = tmp.resolve("checks.xml");
    Files.writeString(checks, Files.readString(new File(RESOURCES, "exadata_prediscovery_check.xml").toPath())
            .replace("diag.exadata.ExamanPreChecks", "diag.exadata.NoSuchCheck"));
    Path report = tmp.resolve("precheck.txt");
    String out = run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-match_command=all", "-examan_precheck_xml=" + checks,
            "-input_file=" + new File(RESOURCES, "exadata_prediscovery_input_file.txt"), "-output_file=" + report);
    // The output names the saved report's path.
    assertTrue(out.contains("Report Save to: " + report), out);
    assertTrue(Files.readString(report).contains("exa01db01 resolves"), out);
  }

  @Test
  public void supportCreatesDatabaseMachineXml() throws Exception {
    String out = run("discover.Support", "run=create_databasemachine", "cn_host=localhost", "es_type=X7-2",
            "output_directory=" + tmp);
    // The generated machine description is printed, and it is saved under a name that includes the
    // cn_host value.
    assertTrue(out.contains("<ADMINNAME>exa01sw-iba0</ADMINNAME>"), out);
    String xml = Files.readString(tmp.resolve("databasemachine_localhost.xml"));
    assertTrue(xml.contains("<ADMINIP>127.0.0.21</ADMINIP>"), xml);
  }

  @Test
  public void supportWithoutArgumentsPrintsHelp() throws Exception {
    // With no arguments, Support prints its summary and exits with 0.
    String out = run("discover.Support");
    assertTrue(out.contains("Examan Support Summary:"), out);
    assertEquals(0, exit);
  }
  /** The stand-in rack copied, its names exa01 changed to rk02 and a fourth cell (rk02celadm04, slot 8) added. */
  private void fourCellRack() throws Exception {
    // The copy lives in tmp, so the edits never touch the shared rack files.
    Path copy = tmp.resolve("rack");
    try (java.util.stream.Stream<Path> files = Files.walk(new File(RACK, "rack").toPath())) {
      for (Path from : (Iterable<Path>) files::iterator) {
        // Each path is relativized to the rack root and resolved under copy, so the tree keeps its
        // shape. Files.walk yields a directory before its contents, so the directory exists before
        // its files are written.
        Path to = copy.resolve(new File(RACK, "rack").toPath().relativize(from).toString());
        if (Files.isDirectory(from)) {
          Files.createDirectories(to);
        } else {
          // Every file is read as text and every exa01 in its contents becomes rk02; file names
          // stay as they are.
          Files.writeString(to, Files.readString(from).replace("exa01", "rk02"));
        }
      }
    }
    // The fourth cell gets the admin address .24 and the ILOM address .64 in hosts. It also gets a
    // fabric line on port 6 of each switch and a cellip entry, so every file the programs read
    // lists it.
    append(copy.resolve("hosts"), "127.0.0.24  rk02celadm04.example.com rk02celadm04\n127.0.0.64  rk02celadm04-ilom.example.com rk02celadm04-ilom\n");
    append(copy.resolve("fabric"), "rk02sw-iba0 6 rk02celadm04 1 C\nrk02sw-ibb0 6 rk02celadm04 2 C\n");
    append(copy.resolve("cellip.ora"), "cell=\"127.0.0.24\"\n");
    Path onecommand = copy.resolve("onecommand/databasemachine.xml");
    // The new ITEM goes before the closing RACK tag, which is matched with its exact indentation;
    // with any other indentation, nothing is inserted. ULOCATION 8 and UHEIGHT 2 are what the
    // location tests expect back as rk02celadm04|8|2.
    Files.writeString(onecommand, Files.readString(onecommand).replace("            </RACK>", "                <ITEM ID=\"11\">\n"
            + "                    <TYPE>cellnode</TYPE>\n                    <ADMINNAME>rk02celadm04</ADMINNAME>\n"
            + "                    <ADMINIP>127.0.0.24</ADMINIP>\n                    <ILOMNAME>rk02celadm04-ilom</ILOMNAME>\n"
            + "                    <ILOMIP>127.0.0.64</ILOMIP>\n                    <ULOCATION>8</ULOCATION>\n"
            + "                    <UHEIGHT>2</UHEIGHT>\n                </ITEM>\n            </RACK>"));
    // From here on, child and java point at the copy.
    rack = copy.toFile();
  }

  private static void append(Path file, String text) throws Exception {
    // APPEND without CREATE needs an existing file. Each appended text ends with a newline, so
    // later appends start on a line of their own.
    Files.writeString(file, text, java.nio.file.StandardOpenOption.APPEND);
  }

  private String discoverFourCellRack() throws Exception {
    fourCellRack();
    // Unlike the first discover test, no -inc_all_nodes is given.
    return run("discover.Discover", "-run=discover", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-sw_host=localhost", "-sw_user=root", "-output_directory=" + tmp,
            "-onecommand_path=" + new File(rack, "onecommand/databasemachine.xml"));
  }

  @Test
  public void discoverWithoutIncAllNodesGivesTheRacksCellsAndComputeNodes() throws Exception {
    String out = discoverFourCellRack();
    for (int cell = 1; cell <= 4; cell++) {
      assertTrue(out.contains("<Target TYPE=\"oracle_exadata\" NAME=\"rk02celadm0" + cell + ".example.com\">"), out);
    }
    assertTrue(out.contains("<Target TYPE=\"oracle_si_server_map\" NAME=\"rk02db02.example.com\">"), out);
    // cell4 starts at the fourth cell's target. Cutting it at its first </Target> keeps the
    // property check within that one target.
    String cell4 = out.substring(out.indexOf("NAME=\"rk02celadm04.example.com\">"));
    assertTrue(cell4.substring(0, cell4.indexOf("</Target>")).contains("<Property NAME=\"RackBeginPosition\" VALUE=\"8\"/>"), out);
    // placed by the half rack's IB cabling, not by the static data's fallback (EXM-0401)
    assertFalse(Files.readString(tmp.resolve("examan.xml")).matches("(?s).*<Code>EXM-0401</Code>\\s*<Level>[^<]*</Level>\\s*<Problem>[^<]*rk02celadm04.*"));
  }

  @Test
  public void updatedRackLocationsFollowTheRack() throws Exception {
    discoverFourCellRack();
    // The same arguments run twice, before and after the rack edits, so the second result differs
    // only by those edits.
    String[] args = { "-run=updated_rack_locations", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-cn_user_passwd=x", "-sw_host=localhost", "-sw_user=root", "-output_directory=" + tmp,
            "-customer_system_name=Rack Two", "-onecommand_path=" + new File(rack, "onecommand/databasemachine.xml") };
    String out = run("discover.Discover", args);
    assertTrue(out.contains("rk02celadm04|8|2") && out.contains("rk02db02|17|1"), out);
    // The -customer_system_name value is kept in examan.xml.
    assertTrue(Files.readString(tmp.resolve("examan.xml")).contains("Rack Two"));
    Path onecommand = rack.toPath().resolve("onecommand/databasemachine.xml");
    // cell 4 moved to slot 10, cabled to the switches' connector 4A (port 7)
    Files.writeString(onecommand, Files.readString(onecommand).replace("<ULOCATION>8</ULOCATION>", "<ULOCATION>10</ULOCATION>"));
    Path fabric = rack.toPath().resolve("fabric");
    // Moving the cell's fabric lines from port 6 to port 7 goes with the ULOCATION change from 8
    // to 10, so both sources agree on the new slot.
    Files.writeString(fabric, Files.readString(fabric).replace(" 6 rk02celadm04 ", " 7 rk02celadm04 "));
    out = run("discover.Discover", args);
    // The rerun reports the fourth cell at slot 10, still 2 units high.
    assertTrue(out.contains("rk02celadm04|10|2"), out);
  }

  @Test
  public void preChecksComputeNodeDataReadsTheRacksCellList() throws Exception {
    fourCellRack();
    String ok = run("diag.exadata.ExamanPreChecks", "run=compute_node_data", "cn_host=localhost", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(ok.contains("[1] OK: "), ok);
    String bad = run("diag.exadata.ExamanPreChecks", "run=compute_node_data", "cn_host=127.0.0.99", "cn_user=root",
            "cn_user_passwd=x", "command_menu=1");
    assertTrue(bad.contains("[1] ERROR: "), bad);
  }

  /** The diagnostics menu on a terminal (script(1) gives it one): each answer is typed at its prompt. */
  @Test
  public void diagInteractiveMenuRunsTheChoiceWithTheTypedHost() throws Exception {
    fourCellRack();
    StringBuilder line = new StringBuilder();
    // script runs its command line through a shell, so each argument is wrapped in single quotes
    // to keep spaces and special characters intact.
    for (String arg : java("diag.exadata.ExadataExamanDiag", "-run_type=interactive_menu", "-match_command=all",
            "-examan_precheck_xml=" + new File(RESOURCES, "exadata_prediscovery_check.xml"))) {
      line.append(" '").append(arg).append("'");
    }
    // script gives the child a pseudo-terminal. -q keeps it quiet, -e passes on the child's exit
    // status, -c names the command, and /dev/null discards the typescript.
    Process p = child(Arrays.asList("script", "-qec", line.toString(), "/dev/null")).start();
    StringBuffer out = new StringBuffer();
    // Output is read one byte at a time on a separate thread into a synchronized StringBuffer, so
    // the main thread can watch for prompts while the child runs.
    Thread reader = new Thread(() -> {
      try {
        for (int c; (c = p.getInputStream().read()) >= 0;) {
          out.append((char) c);
        }
      } catch (java.io.IOException e) {
        // the terminal closed
      }
    });
    reader.start();
    try (java.io.OutputStream in = p.getOutputStream()) {
      // Six answers, one per prompt; the [2] in the expected line matches the first answer.
      String[] answers = { "2", "localhost", "root", "x", "", "e" };
      for (int i = 0; i < answers.length; i++) {
        // Before answer i it waits, up to 300 times 100 ms, until the output holds i+1 prompts.
        // split with limit -1 gives one more piece than there are "==> " marks, so for i = 0 it
        // waits until length reaches 2.
        for (int wait = 0; wait < 300 && out.toString().split("==> ", -1).length <= i + 1; wait++) {
          Thread.sleep(100);
        }
        in.write((answers[i] + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
      }
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), out.toString());
    } finally {
      // destroyForcibly runs even after a normal exit, so a hung child cannot outlive the test.
      p.destroyForcibly();
    }
    // The bounded join lets the reader take in the last output before the check, without hanging
    // the test if the stream never closes.
    reader.join(10000);
    assertTrue(out.toString().contains("[2] OK: rk02db01 resolves"), out.toString());
  }

  @Test
  public void discoverTakesTheSystemTypeInAnyCase() throws Exception {
    // The system type is given with a capital first letter, unlike the other discover runs, and
    // must give the same targets.
    String out = run("discover.Discover", "-run=discover", "-es=Exadata", "-cn_host=localhost", "-cn_user=root",
            "-sw_host=localhost", "-sw_user=root", "-output_directory=" + tmp,
            "-onecommand_path=" + new File(RACK, "rack/onecommand/databasemachine.xml"));
    assertTrue(out.contains("<Target TYPE=\"oracle_exadata\" NAME=\"exa01celadm01.example.com\">"), out);
  }

  @Test
  public void getStaticDataKeepsEveryValueOfTheFile() throws Exception {
    Path file = tmp.resolve("catalog.xml");
    Files.writeString(file, "<?xml version=\"1.0\"?>\n<catalog>\n  <RACK1>\n    <MACHINETYPES>X7-2 Eighth Rack</MACHINETYPES>\n"
            + "    <RACK_SERIAL>AK0001</RACK_SERIAL>\n  </RACK1>\n</catalog>\n");
    String out = run("discover.Discover", "-run=get_static_data", "-es=exadata", "-cn_host=localhost", "-cn_user=root",
            "-file=" + file, "-output_directory=" + tmp);
    // The value holds spaces and a hyphen and must appear whole after MACHINETYPES=.
    assertTrue(out.contains("MACHINETYPES=X7-2 Eighth Rack"), out);
  }

  @Test
  public void diagXmlReportKeepsTheUrl() throws Exception {
    Path report = tmp.resolve("precheck.xml");
    run("diag.exadata.ExadataExamanDiag", "-run_type=batch", "-match_command=all",
            "-examan_precheck_xml=" + new File(RESOURCES, "exadata_prediscovery_check.xml"),
            "-input_file=" + new File(RESOURCES, "exadata_prediscovery_input_file.txt"),
            "-output_format=xml", "-output_file=" + report);
    org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report.toFile());
    // The Url text of the first check is carried into the XML report unchanged.
    assertEquals("http://note.com", doc.getElementsByTagName("Url").item(0).getTextContent());
  }

  /** A rack without PDUs: the two PDU placeholders stand as two items. */
  @Test
  public void supportGivesEachItemItsOwnId() throws Exception {
    fourCellRack();
    Path hosts = rack.toPath().resolve("hosts");
    // Deleting every hosts line that contains -pdu leaves the rack without PDU names, so Support
    // writes placeholders for them.
    Files.writeString(hosts, Files.readString(hosts).replaceAll("(?m)^.*-pdu.*\n", ""));
    String out = run("discover.Support", "run=create_databasemachine", "cn_host=localhost", "es_type=X7-2",
            "output_directory=" + tmp);
    assertTrue(out.contains("PDU_HOST_PLEASE_EDIT"), out);
    // Every ITEM ID in the printed file must be unique; Set.add returns false on a repeat and
    // fails the assertion.
    java.util.regex.Matcher ids = java.util.regex.Pattern.compile("<ITEM ID=\"(\\d+)\"").matcher(out);
    java.util.Set<String> seen = new java.util.HashSet<String>();
    while (ids.find()) {
      assertTrue(seen.add(ids.group(1)), out);
    }
  }

  // The cases below call the examan helpers that no program reaches on the stand-in rack directly.

  /** The diagnostics' message bundle, named as a class is, is read from the classpath. */
  @Test
  public void diagReadsItsMessageBundle() {
    // The bundle's name is a dotted class-style name plus .properties, and the result is a map
    // from message key to text.
    assertEquals("Check that the compute node name resolves on this host.", new DiagUtils()
        .getTranslatedMessages(Constants.MESSAGE_RESOURCE_NAME + ".properties").get("EXM-0006.solution"));
  }

  /** A silent command, stderr written after stdout, and stdout past a pipe's size after stderr. */
  @Test
  public void runCommandReturnsBothStreamsOnceTheCommandEnds() {
    OsUtils os = new OsUtils();
    String nl = System.lineSeparator();
    // assertTimeoutPreemptively runs the block on another thread and abandons it after 30 seconds,
    // so a command whose streams are never drained fails the test instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      assertEquals("", os.runCommand("true"));
      // Stderr comes first under a STDERR: header, then a blank line and stdout, even though the
      // command wrote stdout first.
      assertEquals("STDERR: " + nl + "err" + nl + nl + "out" + nl, os.runCommand("echo out; sleep 1; echo err >&2"));
      // seq 100000 writes far more than a pipe buffer holds, so the command can finish only if its
      // stdout is drained while it runs.
      String big = os.runCommand("echo err >&2; seq 100000");
      assertTrue(big.startsWith("STDERR: " + nl + "err" + nl + nl + "1" + nl) && big.endsWith(nl + "100000" + nl));
    });
  }

  /** A component's INCLUDE_IN_SYSTEM: added once when the map has none (with or without an admin domain), kept as the map gives it. */
  @Test
  public void populateExamanGivesEachComponentOneIncludeFlag() {
    List<String> flags = new ArrayList<String>();
    // Three maps: one with an admin domain, one with an unrelated key, and one that already sets
    // INCLUDE_IN_SYSTEM to FALSE.
    for (String[] entry : new String[][] { { "ADMIN_DOMAIN", "example.com" }, { "RACK_HEIGHT", "1" }, { "INCLUDE_IN_SYSTEM", "FALSE" } }) {
      ArrayList<Map<String, String>> maps = new ArrayList<Map<String, String>>();
      maps.add(Collections.singletonMap(entry[0], entry[1]));
      ComponentsType comp = EsUtils.populateExaman(maps,
              Constants.EngSystemNodeEnumType.CELL, new ComponentsType(),
              new ArrayList<MessageType>());
      StringBuilder values = new StringBuilder();
      // Every INCLUDE_IN_SYSTEM value is collected with a trailing semicolon, so a duplicate flag
      // would show up as TRUE;TRUE;.
      for (PropertyType prop : comp.getCellNodes().get(0).getProperties().getProperty()) {
        values.append("INCLUDE_IN_SYSTEM".equals(prop.getNAME()) ? prop.getVALUE() + ";" : "");
      }
      flags.add(values.toString());
    }
    // The first two maps get TRUE added once, and the third keeps its FALSE without a second flag.
    assertEquals(Arrays.asList("TRUE;", "TRUE;", "FALSE;"), flags);
  }

  /** A SuperCluster or Exadata KVM with a domain: its association names the KVM target by its full name. */
  @Test
  public void superclusterKvmAssociationNamesTheKvmTarget() {
    ExamanSystem system = new ExamanSystem();
    RackType rack = new RackType();
    rack.setDiscoveredFrom("localhost");
    rack.setComponents(new ComponentsType());
    KVMType kvm = new KVMType();
    kvm.setProperties(new PropertiesType());
    // The KVM carries DOMAIN and ADMIN_NAME, which the expected target name joins as
    // sc01sw-kvm.example.com.
    for (String[] entry : new String[][] { { "DOMAIN", "example.com" }, { "ADMIN_NAME", "sc01sw-kvm" } }) {
      PropertyType prop = new PropertyType();
      prop.setNAME(entry[0]);
      prop.setVALUE(entry[1]);
      kvm.getProperties().getProperty().add(prop);
    }
    rack.getComponents().getKVMs().add(kvm);
    system.getRacks().add(rack);
    // Both target builders must name the KVM target by its full name and use that same name as the
    // association's source.
    for (String xml : new String[] { new SuperclusterTargetsImpl().makeTargetsXml(system),
        new ExadataTargetsImpl().makeTargetsXml(system) }) {
      assertTrue(xml.contains("NAME=\"sc01sw-kvm.example.com\""), xml);
      assertTrue(xml.contains("SOURCE_TARGET_NAME=\"sc01sw-kvm.example.com\""), xml);
    }
  }
}
