package oracle.sysman.gcagent.addon.cli.muws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oms.ManagementServer;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

/** Runs the metric tool's main as a user would, against a WADL served on 127.0.0.1. */
public class MetricCommandLineTest
{
  /**
   * BASE is replaced by the server's URL before the WADL is served or written. The WADL has one
   * GET method on disks, returning a disks element whose disk rows hold a string name and an int
   * used.
   */
  private static final String WADL =
      "<application xmlns='http://wadl.dev.java.net/2009/02' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:test:disks'>"
    + "<grammars><xs:schema targetNamespace='urn:test:disks' elementFormDefault='qualified'>"
    + "<xs:element name='disks'><xs:complexType><xs:sequence>"
    + "<xs:element name='disk' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
    + "<xs:element name='name' type='xs:string'/><xs:element name='used' type='xs:int'/>"
    + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
    + "</xs:schema></grammars>"
    + "<resources base='BASE'><resource path='disks'><method name='GET' id='getDisks'>"
    + "<request><param name='host' style='query'/></request>"
    + "<response><representation mediaType='application/xml' element='t:disks'/></response>"
    + "</method></resource></resources></application>";

  /**
   * JUnit gives each test a new directory. The child runs there, so relative outputs such as
   * metadata/host.xml land in it.
   */
  @TempDir
  Path dir;

  private HttpServer server;

