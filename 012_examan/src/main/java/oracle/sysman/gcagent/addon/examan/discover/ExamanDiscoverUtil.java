/*
 * Static helpers used while discovering an engineered-system rack: they parse `ibnodes` output,
 * run `ipmitool` and ILOM shell commands over SSH, derive hostname basename prefixes and ILOM
 * suffixes, pick the partial-partition cells and compute nodes, and name the rack type and size.
 * No state is shared apart from the logger. Methods report problems by appending
 * `MessageTypeWrapper` entries to a caller-supplied message list. Basenames derived here feed the
 * ILOM suffix probes and the base-name walks. `getOneCommandNodes` builds the "type:name" list
 * that the two `missingFrom...` comparisons expect. `createDiscoveryStories` only summarises
 * messages already in the list, so it belongs after the other steps.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.MachineNameUtil;
import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.view.EsUtils;

/**
 * ExamanDiscoverUtil.java publically available utilities.
 */
public class ExamanDiscoverUtil {

  /**
   * Single logger shared by every static method; protected so subclasses can write to the same
   * logger name.
   */
  protected static Logger logger = Logger.getLogger(ExamanDiscoverUtil.class.getName());

  /**
   * Matches case-insensitively on the four known type words and returns null for any other text. A
   * null es_type throws NullPointerException, because equalsIgnoreCase is called on it.
   */
  public static MessageSysTypeValues convertTypeToMessageSysType(String es_type) {
    MessageSysTypeValues retVal = null;
    if (es_type.equalsIgnoreCase("exadata")) {
      retVal = MessageSysTypeValues.EXADATA;
    } else if (es_type.equalsIgnoreCase("exalogic")) {
      retVal = MessageSysTypeValues.EXALOGIC;
    } else if (es_type.equalsIgnoreCase("bigdata")) {
      retVal = MessageSysTypeValues.BIGDATA;
    } else if (es_type.equalsIgnoreCase("supercluster")) {
      retVal = MessageSysTypeValues.SUPERCLUSTER;
    }
    return retVal;
  }

  /**
   * Get short hostname.
   *
   * @param hostname fully-qualified string
   * @return portion to the left of the first "."
   */
  public static String getShortHostname(String hostname) {
    // using "." as the indexof delimits the remaining string
    int firstDotPos = hostname.indexOf(".");
    // With no dot the input comes back unchanged; otherwise everything from the first dot on is
    // dropped, e.g. "node1.lab.local" gives "node1". A dotted IP string is cut at its first dot
    // the same way.
    if (firstDotPos != -1) {
      hostname = hostname.substring(0, firstDotPos);
    }
    return hostname;
  }

  /**
   * Get host domain.
   *
   * @param hostname fully-qualified string
   * @return domain after the first "."
   */
  public static String getHostDomain(String hostname) {
    String domain = "";
    // using "." as the indexof delimits the remaining string
    // fails OK if there's no "."
    int firstDotPos = hostname.indexOf(".");
    // The domain is whatever follows the first dot, so "node1.lab.local" gives "lab.local",
    // "node1." gives an empty string, and a name without a dot also gives an empty string.
    if (firstDotPos != -1) {
      domain = hostname.substring(firstDotPos + 1);
    }
    return domain;
  }

  /**
   * SsH to host and run given ipmiCommand.
   *
   * @param ipmiCmd ipmi sub command
   * @param params  params to sub command
   * @param filter  filter for output
   * @param host    host to run on
   * @param user    user to run as
   * @param user_passwd user password string
   * @return command output or warning string on error
   */
  public static String execIpmiToolCmd(String ipmiCmd, String params, String filter, String host, String user, String user_passwd) {
    // The result is either the remote command's stdout or a string starting with "WARN:" (or the
    // Ssh known-exception text). Callers such as getRackSerial tell success from failure by
    // checking for that prefix rather than catching exceptions.
    String retVal = "";
    // The PATH is prepended inside the remote shell line, so ipmitool is found in the listed
    // directories even when the remote login environment does not include them.
    String path = "export PATH=/opt/ipmitool/sbin:/opt/ipmitool/bin:/usr/bin:$PATH; ";
    String ipmitoolPath = path + "ipmitool";
    // ipmiCmd and params are joined verbatim into one shell line, so callers must quote arguments
    // themselves, as getRackSerial does with single quotes around the ILOM "show" target.
    String cmd = ipmitoolPath + " " + ipmiCmd + " " + params;
    // A non-blank filter is appended after a pipe, so it runs remotely on ipmitool's output, e.g.
    // a grep that keeps only the line of interest.
    if (filter != null && filter.trim().length() > 0) {
      cmd = cmd + "|" + filter;
    }
    String stdError = "";
    Ssh ssh = new Ssh(host, user, user_passwd, cmd);
    // stdout becomes the tentative result; stderr is read afterwards from the same Ssh object and
    // decides whether that result is replaced by a warning.
    retVal = ssh.runRemoteCommand();
    stdError = ssh.getStdError().toString();
    // The stderr checks run in a fixed order, and the first match wins. A missing binary, an
    // invalid sunoem command, an invalid command or an invalid target each become a "WARN:"
    // string, and stdout is then discarded.
    if (stdError.indexOf("command not found") >= 0) {
      retVal = "WARN: ipmitool command not found, please check the user's environment.";
    } else if (stdError.indexOf("Invalid sunoem command: ") >= 0) {
      retVal = "WARN: " + stdError;
    } else if (stdError.indexOf("Invalid command") >= 0) {
      retVal = "WARN: " + stdError;
    } else if (stdError.indexOf("Invalid target") >= 0) {
      retVal = "WARN: " + stdError + "\nPlease use correct ipmitool " + ipmiCmd + " targets.";
    } else if (StringUtils.notEmpty(ssh.getKnownException())) {
      retVal = ssh.getKnownException();
    } else if (StringUtils.notEmpty(retVal)) {
      return retVal;
    }
    // This is reached only when stdout was empty and stderr was not recognised. Every earlier WARN
    // branch leaves retVal non-empty, so it cannot be overwritten here.
    if (StringUtils.notEmpty(stdError) && StringUtils.isEmpty(retVal)) {
      retVal = "WARN: Unknown std.error in ssh while running " + cmd + " Error: " + stdError;
    }
    return retVal;
  }

  /**
   * Get rack serial.
   *
   * @param host      host to ilom of
   * @param user      user to connect as
   * @param user_passwd user password String
   * @param node_type string type of node
   * @return String
   */
  public static String getRackSerial(String host, String user, String user_passwd, String node_type) {
    // Two routes are used: ipmitool over SSH for a compute node when the user is root, or an ILOM
    // shell session for a switch. Any other node type, or a compute node with a non-root user,
    // returns an empty string.
    boolean methodRanOk = true;
    String sysId = "";
    Ssh ssh = null;
    try {
      if ((node_type.equals("compute")) && "root".equals(user)) {
        sysId = execIpmiToolCmd("sunoem cli", "\'show /SP system_identifier\'", "grep \"system_identifier =\"", host, user, user_passwd);
        logger.info("getRackSerial() Method: A ) current_hostname = " + sysId);
        // A "WARN:" or "ERROR:" prefix from execIpmiToolCmd, or an empty reply, marks the first
        // query as failed.
        if ((StringUtils.notEmpty(sysId) && (sysId.startsWith("WARN:") || sysId.startsWith("ERROR:")))) {
          methodRanOk = false;
        } else if (StringUtils.isEmpty(sysId)) {
          methodRanOk = false;
        }
        // A WARN or ERROR reply is not empty, so it reaches the fallback only if its text contains
        // "none". An empty reply, or an identifier reported as "none", triggers the
        // current_hostname query. When the first query succeeds, its label is removed and the
        // value is parsed as on the switch route.
        if (((!methodRanOk) && StringUtils.isEmpty(sysId)) || sysId.contains("none")) {
          sysId = execIpmiToolCmd("sunoem cli", "\'show /SP current_hostname\'", "grep \"current_hostname =\"", host, user, user_passwd);
          if (sysId != null && sysId.trim().length() > 0 && !sysId.startsWith("WARN:")) {
            // format is: "Oracle-" + systemModel + "-" + systemSerialNumber;
            sysId = sysId.replaceAll("current_hostname =", "").trim();
            // After the label is removed, the hostname is split on hyphens, and only exactly three
            // parts yield a serial. For example, "A-B-C" gives "C", while a model name that itself
            // contains a hyphen produces more parts and leaves the whole string in place.
            String[] parts = sysId.split("-");
            if (parts != null && parts.length == 3) {
              sysId = parts[2];
            }
          }
          logger.info("getRackSerial() Method: C) using root compute current_hostname method: " + sysId);
        } else if (methodRanOk) {
          sysId = sysId.replaceAll("system_identifier =", "").trim();
          String[] parts = sysId.split(" ");
          if (parts != null && parts.length > 2) {
            sysId = parts[parts.length - 1];
          }
        }
      } else if ("switch".equals(node_type)) {
        // This Ssh object is built without a command because ilomShellExecute supplies one; the
        // connection targets the switch's management shell.
        ssh = new Ssh(host, user, user_passwd);
        String cmd = "show /SP system_identifier";
        // For nm2user or root the login lands in a regular shell, so the ILOM command is piped
        // into spsh. Other users send the ILOM command directly.
        if ("nm2user".equalsIgnoreCase(user) || "root".equalsIgnoreCase(user)) {
          cmd = "echo \"show /SP system_identifier\" | spsh";
        }
        String filterMatch = ".*system_identifier =.*";
        try {
          // filterMatch is a regular expression, so only the line containing "system_identifier ="
          // comes back. Each exception type is turned into a WARN string instead of propagating.
          sysId = ssh.ilomShellExecute(cmd, filterMatch);
        } catch (InterruptedIOException e) {
          sysId = "WARN: InterruptedIOException e=" + e;
          methodRanOk = false;
        } catch (InterruptedException e) {
          sysId = "WARN: InterruptedException e=" + e;
          methodRanOk = false;
        } catch (IOException e) {
          sysId = "WARN: IOException e=" + e;
          methodRanOk = false;
        } catch (JSchException e) {
          sysId = "WARN: JSchException e=" + e;
          methodRanOk = false;
        }
        if (methodRanOk && sysId != null && sysId.trim().length() > 0) {
          sysId = sysId.replaceAll("system_identifier =", "").trim();
          // The value is split on single spaces, and the last token is kept only when there are
          // more than two tokens. For example, "a b c" gives "c", while a one- or two-word
          // identifier is returned whole.
          String[] parts = sysId.split(" ");
          if (parts != null && parts.length > 2) {
            sysId = parts[parts.length - 1];
          }
          logger.info("getRackSerial() Method: B) using ILOM connection: " + sysId);
        } else if (sysId.startsWith("WARN:")) {
        }
      }
    } catch (Exception ex) {
      // Unexpected runtime failures are logged and swallowed, so the caller receives whatever
      // sysId held at that point: an empty string, a WARN text, or a partly parsed value.
      logger.log(Level.SEVERE, "Error in getRackSerial()" + sysId, ex);
    }
    return sysId;
  }

