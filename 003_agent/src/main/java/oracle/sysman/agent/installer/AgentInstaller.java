/*
 * The steps of an agent install that AgentFreshInstaller runs in order, sharing the homes in
 * static fields. parseResponseFile collects the install parameters: the NAME=value lines of a
 * RESPONSE_FILE=<file> argument, then NAME=value arguments after the three homes, with the homes
 * themselves as ORACLE_HOME, AGENT_INSTANCE_HOME and AGENT_BASE_DIR. setLogLocation sends the
 * "AgentInstaller" log to <home>/cfgtoollogs/agentDeploy. createRootScripts writes <home>/root.sh,
 * which runs the home's gcroot.sh as root. configAgent runs the AgentConfiguration plug-in on the
 * parameters through the configuration framework and ends the JVM with status 1 when it fails.
 */
package oracle.sysman.agent.installer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.sysman.emCfg.support.PlugInStarter;

public class AgentInstaller {
  public static String oracleHome;
  public static String agentInstHome;
  public static String agentBaseDir;
  public static String emctlLoc;

  /** The install parameters that parseResponseFile collects and configAgent hands on. */
  static Properties params = new Properties();

  static Logger logger = Logger.getLogger("AgentInstaller");

  private static final String FS = File.separator;

  public static void parseResponseFile(String[] args) {
    for (int i = 3; i < args.length; i++) {
      if (args[i].startsWith("RESPONSE_FILE=")) {
        File rsp = new File(args[i].substring("RESPONSE_FILE=".length()));
        try (Reader r = new FileReader(rsp)) {
          params.load(r);
        } catch (IOException e) {
          System.out.println("SEVERE: Cannot read the response file " + rsp + ": " + e.getMessage());
          System.exit(1);
        }
      }
    }
    for (int i = 3; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0 && !args[i].startsWith("RESPONSE_FILE="))
        params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    params.setProperty("ORACLE_HOME", oracleHome);
    params.setProperty("AGENT_INSTANCE_HOME", agentInstHome);
    params.setProperty("AGENT_BASE_DIR", agentBaseDir);
  }

  public static void setLogLocation() {
    File logDir = new File(oracleHome + FS + "cfgtoollogs" + FS + "agentDeploy");
    logDir.mkdirs();
    try {
      FileHandler handler = new FileHandler(logDir + FS + "agentDeploy.log", true);
      handler.setFormatter(new SimpleFormatter());
      logger.addHandler(handler);
      logger.log(Level.INFO, "Agent install log: " + logDir + FS + "agentDeploy.log");
    } catch (IOException e) {
      System.out.println("WARNING: Cannot write the install log in " + logDir + ": " + e.getMessage());
    }
  }

  public static void createRootScripts(String oraHome, String instHome) {
    String gcroot = oraHome + FS + "install" + FS + "unix" + FS + "scripts" + FS + "gcroot.sh";
    File rootSh = new File(oraHome, "root.sh");
    String script = "#!/bin/sh\n"
        + "# Run as root after the agent install.\n"
        + "ORACLE_HOME=" + oraHome + "\nAGENT_INSTANCE_HOME=" + instHome + "\n"
        + "export ORACLE_HOME AGENT_INSTANCE_HOME\n"
        + "if [ -f " + gcroot + " ]; then\n  /bin/sh " + gcroot + "\nfi\n";
    try {
      Files.write(rootSh.toPath(), script.getBytes());
      rootSh.setExecutable(true, false);
      logger.log(Level.INFO, "Created " + rootSh);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Cannot create " + rootSh + ": " + e.getMessage());
    }
  }

  public static void configAgent() {
    logger.log(Level.INFO, "Configuring the agent with " + emctlLoc);
    boolean done;
    try {
      done = PlugInStarter.run("oracle.sysman.agent.config.AgentConfiguration", params);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Agent configuration has failed: " + e.getMessage());
      done = false;
    }
    if (!done) {
      System.out.println("SEVERE: Agent configuration has failed; see " + oracleHome + FS + "cfgtoollogs");
      System.exit(1);
    }
    System.out.println("Agent configuration completed successfully");
  }
}