  @BeforeEach
  void startServer() throws IOException
  {
    // Port 0 lets the OS choose a free port, so base and every test URL are built from the port
    // actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    // The WADL endpoint answers only requests carrying basic credentials for the user monitor. The
    // first test passes -user=monitor and types the matching password as its first answer.
    String auth = "Basic " + Base64.getEncoder().encodeToString("monitor:secret".getBytes(StandardCharsets.UTF_8));
    server.createContext("/app.wadl", exchange -> {
      byte[] body = WADL.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
      boolean allowed = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
      // A length of -1 means no body, so on 401 the response body stream is never opened.
      exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
      if (allowed)
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      // Closing the exchange ends the response in both cases, including the 401 that wrote no
      // body.
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer()
  {
    server.stop(0);
  }

  private String run(String input, String... args) throws Exception
  {
    // The child uses the same java executable and classpath as the test, so it loads the tool from
    // the classes under test.
    List<String> command = new java.util.ArrayList<String>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "oracle.sysman.gcagent.addon.cli.muws.core.command.MetricCommandLine"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    // All answers are written and stdin is closed before any output is read. A prompt beyond the
    // last answer therefore sees end of input rather than blocking.
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Reading to end of stream returns once the child has closed its output, so waitFor afterwards
    // mostly collects the status. Stderr is merged in, so error text can be asserted too.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return output;
  }

  @Test
  void walksTheWadlAndWritesTheMetricExtension() throws Exception
  {
    // Each string answers one prompt in order, and the empty ones send a bare newline. diskUsage,
    // diskName, usedMB and 15 are the values the assertions below look for in the written files.
    String answers = String.join("\n", "secret", "host", "", "diskUsage", "1", "diskName", "", "yes", "",
                                 "1", "usedMB", "", "", "", "", "", "", "1", "15", "") + "\n";
    String output = run(answers, "createMetricExtension",
                        "-wadl=http://127.0.0.1:" + server.getAddress().getPort() + "/app.wadl",
                        "-dir=" + dir.resolve("me"), "-user=monitor");

    assertTrue(output.contains("Metric extension diskUsage written to"), output);
    List<Path> files;
    try (Stream<Path> walk = Files.walk(dir.resolve("me"))) {
      files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
    }
    // The generator writes three files under me, which are told apart by the name parts mea.xml,
    // metadata and collection.
    assertEquals(3, files.size(), files.toString());
    String mea = read(files, "mea.xml");
    String metadata = read(files, "metadata");
    String collection = read(files, "collection");
    // In the extension's files the typed name gets an ME$ prefix, while metadata/host.xml in the
    // working directory keeps the plain name.
    assertTrue(mea.contains("NAME=\"ME$diskUsage\""), mea);
    assertTrue(metadata.contains("<Metric NAME=\"ME$diskUsage\""), metadata);
    assertTrue(metadata.contains("ColumnDescriptor IS_KEY=\"TRUE\" NAME=\"diskName\" TYPE=\"STRING\""), metadata);
    assertTrue(metadata.contains("NAME=\"usedMB\" TYPE=\"NUMBER\""), metadata);
    // The column paths come from the schema, with its target namespace bound to the prefix ns0.
    assertTrue(metadata.contains("/ns0:disks/ns0:disk/ns0:name;/ns0:disks/ns0:disk/ns0:used"), metadata);
    assertTrue(metadata.contains(">RESTUserCredential<"), metadata);
    assertTrue(collection.contains("INTERVAL=\"15\" TIME_UNIT=\"Min\""), collection);
    assertTrue(Files.readString(dir.resolve("metadata/host.xml")).contains("NAME=\"diskUsage\""));
  }

  @Test
  void agentCollectsTheWrittenMetricWithItsThreshold() throws Exception
  {
    // This context serves the resource the WADL names and answers every request with one disk row,
    // sda with used 85.
    server.createContext("/api/disks", exchange -> {
      byte[] body = "<disks xmlns='urn:test:disks'><disk><name>sda</name><used>85</used></disk></disks>"
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/xml");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    // type rest_disks, columns name (key) and used with GT 90/80 on one occurrence, every minute
    String answers = String.join("\n", "rest_disks", "", "diskUsage", "1", "diskName", "", "yes", "",
                                 "1", "usedMB", "", "", "yes", "1", "90", "80", "1", "", "", "", "1", "1", "") + "\n";
    // Here the WADL is read from a file without credentials, so no -user is given and the answers
    // start at the target type.
    Path wadl = Files.writeString(dir.resolve("app.wadl"),
        WADL.replace("BASE", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"));
    String output = run(answers, "createMetricExtension", "-wadl=" + wadl, "-dir=" + dir.resolve("me"));
    assertTrue(output.contains("Metric extension diskUsage written to"), output);

    ManagementServer oms = ManagementServer.start(0, 0);
    TMComponentSvc agent = new TMComponentSvc();
    try {
      // The agent state gets one rest_disks target whose BaseURI points at this server, and it is
      // given the management server's HTTP port.
      Path state = AgentStateDir.layOut(dir, "<Target TYPE=\"rest_disks\" NAME=\"disks1\"><Property NAME=\"BaseURI\" VALUE=\"http://127.0.0.1:"
          + server.getAddress().getPort() + "/api/\"/></Target>\n", oms.getHttpPort());
      // The tool's metadata and default collection are installed where the agent reads them. The
      // collection file is named after the target type and the target name.
      Files.copy(dir.resolve("metadata/rest_disks.xml"), state.resolve("sysman/admin/metadata/rest_disks.xml"));
      Files.copy(dir.resolve("default_collection/rest_disks.xml"),
                 Files.createDirectories(state.resolve("sysman/emd/collection")).resolve("rest_disks_disks1.xml"));
      AgentStateDir.startUp(agent, state);

      String uploads = "";
      // 85 is above the warning value 80 but not the critical 90, so the alert for key sda must
      // carry WARNING.
      String row = "<CI NM=\"diskName\">sda</CI><CI NM=\"usedMB\">85</CI>", alert = "KV=\"sda\" CV=\"85\" SL=\"WARNING\"";
      // the rows and the alert may come in separate uploads: wait for both
      for (int i = 0; i < 150 && !(uploads.contains(row) && uploads.contains(alert)); i++) {
        Thread.sleep(200);
        uploads = "";
        for (File upload : oms.getUploadDir().listFiles())
          uploads += Files.readString(upload.toPath());
      }
      assertTrue(uploads.contains(row), uploads);
      assertTrue(uploads.contains(alert), uploads);
    } finally {
      // The agent is shut down and the server stopped even when an assertion fails, so neither
      // outlives the test.
      agent.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
      oms.stop();
    }
  }

  @Test
  void readsTheSchemaAndWritesWsManagementMetadata() throws Exception
  {
    // The schema declares Disk as Disk_Type, whose sequence refers to the top-level elements
    // DeviceID and the nillable Status.
    Files.writeString(dir.resolve("disk.xsd"),
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:d='urn:test:disk' targetNamespace='urn:test:disk' elementFormDefault='qualified'>"
      + "<xs:element name='DeviceID' type='xs:string'/><xs:element name='Status' type='xs:string' nillable='true'/>"
      + "<xs:complexType name='Disk_Type'><xs:sequence><xs:element ref='d:DeviceID'/><xs:element ref='d:Status'/>"
      + "</xs:sequence></xs:complexType><xs:element name='Disk' type='d:Disk_Type'/></xs:schema>");
    // columns Disk/DeviceID (key) and Disk/Status with an EQ threshold, every 5 minutes
    String answers = String.join("\n", "host", "", "diskStatus", "2", "", "", "yes", "", "3", "", "", "",
                                 "yes", "2", "Failed", "Degraded", "", "", "no", "", "1", "5", "") + "\n";
    // createWsmMetadata writes into the working directory, under metadata and default_collection,
    // in files named after the typed target type host.
    String output = run(answers, "createWsmMetadata", "-schema=" + dir.resolve("disk.xsd"));

    String metadata = Files.readString(dir.resolve("metadata/host.xml"));
    String collection = Files.readString(dir.resolve("default_collection/host.xml"));
    assertTrue(metadata.contains("<Metric NAME=\"diskStatus\""), output);
    assertTrue(metadata.contains("FETCHLET_ID=\"WSManagementFetchlet\""), metadata);
    // Column names and types are packed into one semicolon-separated list of name:TYPE pairs.
    assertTrue(metadata.contains(">DeviceID:STRING;Status:STRING<"), metadata);
    assertTrue(metadata.contains(":Disk/ns"), metadata);
    // The key column is written as a bracketed pair, its name with a %metric.column% reference.
    assertTrue(metadata.contains(">[DeviceID,%diskStatus.DeviceID%]<"), metadata);
    assertTrue(collection.contains("<Condition COLUMN_NAME=\"Status\" CRITICAL=\"Failed\""), collection);
    assertTrue(collection.contains("OPERATOR=\"EQ\" WARNING=\"Degraded\""), collection);
  }

  @Test
  void wadlWhoseMethodsGiveNoResponseEndsWithItsMessage() throws Exception
  {
    // The greedy replaceAll swaps the whole method, response included, for a bare DELETE method.
    // This leaves a resource whose methods give no response.
    Path wadl = Files.writeString(dir.resolve("app.wadl"), WADL.replaceAll("<method .*</method>", "<method name='DELETE'/>"));
    String output = run("host\n\n", "createMetricExtension", "-wadl=" + wadl, "-dir=" + dir.resolve("me"));

    assertTrue(output.contains("The WADL has no resources with methods."), output);
    // No exception text may reach the output; the run must end with the tool's own message.
    assertFalse(output.contains("Exception"), output);
  }

  @Test
  void missingOptionPrintsTheUsage() throws Exception
  {
    // Without -wadl the tool prints its usage and stops before any WADL is read.
    String output = run("", "createMetricExtension", "-dir=" + dir);

    assertTrue(output.contains("Usage: emctl metricgen"), output);
    assertTrue(output.contains("-wadl"), output);
    assertFalse(output.contains("Reading WADL"), output);
  }

  /**
   * Returns the first file whose path contains part, and fails with the whole list when none does.
   */
  private static String read(List<Path> files, String part) throws IOException
  {
    for (Path file : files)
      if (file.toString().contains(part))
        return Files.readString(file);
    throw new AssertionError("no " + part + " in " + files);
  }
}
