/*
 * Runs commands on a host for discovery: name lookups of hosts, single commands over ssh (run
 * locally when the host is "localhost", as Ssh does), and the examan_data.sh collection run on a
 * compute node, whose EXAMAN_DATA output becomes a map of section name to text. Problems are
 * added to the messages list given to the constructor.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;

public class HostCommands {
  protected static Logger logger = Logger.getLogger(HostCommands.class.getName());

  private List<MessageType> messages;

  public HostCommands() {
    this(new ArrayList<MessageType>());
  }

  public HostCommands(List<MessageType> messages) {
    this.messages = messages;
  }

  /**
   * Looks the host (name or address) up: hostName is the short form of its canonical name (of the
   * given name when the address has none), domain the rest of the canonical name (empty when it
   * has none), HostAddress the IP address.
   */
  public static Hashtable<String, String> getHostDetails(String host) throws IOException {
    Hashtable<String, String> details = new Hashtable<String, String>();
    InetAddress addr = InetAddress.getByName(host);
    String canonical = addr.getCanonicalHostName();
    String name = Character.isDigit(canonical.charAt(0)) ? host : canonical;
    int dot = Character.isDigit(name.charAt(0)) ? -1 : name.indexOf('.');
    details.put("canonicalName", canonical);
    details.put("hostName", dot > 0 ? name.substring(0, dot) : name);
    int cdot = canonical.indexOf('.');
    details.put("domain", (cdot > 0 && !Character.isDigit(canonical.charAt(0))) ? canonical.substring(cdot + 1) : "");
    details.put("HostAddress", addr.getHostAddress());
    return details;
  }

  /**
   * Runs one command as user on host and returns its output; a failed run throws. On localhost the
   * command runs here in bash, the shell an ssh login would give it.
   */
  public static String runSshCommand(String host, String user, String passwd, String cmd) throws ExamanException {
    try {
      if ("localhost".equals(host)) {
        Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
      }
      return new Ssh(host, user, passwd, cmd).exec();
    } catch (Exception ex) {
      throw new ExamanException("Failed to run command on " + user + "@" + host, ex);
    }
  }

  public Map<String, String> GetAllHostData(String host, String user, String passwd, String outDir)
          throws ExamanException {
    return GetAllHostData(host, user, passwd, outDir, false);
  }

  /**
   * Runs examan_data.sh (from the classpath) on the compute node, stores its output as
   * examan_cn_data-<host><user>.xml in outDir and returns the parsed sections. Without usable
   * output, EXM-0016 is added to the messages and the map is empty. A remote discovery gathers
   * no compute node data; a missing script throws.
   */
  public Map<String, String> GetAllHostData(String host, String user, String passwd, String outDir,
          boolean remoteDiscovery) throws ExamanException {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (remoteDiscovery) {
      return map;
    }
    String command;
    try {
      command = FileUtil.readFileFromJar("examan_data.sh").replace("${CheckSwitch}", "compute");
    } catch (IOException ex) {
      throw new ExamanException("Cannot read examan_data.sh", ex);
    }
    Ssh ssh = new Ssh(host, user, passwd, command);
    String output = ssh.runRemoteCommand();
    String shortHost = (host != null && host.indexOf('.') > 0) ? host.substring(0, host.indexOf('.')) : host;
    OsUtils.writeFile(outDir + Constants.FS + "examan_cn_data-" + shortHost + user + ".xml", output);
    if (StringUtils.notEmpty(output) && output.length() > 80 && output.indexOf("EXAMAN_DATA") > 0) {
      map = StringUtils.mapFromXml(output);
    } else {
      String code = "EXM-0016";
      MessageTypeWrapper msg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN,
              MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN, "examan_data.sh",
              ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { user, host }),
              ErrorMessageHandler.getErrorMessage(code + ".solution", null), null,
              "output=" + output + " " + (ssh.getKnownException() == null ? "" : ssh.getKnownException()));
      messages.add(msg);
    }
    return map;
  }
}
