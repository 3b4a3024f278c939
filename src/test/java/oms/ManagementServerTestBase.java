/*
 * Test base: the management server stand-in started for each test and the agent's settings alone
 * (sysman/config/emd.properties in stateDir) loaded with REPOSITORY_URL on it; the server stops
 * after the test.
 */
package oms;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class ManagementServerTestBase
{
  @TempDir
  protected Path stateDir;

  protected ManagementServer oms;

  @BeforeEach
  protected void setUp() throws Exception
  {
    oms = ManagementServer.start(0, 0);
    writeSettings(oms.getHttpPort());
  }

  /** The agent's settings, with the management server at the port. */
  protected void writeSettings(int omsPort) throws Exception
  {
    Path config = Files.createDirectories(stateDir.resolve("sysman/config"));
    Files.write(config.resolve("emd.properties"), ("REPOSITORY_URL=http://127.0.0.1:" + omsPort
        + "/empbs/upload\nEMD_URL=http://127.0.0.1:3872/emd/main/\n").getBytes(StandardCharsets.UTF_8));
    ConfigManager.getInstance().initialize(stateDir.toString());
    ConfigManager.getInstance().loadDefault();
  }

  @AfterEach
  protected void tearDown()
  {
    oms.stop();
  }
}