  /**
   * Validates the basename prefix of compute node hostname against the ibnode hostnames.
   *
   * @param es_type engine system type
   * @param BNP basename prefix
   * @param shortHostname compute node short hostname
   * @param shortSwHostname IB Switch short hostname
   * @param ibnodesCmdOut Command output from ibnodes command
   * @param messages message list
   */
  public static String validateBNPUsingIBCmd(String es_type, String BNP, String shortHostname, String shortSwHostname,
      String ibnodesCmdOut,
      List<MessageType> messages
  ) {
    // Collects the hostnames of the IB-connected nodes listed in ibnodes output. A basename prefix
    // is then derived from the compute node's own hostname and narrowed until it fits both the
    // node population and the switch name. The result is checked against the supplied BNP.
    List<String> components = new ArrayList<String>();
    String[] arr = OsUtils.linesToArray(ibnodesCmdOut);
    for (int i = 0; i < arr.length; i++) {
      String line = arr[i];
      if (line.startsWith("Ca")) {
        // Only "Ca" lines are kept. For the exadata and supercluster types the line must contain a
        // space-delimited "S" or "C" tag; for exalogic it must contain "EL-C" or "PCIe". Any other
        // es_type collects nothing.
        if (((es_type.equalsIgnoreCase("exadata") || es_type.equalsIgnoreCase("supercluster")) && (line.contains(" S ") || line.contains(" C "))) || (es_type.equalsIgnoreCase("exalogic") && (line.contains(" EL-C ") || line.contains(
            " PCIe ")))) {
          String[] split = OsUtils.SplitData(line, "[\\s]+");
          // The sixth whitespace-separated field, with its quote character removed, is taken as
          // the node hostname; shorter lines are skipped.
          if (split.length > 5) {
            // Ca  27 "S 00106028c98c a90000a00c57f3" #compute-14 HCA-1
            String hostname = split[5].replace("\"", "").trim();
            components.add(hostname);
          }
        }
      }
    }

    String basename = null;
    int lastDigitIx = -1;
    // Scanning from the end, lastDigitIx ends up at the last non-digit character. A hostname made
    // only of digits, or an empty one, leaves it at -1 and takes the BNP fallback below.
    for (int i = shortHostname.length() - 1; i >= 0; i--) {
      if (!Character.isDigit(shortHostname.charAt(i))) {
        lastDigitIx = i;
        break;
      }
    }
    if (lastDigitIx > -1) {
      // Trailing digits are cut off. For example, "dm01db01" has its last non-digit at index 5, so
      // basename starts as "dm01db".
      basename = shortHostname.substring(0, lastDigitIx + 1); // string before first number
      logger.fine("--> shortHostname is: " + basename);
    }

    if (basename != null) //use compute hostname to work with shorter basenames like ful, etc
    {
      int prevCount = 0, curCount = 0;
      // The prefix is shortened one character at a time while the count of matching hostnames
      // stays unchanged. At the first change in count, the loop stops if the switch name shares
      // the prefix. Example: dm01db01-08 plus dm01cel01-14 give 8 matches for "dm01db", 8 for
      // "dm01d", then 22 for "dm01". With switch "dm01sw-ib1" that ends at "dm01".
      while (basename.length() > 1) {
        curCount = 0;
        for (int i = 0; i < components.size(); i++) {
          String aStr = components.get(i);
          if (aStr.startsWith(basename)) {
            curCount++;
          }
        }
        if (prevCount == 0 || prevCount == curCount) {
          prevCount = curCount;
          basename = basename.substring(0, basename.length() - 1);
          continue;
        } else if (prevCount == curCount) {
          continue;
        } else if (shortSwHostname.startsWith(basename)) {
          break;
        }
        prevCount = curCount;
        basename = basename.substring(0, basename.length() - 1);
        logger.info("--> basename=" + basename + " did not match switch hostname " + shortSwHostname);
      }
      // Only a log warning is raised here: fewer than five matches (as counted before the last
      // change) or a prefix of two characters or less is still returned.
      if (!(prevCount > 4 && basename.length() > 2)) {
        logger.warning("--> basename calculated using ibnodes command output did not conform with condition of (count is > 4 and prefix length > 2)");
      }
      // An EXM-4002 warning carrying both values is added when the caller supplied a BNP and it
      // differs from the derived prefix. The derived prefix is still what gets returned.
      if (StringUtils.isEmpty(BNP) == false && BNP.equals(basename) == false) {
        String code = "EXM-4002";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {BNP, basename});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN,
            null, prob, sol, null, null);
        messages.add(exmnMsg);
      }
    } else {
      // With no usable hostname, the supplied BNP is returned as is. Fewer than five matching IB
      // hostnames adds an EXM-4002 warning but does not change the result.
      basename = BNP; //failed to parse shortHostname, fall back to the given BNP
      int BNPCount = 0;

      for (int i = 0; i < components.size(); i++) {
        String aStr = components.get(i);
        if (aStr.startsWith(BNP)) {
          BNPCount++;
        }
      }
      if (BNPCount < 5) {
        String code = "EXM-4002";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {BNP, basename});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN,
            null, prob, sol, null, null);
        messages.add(exmnMsg);

      }
    }
    logger.fine("--> returning basename: " + basename);
    return basename;
  }

  /**
   * Discover the proper ILOM suffix.
   * @param es_type engineered system type
   * @param BNP basename prefix
   * @param ibnodesCmdOutput output of ibnodes command
   * @param essdh helper data
   * @param all_cn_data cn data map
   * @param hostShortName hostname
   * @param msgs list of messages
   * @return a valid suffix for ilom interconnects
   */
  public static String discoverIlomSuffix(String es_type, String BNP, String ibnodesCmdOutput,
      ESStaticDataHelper essdh, Map<String, String> all_cn_data, String hostShortName,
      List<MessageType> msgs) {
    // Looks for an ILOM suffix that, appended to a cell hostname from ibnodes, resolves to an
    // address. It tries each candidate suffix in order, falls back to the ILOM_SUFFIX static
    // value, and adds a warning when both give nothing.
    boolean found = false;
    String ilomSuffix = "";
    String[] ilomSuffixes = {};
    // The name is shortened only for the warning text below; the probing itself uses hostnames
    // read from the ibnodes lines.
    hostShortName = ExamanDiscoverUtil.getShortHostname(hostShortName);
    // Candidate suffixes come from a comma-separated constant per system type. Any other type
    // leaves the array empty, so no probe runs and only the static fallback can supply a suffix.
    if ("EXADATA".equalsIgnoreCase(es_type)) {
      ilomSuffixes = Constants.ESIlomSuffix.EXADATA.csv.split(",");
    } else if ("SUPERCLUSTER".equalsIgnoreCase(es_type)) {
      ilomSuffixes = Constants.ESIlomSuffix.SUPERCLUSTER.csv.split(",");
    }

    Hashtable<String, String> hostDetails = null;
    String[] arr = OsUtils.linesToArray(ibnodesCmdOutput);
    // The !found test stops the line scan after the first successful lookup; the inner break alone
    // would only leave the suffix loop.
    for (int i = 0; !found && i < arr.length; i++) {
      String line = arr[i];
      if (line.startsWith("Ca")) {
        // Unlike validateBNPUsingIBCmd, only "C"-tagged lines count for exadata and supercluster,
        // so cells are probed and compute nodes are not.
        if (((es_type.equalsIgnoreCase("exadata") || es_type.equalsIgnoreCase("supercluster")) && line.contains(
            " C ")) || (es_type.equalsIgnoreCase("exalogic") && (line.contains(" EL-C ") || line.contains(
            " PCIe ")))) {
          String[] split = OsUtils.SplitData(line, "[\\s]+");
          if (split.length > 5) {
            String hostname = split[5].replace("\"", "").trim();
            if (hostname.startsWith(BNP)) {
              for (int j = 0; j < ilomSuffixes.length; j++) {
                String ilomhostShortname = hostname + ilomSuffixes[j];
                try {
                  // A lookup that throws IOException is logged at fine level and the next suffix
                  // is tried. A lookup that returns an empty HostAddress is also skipped.
                  hostDetails = HostCommands.getHostDetails(ilomhostShortname);
                  String ilomIP = hostDetails.get("HostAddress");
                  if (StringUtils.notEmpty(ilomIP)) {
                    ilomSuffix = ilomSuffixes[j];
                    found = true;
                    break;
                  }
                } catch (IOException ex) {
                  logger.fine("--> ilom " + ilomhostShortname + " was not valid, cause was " + ex.getLocalizedMessage());
                }
              }
            }
          }
        }
      }
    }

    if (found) {
      return ilomSuffix;
    }
    logger.info("--> Trying onecommand schematic file for ilom suffix");
    String code = null;
    String prob = null;
    String sol = null;
    // Reached only when no probe succeeded. A blank ILOM_SUFFIX value leaves ilomSuffix empty,
    // which triggers the EXM-0011 warning.
    Map esFileDataMap = essdh.getESDataMap();
    String aStr = (String) esFileDataMap.get("ILOM_SUFFIX");
    logger.info("--> ILOM_SUFFIX from static file is:" + aStr);
    if (StringUtils.notEmpty(aStr)) {
      ilomSuffix = aStr.trim();
    }

    if (ilomSuffix.length() == 0) {
      code = "EXM-0011";
      prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {hostShortName});
      sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob, sol, null,
          null);
      msgs.add(exmnMsg);
    }
    return ilomSuffix;
  }

  /**
   * Discover ilom suffix.
   *
   * @param es_type machine type
   * @param rackNumber rack number
   * @param BNP basename prefix
   * @param ibFabric ib fabric
   * @param essdh helper data
   * @param msgs messages
   * @return a valid suffix for ilom interconnects
   */
  public static String discoverIlomSuffix(String es_type, String rackNumber, String BNP,
      List<IBFabricImpl> ibFabric, ESStaticDataHelper essdh,
      List<MessageType> msgs) {
    // Same probing as the ibnodes variant, but the cell names come from switch-to-cell links in
    // the IB fabric list, optionally restricted to one rack. The static fallback applies only to
    // exadata and needs a non-null essdh.
    boolean found = false;
    String ilomSuffix = "";
    String[] ilomSuffixes = {};
    String code = null;
    String prob = null;
    String sol = null;

    if ("EXADATA".equalsIgnoreCase(es_type)) {
      ilomSuffixes = Constants.ESIlomSuffix.EXADATA.csv.split(",");
    } else if ("SUPERCLUSTER".equalsIgnoreCase(es_type)) {
      ilomSuffixes = Constants.ESIlomSuffix.SUPERCLUSTER.csv.split(",");
    }
    Hashtable<String, String> hostDetails = null;
    String cellName = "";
    for (IBFabricImpl item : ibFabric) {
      cellName = "";
      // Only links that start at a switch and end at a cell whose name begins with BNP are probed;
      // every other link is skipped.
      if (item.getFromType().equals("switch")) {
        if (item.getToName().startsWith(BNP) && item.getToType().equals("cell")) {
          cellName = item.getToName();
          // The rack filter applies only when a rack number is given and the link records a rack.
          // Links with a null rack are accepted for any rack.
          if (StringUtils.notEmpty(rackNumber)) {
            if (item.getToRack() != null) {
              String rack_number = item.getToRack();
              if (!rack_number.equals(rackNumber)) {
                continue;
              }
            }
          }
        } else {
          continue;
        }
      } else {
        continue;
      }
      // Suffixes are tried in constant order, and the first one that resolves to a non-empty
      // address is kept; lookup errors are logged at fine level and skipped.
      if (StringUtils.notEmpty(cellName) && (es_type.equalsIgnoreCase("exadata") || es_type.equalsIgnoreCase(
          "supercluster"))) {
        for (int j = 0; j < ilomSuffixes.length; j++) {
          String ilomhostShortname = cellName + ilomSuffixes[j];
          try {
            hostDetails = HostCommands.getHostDetails(ilomhostShortname);
            String ilomIP = hostDetails.get("HostAddress");
            if (StringUtils.notEmpty(ilomIP)) {
              ilomSuffix = ilomSuffixes[j];
              found = true;
              break;
            }
          } catch (IOException ex) {
            logger.fine("ilom " + ilomhostShortname + " was not valid, cause was " + ex.getLocalizedMessage());
          }
        }
      }
      if (found) {
        break;
      }
    }

    // Other system types get no static fallback, so a failed probe on supercluster always leads to
    // the warning.
    if (!found && es_type.equalsIgnoreCase("exadata") && essdh != null) {
      Map esFileDataMap = essdh.getESDataMap();
      String aStr = (String) esFileDataMap.get("ILOM_SUFFIX");
      if (StringUtils.notEmpty(aStr)) {
        ilomSuffix = aStr.trim();
      }
    }

    // cellName is reset on every link, so the warning names the cell from the last link examined.
    // It is empty when that link was not a matching switch-to-cell link.
    if (ilomSuffix.length() == 0) {
      code = "EXM-0011";
      prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {cellName});
      sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageType exmnMsg
          = new MessageTypeWrapper(code, MessageLevelValues.WARN, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, "ILOM_SUFFIX", prob, sol,
              null, null);
      msgs.add(exmnMsg);
    }
    return ilomSuffix;
  }

  /**
   * Get database base name.
   * Take first entry that starts with BNP (avoids grabbing "-ibN or -ibM") from line-split of ibNodesCmd.
   * @param BNP base name prefix
   * @param ibnodesCmdOut raw output of ibnodesCommand
   * @return dbase name
   */
  public static String getDbBaseName(String BNP, String ibnodesCmdOut) {
    // Returns the text between BNP and the trailing digits of the first "S"-tagged ibnodes
    // hostname that starts with BNP. For example, BNP "dm01" and "dm01dbadm01" give "dbadm".
    String shortName = "";
    int bnpLen = BNP.length();
    String[] split = null;
    String machine = "";
    String[] arr = OsUtils.linesToArray(ibnodesCmdOut);
    int machCount = 0;
    for (int i = 0; i < arr.length; i++) {
      String line = arr[i];
      split = OsUtils.SplitData(line, "[\\s]+");
      // The line needs more than eight fields, "Ca" first and "S" as the seventh field. The sixth
      // field, stripped of quotes, is the machine name.
      if (((split.length > 8)) && split[0].equalsIgnoreCase("Ca") && split[6].equalsIgnoreCase("S")) {
        machine = split[5].replace('"', ' ').trim();
        logger.info("--> " + i + "] Checking " + machine + " starts with BNP: " + BNP);
        // Names continuing BNP with a hyphen are excluded, so interface-style names such as BNP +
        // "-ib..." are not used to derive the base.
        if (machine.startsWith(BNP) && !(machine.startsWith(BNP + "-"))) {
          machCount++;
          String aStr = machine.substring(bnpLen);
          logger.info(machCount + " ... Starts with BNP: " + BNP + " walk string: " + aStr);
          // Only a digit within the last two characters ends the walk. For "x1db01" after BNP, the
          // digit at index 1 is passed over and the cut happens at index 4, giving "x1db".
          for (int j = 0; j < aStr.length(); j++) {
            Character c = aStr.charAt(j);
            logger.info("j=" + j + " > " + (aStr.length() - 2));
            if (Character.isDigit(c)) {
              if (j >= (aStr.length() - 2)) {
                logger.info("line: " + line);
                logger.info("Char is a digit: " + c + " short=" + shortName + " matchCount=" + machCount);
                // A second match whose prefix disagrees clears the result and ends the outer loop
                // by moving i past the end. This can only happen when the first match produced a
                // prefix of one character or less.
                if ((machCount > 1) && !(shortName.equals(aStr.substring(0, j)))) {
                  logger.info("j=" + j + " size=" + aStr.length());
                  shortName = "";
                  i = arr.length;
                } else {
                  logger.info("Setting Short name: " + shortName + " matchCount=" + machCount);
                  shortName = aStr.substring(0, j);
                }
                break;
              }
            }
          }
          // Any prefix of two or more characters is returned at once, so only the first qualifying
          // line normally decides the result.
          if (shortName.length() > 1) {
            logger.info("--> ### Calculated getComputeNodeShortName RETURN: " + shortName);
            return shortName;
          }
        }
      }
    }
    // An empty or one-character result is logged as severe but still returned, so callers must
    // handle a short or empty base name.
    if (shortName.length() < 2) {
      logger.severe("Error in compute node short name calculation. Found " + shortName);
    }
    return shortName;
  }

  public static String getBaseName(String dbHostShortName, String BNP) {
    // Returns the text between BNP and the first digit found among the last two characters of
    // dbHostShortName. For example, "dm01db01" with "dm01" gives "db". If there is no such digit,
    // or BNP is empty, the result is empty.
    String shortName = "";
    int bnpLen = 0;
    if (StringUtils.notEmpty(BNP)) {
      bnpLen = BNP.length();
      // dbHostShortName must be at least as long as BNP, otherwise substring throws
      // StringIndexOutOfBoundsException. The code does not check that the name actually starts
      // with BNP.
      String aStr = dbHostShortName.substring(bnpLen);
      logger.info(" ... Starts with BNP: " + BNP + " walk string: " + aStr);
      // machCount stays 1, so the mismatch branch below is not taken and the first qualifying
      // digit always sets the result.
      int machCount = 1;
      for (int j = 0; j < aStr.length(); j++) {
        Character c = aStr.charAt(j);
        if (Character.isDigit(c)) {
          if (j >= (aStr.length() - 2)) {
            if ((machCount > 1) && !(shortName.equals(aStr.substring(0, j)))) {
              shortName = "";
            } else {
              shortName = aStr.substring(0, j);
            }
            break;
          }
        }
      }
    }
    return shortName;
  }

  public static Map<String, String> getClientName(String dbHostShortName, String BNP) {
    // Resolves candidate client-network hostnames for a compute node and returns the details map
    // of the first one whose address contains a dot. An empty base or an empty candidate list
    // returns an empty map.
    Map<String, String> discMap = new Hashtable<String, String>();
    String clientName = "";
    String cnbase = getBaseName(dbHostShortName, BNP);
    if (StringUtils.isEmpty(cnbase)) {
      return discMap;
    }
    // Candidates are built by swapping the derived base for each configured client base; no
    // script-supplied base is passed.
    List<String> list = getCNClientHostnames(dbHostShortName, cnbase, "");
    if (list == null || list.size() < 1) {
      return discMap;
    }
    String ipAddress = "";
    for (String clientHost : list) {
      try {
        // Each candidate that fails to resolve is skipped. A successful lookup replaces discMap
        // even if its address is later rejected.
        discMap = HostCommands.getHostDetails(clientHost);
      } catch (IOException e) {
        continue;
      }
      if (StringUtils.isEmpty(discMap.get("hostName"))) {
        clientName = clientHost;
      } else {
        clientName = discMap.get("hostName");
      }
      ipAddress = discMap.get("HostAddress");
      // An address counts only if it has a dot after its first character. clientName is computed
      // solely for this log line.
      if (ipAddress != null && ipAddress.indexOf(".") > 0) {
        logger.fine("DISCOVERED: DB client: " + dbHostShortName + " client: " + clientName);
        break;
      }
    }
    // If no candidate has a dotted address, the map from the last successful lookup is returned;
    // if every lookup failed, the empty map is returned.
    return discMap;
  }

  public static String getCellBaseName(String BNP, String ibnodesCmdOut) {
    // Finds the part of a cell hostname between BNP and its first digit, taken from "C"-tagged
    // ibnodes lines. For example, BNP "dm01" and "dm01celadm01" give "celadm".
    String shortName = "";
    int bnpLen = BNP.length();
    String[] split = null;
    String machine = "";
    String[] arr = OsUtils.linesToArray(ibnodesCmdOut);
    int machCount = 0;
    for (int i = 0; i < arr.length; i++) {
      String line = arr[i];
      split = OsUtils.SplitData(line, "[\\s]+");
      // Cell lines need more than seven fields, "Ca" first and "C" as the seventh field. Unlike
      // getDbBaseName, names continuing BNP with a hyphen are not excluded.
      if (((split.length > 7)) && split[0].equalsIgnoreCase("Ca") && split[6].equalsIgnoreCase("C")) {
        machine = split[5].replace('"', ' ').trim();
        if (machine.startsWith(BNP)) {
          machCount++;
          String aStr = machine.substring(bnpLen);
          // Here the first digit anywhere in the remainder ends the walk. A remainder starting
          // with a digit yields an empty prefix, and the scan moves on to the next line.
          for (int j = 0; j < aStr.length(); j++) {
            Character c = aStr.charAt(j);
            if (Character.isDigit(c)) {
              // This mismatch can only be hit when an earlier match left a prefix shorter than two
              // characters. It logs the conflict, clears the result and ends the scan.
              if ((machCount > 1) && !(shortName.equals(aStr.substring(0, j)))) {
                logger.severe("Error in cell node short name calculation. Found " + shortName + " and " + aStr.substring(0, j));
                shortName = "";
                i = arr.length;
              } else {
                shortName = aStr.substring(0, j);
              }
              break;
            }
          }
          // The first prefix of two or more characters is returned at once; an empty string comes
          // back when no line qualifies.
          if (shortName.length() > 1) {
            logger.info("--> ### Calculated getCellNodeShortName RETURN: " + shortName);
            return shortName;
          }
        }
      }
    }
    return shortName;
  }

  private static boolean containsAddress(String list, String addr) {
    for (int ix = list.indexOf(addr); ix > -1; ix = list.indexOf(addr, ix + 1)) {
      int end = ix + addr.length();
      char before = ix == 0 ? ' ' : list.charAt(ix - 1);
      char after = end == list.length() ? ' ' : list.charAt(end);
      if (!Character.isLetterOrDigit(before) && before != '.' && before != ':'
          && !Character.isLetterOrDigit(after) && after != '.' && after != ':') {
        return true;
      }
    }
    return false;
  }

  public static List<ServerComponentImpl> getPartialPartitionCells(String es_type,
      boolean remoteDiscovery,
      Map<String, String> all_cn_data, ESStaticDataHelper essdh, List<ServerComponentImpl> ibNodeList,
      List<MessageType> messages
  ) {
    // The partial-partition cells are the IB nodes whose private IP lists contain an address from
    // ETC_ORACLE_CELL_IP. When none match, a cell list from static data is used instead. The
    // returned list may hold IB node objects or newly built cells.
    List<ServerComponentImpl> retVal = new ArrayList<ServerComponentImpl>();
    // These comparisons are case-sensitive, so only lowercase type values use the
    // ETC_ORACLE_CELL_IP data; others go straight to the static fallback.
    if ("exadata".equals(es_type) || "supercluster".equals(es_type)) {
      String ppCells = all_cn_data.get("ETC_ORACLE_CELL_IP");
      if (StringUtils.notEmpty(ppCells)) {
        // The value is split on runs of whitespace, so each token is one cell address to
        // look for.
        String[] lines = ppCells.split("\\s+");
        for (int i = 0; i < lines.length; i++) {
          String privIP = lines[i].trim();
          if (privIP.length() == 0) {
            continue;
          }
          String ibnIP2;
          for (ServerComponentImpl ibnode : ibNodeList) {
            String ibnIP = ibnode.getPrivateIpAddress();
            ibnIP2 = ibnIP == null ? null : ibnIP.replaceAll(",", ";");
            logger.info("--> Matching: etc_oracle_cell with IB privates: ibnIP: " + ibnIP + " contains: " + privIP);
            if (ibnIP != null) {
              // Matching looks for the address as a whole entry in the IB node's private address
              // string, also tried with commas turned into semicolons. The first node that matches
              // is added for that address.
              if (containsAddress(ibnIP, privIP) || containsAddress(ibnIP2, privIP)) {
                retVal.add(ibnode);
                break;
              }
            }
          }
        }
      } else if (!remoteDiscovery) {
        String dataname = "ETC_ORACLE_CELL_IP";
        String code = "EXM-5001";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {dataname});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, null, prob, sol,
            null,
            null);
        messages.add(exmnMsg);
      }
    }
    if (retVal.size() > 0) {
      return retVal;
    } else {
      // The fallback reads PARTIAL_PARTITION_CELL_COUNT and then keys PARTIAL_PARTITION_CELL_0
      // through count-1. For example, a count of "2" reads _0 and _1, and blank entries are
      // skipped.
      Map esFileDataMap = essdh.getESDataMap();
      String strNum = (String) esFileDataMap.get("PARTIAL_PARTITION_CELL_COUNT");
      try {
        int cellCount = 0;
        if (StringUtils.notEmpty(strNum)) {
          try {
            // A non-numeric count is logged and left at 0, so the fallback returns an empty list.
            cellCount = Integer.parseInt(strNum);
          } catch (Exception ex) {
            logger.log(Level.WARNING, "PARTIAL_PARTITION_CELL_COUNT is " + strNum, ex);
          }
        }
        for (int i = 0; i < cellCount; i++) {
          String key = "PARTIAL_PARTITION_CELL_" + i;
          String cell = (String) esFileDataMap.get(key);
          if (!(StringUtils.isEmpty(cell))) {
            logger.info(i + ". cell=" + cell);
            ServerComponentImpl sc = new ServerComponentImpl();
            sc.setComponentType("cell");
            sc.setHostname(cell);
            for (ServerComponentImpl ibnode : ibNodeList) {
              // A built cell takes the public IP of the first IB node whose hostname contains the
              // cell name, stored as its private address. With no such node it has none.
              if (ibnode.getHostname().contains(cell)) {
                sc.setPrivateIpAddress(ibnode.getIpAddress());
                break;
              }
            }
            retVal.add(sc);
          }
        }
      } catch (Exception ex) {
        logger.log(Level.INFO, "No static data for Engineered System partial partition CELLs.", ex);
      }
      return retVal;
    }
  }

  public static List<ServerComponentImpl> getPartialPartitionCNs(String es_type,
      boolean remoteDiscovery,
      Map<String, String> all_cn_data,
      ESStaticDataHelper essdh,
      List<ServerComponentImpl> ibNodeList,
      List<MessageType> messages
  ) {
    // The partial-partition compute nodes are the IB nodes whose hostnames appear in GRID_NODES
    // or, failing that, INVENTORY_RAC_NODES. When neither yields a match, a list from static data
    // is used instead.
    List<ServerComponentImpl> retVal = new ArrayList<ServerComponentImpl>();
    List<String> gridCNLst = new ArrayList<String>();
    if ("exadata".equals(es_type) || "supercluster".equals(es_type)) {
      String dataname = "GRID_NODES";
      String cnIPs = all_cn_data.get(dataname);
      if (StringUtils.notEmpty(cnIPs)) {
        String[] cnArr = cnIPs.split("\\s+");
        // The TreeSet removes duplicate hostnames and sorts them, so the IB nodes are matched in
        // alphabetical order.
        TreeSet<String> ts = new TreeSet<String>();
        for (int i = 0; i < cnArr.length; i++) {
          ts.add(cnArr[i]);
        }
        Object[] uniqCNs = ts.toArray();
        for (int i = 0; i < uniqCNs.length; i++) {
          gridCNLst.add(uniqCNs[i].toString());
        }
      } else if (!remoteDiscovery) {
        String code = "EXM-5001";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {dataname});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, null, prob, sol,
            null,
            null);
        messages.add(exmnMsg);
      }
      dataname = "INVENTORY_RAC_NODES";
      cnIPs = all_cn_data.get(dataname);
      // INVENTORY_RAC_NODES is read only when GRID_NODES supplied no hostnames.
      if (((gridCNLst.size() == 0)) && StringUtils.notEmpty(cnIPs)) {
        String[] cnArr = cnIPs.split("\\s+");
        TreeSet<String> ts = new TreeSet<String>();
        for (int i = 0; i < cnArr.length; i++) {
          ts.add(cnArr[i]);
        }
        Object[] uniqCNs = ts.toArray();
        for (int i = 0; i < uniqCNs.length; i++) {
          gridCNLst.add(uniqCNs[i].toString());
        }
      } else if (!remoteDiscovery && StringUtils.isEmpty(cnIPs)) {
        String code = "EXM-5001";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {dataname});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, null, prob, sol,
            null,
            null);
        messages.add(exmnMsg);
      }
      for (String host : gridCNLst) {
        for (ServerComponentImpl ibnode : ibNodeList) {
          // Hostnames must match exactly. The contains check keeps an IB node from being added
          // twice.
          if (ibnode.getHostname().equals(host)) {
            if (!retVal.contains(ibnode)) {
              retVal.add(ibnode);
            }
            break;
          }
        }
      }
    }
    if (retVal.size() > 0) {
      return retVal;
    } else {
      // Same fallback as for cells, using PARTIAL_PARTITION_CN_COUNT and PARTIAL_PARTITION_CN_i.
      // Entries are created with component type "compute", and a bad count yields an empty list.
      Map esFileDataMap = essdh.getESDataMap();
      String strNum = (String) esFileDataMap.get("PARTIAL_PARTITION_CN_COUNT");
      try {
        int cnCount = 0;
        if (StringUtils.notEmpty(strNum)) {
          try {
            cnCount = Integer.parseInt(strNum);
          } catch (Exception ex) {
            logger.log(Level.WARNING, "PARTIAL_PARTITION_CN_COUNT is " + strNum, ex);
          }
        }
        for (int i = 0; i < cnCount; i++) {
          String key = "PARTIAL_PARTITION_CN_" + i;
          String cn = (String) esFileDataMap.get(key);
          if (!(StringUtils.isEmpty(cn))) {
            logger.info(i + ". cn=" + cn);
            ServerComponentImpl sc = new ServerComponentImpl();
            sc.setComponentType("compute");
            sc.setHostname(cn);
            for (ServerComponentImpl ibnode : ibNodeList) {
              if (ibnode.getHostname().contains(cn)) {
                sc.setPrivateIpAddress(ibnode.getIpAddress());
                break;
              }
            }
            retVal.add(sc);
          }
        }
      } catch (Exception ex) {
        logger.log(Level.INFO, "No static data for Engineered System partial partition CNs.", ex);
      }
      return retVal;
    }
  }

  /**
   * Discover ES Rack or Engineered System type using various discovery methods.
   *
   * @param rack    Object that persists state of the system being discovered.
   * @param es_type    "exadata", "exalogic" or "bigdata".
   * @param remoteDiscovery   Determine if performing remote discovery.
   * @param cpuModel       CPU model such as Intel(R) Xeon(R) CPU E7- 4870  @ 2.40GHz
   * @param cpuCount       CPU count
   * @param cellCount      Count of cells discoverable
   * @param partialPcellCount  Partial Partition Count of cells
   * @param serverModel    serverModel
   * @param onecommandMachinename   machine name from onecommand
   * @param engSystemSubtype        engSystemSubtype
   * @param staticData property data
   * @param messages Contains a list of messages to display
   * @return RackType
   * @throws Exception on error
   */
  public static RackType discoverESRackType(RackType rack, String es_type, boolean remoteDiscovery,
      String cpuModel, String cpuCount,
      int cellCount, int partialPcellCount, String serverModel, String onecommandMachinename,
      String engSystemSubtype, Map<String, String> staticData,
      List<MessageType> messages
  ) throws Exception {
    // Remote exadata discovery takes all three names from static data. They are applied only when
    // exactly three entries come back, and the rack is returned without any CPU or cell-count
    // sizing.
    if (remoteDiscovery && "exadata".equalsIgnoreCase(es_type)) {
      MachineNameUtil mnu = new MachineNameUtil();
      Map<String, String> aMap = mnu.getMachineNameFromStaticData(staticData, messages);
      if (aMap.size() == 3) {
        rack.setSystemType(aMap.get("systemType"));
        rack.setMachineName(aMap.get("machineName"));
        rack.setSetupMachineName(aMap.get("setupMachineName"));
      }
      return rack;
    }
    int otherRackComponentWidth = 0;
    String RACK_BASE = "UNKNOWN";
    boolean foundHWType = true;
    // Blank inputs are replaced with the text "null" or "-1", so the logging and the string
    // comparisons below never see an empty value.
    if (StringUtils.isEmpty(serverModel)) {
      serverModel = "null";
    }
    if (StringUtils.isEmpty(cpuModel)) {
      cpuModel = "null";
    }
    if (StringUtils.isEmpty(cpuCount)) {
      cpuCount = "-1";
    }
    logger.log(Level.INFO, "discoverESRackType: Inputs: es_type:" + es_type + ", remoteDiscovery: " + remoteDiscovery + ", cpuModel: " + cpuModel
        + ", cpuCount: " + cpuCount + ", cellCount: " + cellCount + ", partialPcellCount: "
        + partialPcellCount + ",serverModel: " + serverModel + ", onecommandMachinename: "
        + onecommandMachinename + ", engSystemSubtype: " + engSystemSubtype);
    // An explicit subtype wins over the CPU-based lookup. Whichever is used becomes RACK_BASE, the
    // prefix for every machine name set below.
    if (StringUtils.notEmpty(engSystemSubtype)) {
      RACK_BASE = engSystemSubtype.trim();
      logger.info("discoverESRackType engSystemSubtype: " + engSystemSubtype + " -> " + RACK_BASE);
    } else {
      RACK_BASE = EsUtils.getSystemType(cpuModel, serverModel);
      logger.info("discoverESRackType EsUtils.getSystemType from cpuMode: " + cpuModel + " ->" + RACK_BASE);
    }
    // An empty or M8 type is replaced by the type from MACHINETYPES. If that value is missing,
    // RACK_BASE is kept and no system type is set. If it is present but maps to nothing, the
    // EXM-0012 error below is raised.
    if (StringUtils.isEmpty(RACK_BASE) || RACK_BASE.contains("M8")) {
      String machineTypes = staticData.get("MACHINETYPES");
      if (StringUtils.notEmpty(machineTypes)) {
        RACK_BASE = EsUtils.getStaticSystemType(machineTypes);
        if (StringUtils.notEmpty(RACK_BASE)) {
          rack.setSystemType(RACK_BASE);
        } else {
          foundHWType = false;
        }
      }
    } else {
      rack.setSystemType(RACK_BASE);
    }

    // Unknown hardware adds an error and returns before any size is set, so the rack keeps
    // whatever machine name it already had.
    if (!foundHWType) {
      String code = "EXM-0012";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", null);
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob, sol,
          null,
          null);
      exmnMsg.setRawMessage("CPU model did not match known hardware types.");
      messages.add(exmnMsg);
      return rack;
    }
    rack.setDiscoveredFromCpuType(cpuModel);
    if ("EXADATA".equalsIgnoreCase(es_type)) {
      boolean isEighth = false;
      boolean isQuarter = false;
      // Exadata size follows the cell count: 8 to 14 gives Full, 4 to 7 Half, 3 or 1 Quarter.
      // Counts of 0, 2 or 15 and above set no name here.
      if ((cellCount > 7) && (cellCount < 15)) {
        rack.setMachineName(RACK_BASE + " " + "Full Rack");
      } else if ((cellCount > 3) && (cellCount < 8)) {
        rack.setMachineName(RACK_BASE + " " + "Half Rack");
      } else if ((cellCount > 2) && (cellCount < 4)) {
        rack.setMachineName(RACK_BASE + " " + "Quarter Rack");
        isQuarter = true;
      } else if ((cellCount > 0) && (cellCount < 2)) {
        rack.setMachineName(RACK_BASE + " " + "Quarter Rack");
        isQuarter = true;
      }
      // A quarter rack becomes an eighth rack when the CPU count string equals one of the values
      // listed for its base. For example, base "X4-2" with 3 cells and cpuCount "12" ends as "X4-2
      // Eighth Rack".
      if (isQuarter) {
        // quarter racks with these CPU counts are eighth racks
        switch (RACK_BASE) {
          case "X2-8":
            if ("40".equals(cpuCount) || "32".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X2-2":
            if ("6".equals(cpuCount) || "4".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X3-8":
            if ("40".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X3-2":
            if ("8".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X4-8":
            if ("60".equals(cpuCount) || "32".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X4-2":
            if ("12".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X5-2":
            if ("18".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          case "X6-2":
            if ("11".equals(cpuCount)) {
              isEighth = true;
            }
            break;
          default:
            break;
        }

        if (isEighth) {
          rack.setMachineName(RACK_BASE + " " + "Eighth Rack");
        }
      }

      // The setup name comes from the partial-partition cell count and accepts only the exact
      // values 14, 7, 3 and 1; any other count leaves it unset.
      if (partialPcellCount == 14) {
        rack.setSetupMachineName(RACK_BASE + " " + "Full Rack");
      } else if (partialPcellCount == 7) {
        rack.setSetupMachineName(RACK_BASE + " " + "Half Rack");
      } else if (partialPcellCount == 3) {
        rack.setSetupMachineName(RACK_BASE + " " + "Quarter Rack");
      } else if (partialPcellCount == 1) {
        rack.setSetupMachineName(RACK_BASE + " " + "Eighth Rack");
      }

      if (!"X2-8".equals(RACK_BASE)) {
        otherRackComponentWidth = 2;
      }

    } else if ("SUPERCLUSTER".equalsIgnoreCase(es_type)) {
      String RACK_BASE_TMP = "";

      // For T4-4 (from RACK_BASE or the subtype) 6 or more cells gives Full and 1 to 3 gives Half.
      // Counts of 4, 5 or 0 leave the name unset for the onecommand fallback below.
      if ("T4-4".equalsIgnoreCase(RACK_BASE) ||
          "T4-4".equalsIgnoreCase(engSystemSubtype)) {
        RACK_BASE_TMP = "T4-4";
        // rack size is set to match cell count and not determined otherwise
        if (cellCount >= 6) {
          rack.setMachineName("T4-4 Full Rack");
        } else if ((cellCount <= 3) && (cellCount > 0)) {
          rack.setMachineName("T4-4 Half Rack");
        }
      } else if ("T5-8".equalsIgnoreCase(RACK_BASE)) {
        RACK_BASE_TMP = "T5-8";
        // rack size is set to match cell count and not determined otherwise
        if (cellCount >= 8) {
          rack.setMachineName("T5-8 Full Rack");
        } else if ((cellCount <= 4) && (cellCount > 0)) {
          rack.setMachineName("T5-8 Half Rack");
        }
      } else if (RACK_BASE.equalsIgnoreCase("M6-32")) {
        logger.log(Level.INFO, "setMachineName: for type: M6-32 with cellCount: " + cellCount);
        RACK_BASE_TMP = "M6-32";
        // For M6-32 and the M7 bases, a CPU count of "384" or 9 or more cells gives Full and 1 to
        // 8 gives Half. Any other case also defaults to Full, so these bases always get a name.
        if (cpuCount.equals("384")) {
          rack.setMachineName("M6-32 Full Rack");
          logger.log(Level.INFO, "setMachineName: to SIZE Full based on cpuCount = 384");
        } else if (cellCount >= 9) {
          rack.setMachineName("M6-32 Full Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Full based on cellCount >= 9, actual cellCount = " + cellCount);
        } else if ((cellCount < 9) && (cellCount > 0)) {
          rack.setMachineName("M6-32 Half Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Half based on cellCount < 9, actual cellCount: " + cellCount);
        } else {

          rack.setMachineName("M6-32 Full Rack");
          logger.log(Level.INFO, "setMachineName M6 to SIZE Full as default, could not determine.");
        }
      } else if (RACK_BASE.equalsIgnoreCase("M7-8")) {
        logger.log(Level.INFO, "setMachineName: for type: M7-8 with cellCount: " + cellCount);
        RACK_BASE_TMP = "M7-8";
        if (cpuCount.equals("384")) {
          rack.setMachineName("M7-8 Full Rack");
          logger.log(Level.INFO, "setMachineName: to SIZE Full based on cpuCount = 384");
        } else if (cellCount >= 9) {
          rack.setMachineName("M7-8 Full Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Full based on cellCount >= 9, actual cellCount = " + cellCount);
        } else if ((cellCount < 9) && (cellCount > 0)) {
          rack.setMachineName("M7-8 Half Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Half based on cellCount < 9, actual cellCount: " + cellCount);
        } else {
          rack.setMachineName("M7-8 Full Rack");
          logger.log(Level.INFO, "setMachineName M6 to SIZE Full as default, could not determine.");
        }
      } else if (RACK_BASE.equalsIgnoreCase("M7-4")) {
        logger.log(Level.INFO, "setMachineName: for type: M7-4 with cellCount: " + cellCount);
        RACK_BASE_TMP = "M7-4";
        if (cpuCount.equals("384")) {
          rack.setMachineName("M7-4 Full Rack");
          logger.log(Level.INFO, "setMachineName: to SIZE Full based on cpuCount = 384");
        } else if (cellCount >= 9) {
          rack.setMachineName("M7-4 Full Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Full based on cellCount >= 9, actual cellCount = " + cellCount);
        } else if ((cellCount < 9) && (cellCount > 0)) {
          rack.setMachineName("M7-4 Half Rack");
          logger.log(Level.INFO, "setMachineName: SIZE Half based on cellCount < 9, actual cellCount: " + cellCount);
        } else {
          rack.setMachineName("M7-4 Full Rack");
          logger.log(Level.INFO, "setMachineName M6 to SIZE Full as default, could not determine.");
        }
      } else if (RACK_BASE.contains("M8")) {
        logger.log(Level.INFO, "setMachineName: for type: M8 with cellCount: " + cellCount);
        // M8 naming uses exact cell counts: 6 means two servers, 11 means one server, and any
        // other count is named elastic.
        if (cellCount == 6) {
          rack.setMachineName("2 M8 Full Rack");
          logger.log(Level.INFO, "setMachineName: Dual M8 Server 6 cell, actual cellCount = " + cellCount);
        } else if (cellCount == 11) {
          rack.setMachineName("1 M8 Full Rack");
          logger.log(Level.INFO, "setMachineName: Single M8 Server 11 cell, actual cellCount = " + cellCount);
        } else {
          rack.setMachineName("1 M8 Elastic");
          logger.log(Level.INFO, "setMachineName: Single M8 Server cell, actual cellCount = " + cellCount);
        }
      }


      // When no rule above set a name, the onecommand machine name decides between Full and Half,
      // with Half as the default. The name uses RACK_BASE_TMP, which is only set for the T4-4,
      // T5-8, M6-32 and M7 bases.
      if (StringUtils.isEmpty(rack.getMachineName())) {
        if (StringUtils.notEmpty(onecommandMachinename)
            && ((onecommandMachinename.contains("Full")) || (onecommandMachinename.contains("Half")))) {
          if ((onecommandMachinename.contains("Full"))) {
            rack.setMachineName(RACK_BASE_TMP + " " + "Full Rack");
          } else if ((onecommandMachinename.contains("Half"))) {
            rack.setMachineName(RACK_BASE_TMP + " " + "Half Rack");
          }
        } else { // default to half rack if all else fails
          rack.setMachineName(RACK_BASE_TMP + " " + "Half Rack");
        }
      }

    }

    // Any path that leaves the machine name empty adds an EXM-0015 error; the rack is still
    // returned.
    if (StringUtils.isEmpty(rack.getMachineName())) {
      String code = "EXM-0015";
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", null);
      String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.ERROR, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob, sol,
          null,
          null);
      messages.add(exmnMsg);
    }
    return rack;
  }

  /**
   * Get Client Node Hostname.
   *
   * @param hostShortname client hostname
   * @param cnbase CN base
   * @param basefromscript base from script
   * @return String list of hostnames
   */
  public static List<String> getCNClientHostnames(String hostShortname, String cnbase, String basefromscript) {
    logger.info("PROCESSING: " + hostShortname + " cnbase=" + cnbase + " basefromscript=" + basefromscript);
    // A base from the script, if given, is added first without checking that it changes the name.
    // A configured client base is added only when it alters the hostname.
    List<String> retVal = new ArrayList<String>();
    if (StringUtils.notEmpty(basefromscript)) {
      // Only the last occurrence of cnbase, the one after the basename prefix, is replaced.
      String clientHostname = replaceLastBase(hostShortname, cnbase, basefromscript);
      retVal.add(clientHostname);
    }
    for (int i = 0; i < Constants.COMPUTE_CLIENT_BASES.length; i++) {
      String clientbase = Constants.COMPUTE_CLIENT_BASES[i];
      // Only the last occurrence of cnbase is replaced. For example, "dm01db01" with cnbase "db"
      // and a client base B gives "dm01" + B + "01".
      String clientHostname = replaceLastBase(hostShortname, cnbase, clientbase);
      if (!hostShortname.equals(clientHostname)) {
        retVal.add(clientHostname);
      }
    }
    return retVal;
  }

  private static String replaceLastBase(String host, String base, String repl) {
    int ix = host.lastIndexOf(base);
    if (ix < 0) {
      return host;
    }
    return host.substring(0, ix) + repl + host.substring(ix + base.length());
  }

  /**
   * Create discovery stories from the messages.
   * @param messages to filter out discovery stories
   */
  public static void createDiscoveryStories(List<MessageType> messages) {
    // Builds one extra informational EXM-9999 message that lists, per component kind, the problem
    // texts of the messages already in the list. It adds nothing when no message has one of the
    // six listed components.
    if (messages.size() == 0) {
      return;
    }
    // Keyed by sequence number, so each component's problems are listed in ascending sequence
    // order. Two messages with the same number under one component keep only the later one.
    Map<Integer, MessageType> discStory = new TreeMap<Integer, MessageType>();
    MessageType message;
    MessageCompValues[] comps = {
        MessageCompValues.CELL,
        MessageCompValues.COMPUTE,
        MessageCompValues.IB_SWITCH,
        MessageCompValues.IP_SWITCH,
        MessageCompValues.PDU,
        MessageCompValues.KVM
    };
    StringBuilder fullMsg = new StringBuilder("");
    // Components are reported in the fixed order of the comps array, and each contributes a
    // heading only when it has messages.
    for (int i = 0; i < comps.length; i++) {
      MessageCompValues comp = comps[i];
      discStory.clear();
      for (int j = 0; j < messages.size(); j++) {
        message = messages.get(j);
        if (comp == message.getComp()) {
          discStory.put(message.getSeq(), message);
        }
      }
      StringBuilder sb = new StringBuilder();
      Set<Integer> keys = discStory.keySet();
      Iterator<Integer> it = keys.iterator();
      while (it.hasNext()) {
        Integer key = it.next();
        message = discStory.get(key);
        sb.append(message.getProblem() + "\n");
      }
      if (discStory.size() > 0) {
        fullMsg.append("\n" + comp + " component discovery : " + "\n" + sb.toString());
      }
    }
    // The summary has no component, so a later call does not fold it into its own summary, but
    // each call appends one more summary message.
    if (fullMsg.length() > 0) {
      String code = "EXM-9999";
      String msg = "Messages regarding\n" + fullMsg.toString();
      String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {msg});
      MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, null, null, prob, null, null, null);
      messages.add(exmnMsg);
    }

  }

  /**
   * Get one command Nodes.
   *
   * @param rawMap raw map of ES data
   * @return string list of oneCommand list
   */
  public static List<String> getOneCommandNodes(Map<String, String> rawMap) {
    // Turns static-data entries whose key names an admin name into "compute:", "cell:" or "ib:"
    // prefixed values. The order follows the map's iteration order.
    List<String> nodeList = new ArrayList<String>();

    for (Map.Entry<String, String> entry : rawMap.entrySet()) {
      String propName = entry.getKey();
      String propValue = entry.getValue();

      // The regex must match the whole key and is case-sensitive. The first pattern that fits
      // decides the prefix, so a key matching both "comp" and "cell" is listed as compute.
      if (propName.matches(".*comp.*ADMIN.*NAME.*")) {
        nodeList.add("compute:" + propValue);
      } else if (propName.matches(".*cell.*ADMIN.*NAME.*")) {
        nodeList.add("cell:" + propValue);
      } else if (propName.matches(".*ib.*ADMIN.*NAME.*")) {
        nodeList.add("ib:" + propValue);
      }
    }
    return nodeList;
  }

  /**
   * Get one command Nodes for a given rack.
   *
   * @param rackNumber value of a rack
   * @param rawMap     raw map of ES data
   * @return string list of oneCommand list
   */
  public static List<String> getOneCommandNodes(String rackNumber, Map<String, String> rawMap) {
    // Same as the map-wide version, but each key must also begin with "RACK" followed by
    // rackNumber. rackNumber is placed into the regex as given.
    List<String> nodeList = new ArrayList<String>();

    for (Map.Entry<String, String> entry : rawMap.entrySet()) {
      String propName = entry.getKey();
      String propValue = entry.getValue();

      if (propName.matches("RACK" + rackNumber + "\\D.*comp.*ADMIN.*NAME.*")) {
        nodeList.add("compute:" + propValue);
      } else if (propName.matches("RACK" + rackNumber + "\\D.*cell.*ADMIN.*NAME.*")) {
        nodeList.add("cell:" + propValue);
      } else if (propName.matches("RACK" + rackNumber + "\\D.*ib.*ADMIN.*NAME.*")) {
        nodeList.add("ib:" + propValue);
      }
    }
    return nodeList;
  }

  /**
   * getComputeNodes.
   *
   * @param rackNumber rack number
   * @param rawMap string map name
   * @return a list of Compute nodes for a given rack
   */
  public static List<String> getComputeNodes(String rackNumber, Map<String, String> rawMap) {
    List<String> nodeList = new ArrayList<String>();
    // Maps with fewer than two entries return an empty list; admin-name keys with empty values are
    // skipped and the values carry no prefix.
    if (rawMap != null && rawMap.size() > 1) {
      for (Map.Entry<String, String> entry : rawMap.entrySet()) {
        String propName = entry.getKey();
        String propValue = entry.getValue();
        if (propName.matches("RACK" + rackNumber + "\\D.*comp.*ADMIN.*NAME.*")) {
          if (StringUtils.notEmpty(propValue)) {
            nodeList.add(propValue);
          }
        }
      }
    }
    return nodeList;
  }

  /**
   * Missing from One command.
   *
   * @param rack rack object
   * @param typeNodes type
   * @param onecommandNodeList From onecommand node List
   * @return String list of missing nodes in OneCommand
   */
  public static List<String> missingFromOnecommand(RackType rack, Constants.EngSystemNodeEnumType typeNodes,
      List<String> onecommandNodeList) {
    // For each rack node of the chosen kind, every ADMIN_NAME value absent from the onecommand
    // list is collected. The check is an exact lookup of the "kind:" prefixed value, and the first
    // present value stops the search for that node.
    Stopwatch watch = new Stopwatch().start();
    List<String> missingNodeList = new ArrayList<String>();
    CellNodeType cell = null;
    ComputeNodeType compute = null;
    IBSwitchType ibswitch = null;
    ComponentsType comp = new ComponentsType();
    comp = rack.getComponents();
    PropertyType p = null;
    boolean foundItem = false;

    if (typeNodes.equals(Constants.EngSystemNodeEnumType.CELL)) {
      for (int j = 0; j < comp.getCellNodes().size(); j++) {
        foundItem = false;
        cell = comp.getCellNodes().get(j);
        for (int i = 0; i < cell.getProperties().getProperty().size(); i++) {
          p = cell.getProperties().getProperty().get(i);
          if ("ADMIN_NAME".equals(p.getNAME())) {
            // An exact list lookup, so the onecommand entry must equal the prefix plus the value
            // character for character, e.g. "cell:dm01celadm01".
            if (onecommandNodeList.indexOf("cell:" + p.getVALUE()) > -1) {
              foundItem = true;
              break;
            } else {
              missingNodeList.add(p.getVALUE());
            }
          }
        }
      }
    } else if (typeNodes.equals(Constants.EngSystemNodeEnumType.COMPUTE)) {
      for (int j = 0; j < comp.getComputeNodes().size(); j++) {
        foundItem = false;
        compute = comp.getComputeNodes().get(j);
        for (int i = 0; i < compute.getProperties().getProperty().size(); i++) {
          p = compute.getProperties().getProperty().get(i);
          if ("ADMIN_NAME".equals(p.getNAME())) {
            if (onecommandNodeList.indexOf("compute:" + p.getVALUE()) > -1) {
              foundItem = true;
              break;
            } else {
              missingNodeList.add(p.getVALUE());
            }
          }
        }
      }
    } else if (typeNodes.equals(Constants.EngSystemNodeEnumType.IB)) {
      for (int j = 0; j < comp.getIbSwitches().size(); j++) {
        foundItem = false;
        ibswitch = comp.getIbSwitches().get(j);
        for (int i = 0; i < ibswitch.getProperties().getProperty().size(); i++) {
          p = ibswitch.getProperties().getProperty().get(i);
          if ("ADMIN_NAME".equals(p.getNAME())) {
            if (onecommandNodeList.indexOf("ib:" + p.getVALUE()) > -1) {
              foundItem = true;
              break;
            } else {
              missingNodeList.add(p.getVALUE());
            }
          }
        }
      }
    }
    logger.info(typeNodes + ": " + missingNodeList.toString());
    logger.info("getIPAddresses() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    return missingNodeList;
  }

  /**
   * Missing from IB switch.
   *
   * @param rack rack object
   * @param typeNodes type
   * @param onecommandNodeList From onecommand Node List
   * @return String list of missing nodes in IB Switch
   */
  public static List<String> missingFromIbSwitch(RackType rack, Constants.EngSystemNodeEnumType typeNodes,
      List<String> onecommandNodeList) {
    // Works the other way round from missingFromOnecommand: every onecommand entry of the chosen
    // kind that matches no rack node's ADMIN_NAME is collected. An unrelated node kind returns an
    // empty list.
    Stopwatch watch = new Stopwatch().start();
    List<String> missingNodeList = new ArrayList<String>();
    CellNodeType cell = null;
    ComputeNodeType compute = null;
    IBSwitchType ibswitch = null;
    ComponentsType comp = new ComponentsType();
    comp = rack.getComponents();
    PropertyType p = null;
    boolean foundItem = false;
    String oneCommandNode = "";
    String ibhost = "";
    if (typeNodes.equals(Constants.EngSystemNodeEnumType.CELL)) {
      for (String nodeKey : onecommandNodeList) {
        if (nodeKey.startsWith("cell:")) {
          // replaceAll removes every occurrence of the prefix, not just the leading one, before
          // trimming.
          oneCommandNode = nodeKey.replaceAll("cell:", "");
          oneCommandNode = oneCommandNode.trim();
        } else {
          continue;
        }
        foundItem = false;
        for (int j = 0; j < comp.getCellNodes().size(); j++) {
          cell = comp.getCellNodes().get(j);
          for (int i = 0; i < cell.getProperties().getProperty().size(); i++) {
            p = cell.getProperties().getProperty().get(i);
            if ("ADMIN_NAME".equals(p.getNAME())) {
              ibhost = p.getVALUE().trim();
              // A node counts as present when its ADMIN_NAME, trimmed here for cells only, appears
              // anywhere inside the onecommand name. The break leaves only the property loop, so
              // the remaining nodes are still scanned without effect.
              if (oneCommandNode.indexOf(ibhost) > -1) {
                foundItem = true;
                break;
              }
            }
          }
        }
        // Entries are collected without their kind prefix, in the order of the onecommand list.
        if (foundItem == false) {
          missingNodeList.add(oneCommandNode);
        }
      }
    } else if (typeNodes.equals(Constants.EngSystemNodeEnumType.COMPUTE)) {
      for (String nodeKey : onecommandNodeList) {
        if (nodeKey.startsWith("compute:")) {
          oneCommandNode = nodeKey.replaceAll("compute:", "");
          oneCommandNode = oneCommandNode.trim();
        } else {
          continue;
        }
        foundItem = false;
        for (int j = 0; j < comp.getComputeNodes().size(); j++) {
          compute = comp.getComputeNodes().get(j);
          for (int i = 0; i < compute.getProperties().getProperty().size(); i++) {

            p = compute.getProperties().getProperty().get(i);
            if ("ADMIN_NAME".equals(p.getNAME())) {
              if (oneCommandNode.indexOf(p.getVALUE()) > -1) {
                foundItem = true;
                break;
              }
            }
          }
        }
        if (foundItem == false) {
          missingNodeList.add(oneCommandNode);
        }
      }
    } else if (typeNodes.equals(Constants.EngSystemNodeEnumType.IB)) {
      for (String nodeKey : onecommandNodeList) {
        if (nodeKey.startsWith("ib:")) {
          oneCommandNode = nodeKey.replaceAll("ib:", "");
          oneCommandNode = oneCommandNode.trim();
        } else {
          continue;
        }
        foundItem = false;
        for (int j = 0; j < comp.getIbSwitches().size(); j++) {
          ibswitch = comp.getIbSwitches().get(j);
          for (int i = 0; i < ibswitch.getProperties().getProperty().size(); i++) {
            p = ibswitch.getProperties().getProperty().get(i);
            if ("ADMIN_NAME".equals(p.getNAME())) {
              if (oneCommandNode.indexOf(p.getVALUE()) > -1) {
                foundItem = true;
                break;
              }
            }
          }
        }
        if (foundItem == false) {
          missingNodeList.add(oneCommandNode);
        }
      }
    }
    logger.info(typeNodes + ": " + missingNodeList.toString());
    logger.info("getIPAddresses() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    return missingNodeList;
  }

  /**
   * Add "missing from IB Components" to message code.
   *
   * @param es_type  "exadata", "exalogic" and "bigdata"
   * @param BNP   basename prefix for componentNames for given system
   * @param typeNodes type of node
   * @param missingCompList List of missing IB components
   * @param messages list of messages
   */
  public static void addMissingIbComponentsMessage(String es_type, String BNP,
      Constants.EngSystemNodeEnumType typeNodes, List<String> missingCompList,
      List<MessageType> messages) {
    // The warning's problem text combines the prefix and node kind with the printed list of
    // missing names; the list is not filtered or sorted here.
    String code = "EXM-4018";
    String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {"PREFIX:[" + BNP + "] " + typeNodes, missingCompList.toString()});
    String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
    // The system type comes from convertTypeToMessageSysType and is null for an unrecognised
    // es_type. The component is fixed, the status is UP, and BNP is recorded as the message
    // target.
    MessageType exmnMsg
        = new MessageTypeWrapper(code, MessageLevelValues.WARN, convertTypeToMessageSysType(es_type), MessageCompValues.EXAMAN, MessageStatusValues.UP,
        BNP, prob, sol, null, null);
    messages.add(exmnMsg);
  }

}
