/*
 * Runs Exadata pre-check diagnostics from the command line. main turns its arguments into a
 * key/value map, loads the message bundle, and dispatches on the "run" value to one of four
 * checks. Each check reads host, user and password from the map and reaches a compute node or
 * InfiniBand switch over SSH through Ssh, IBSwitchUtil or HostCommands. It then builds a
 * multi-line report whose lines carry the bracketed command_menu prefix and an ISSUE, DETAILS,
 * RAW, URL, OK or ERROR tag, with wording fetched from ErrorMessageHandler by message code. Every
 * check overwrites the shared code field, and main prints the finished report to standard output.
 */
package oracle.sysman.gcagent.addon.examan.diag.exadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.diag.utils.DiagMessageWrapper;
import oracle.sysman.gcagent.addon.examan.diag.utils.DiagUtils;
import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.IBSwitchUtil;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class ExamanPreChecks  {

  /**
   * Used only by main, to log the chosen language and the final report.
   */
  private static Logger logger = Logger.getLogger(ExamanPreChecks.class.getName());

  DiagMessageWrapper diagMessageWrapper = new DiagMessageWrapper();
  /**
   * Message key of the most recent ErrorMessageHandler lookup; each check reassigns it before
   * every lookup, so its value after a call is whatever key that call used last.
   */
  String code = "";
  /**
   * Stays null until setupTranslationBundle creates an instance.
   */
  private DiagUtils diagUtils = null;

  /**
   * Replaces diagUtils with a new instance on every call and hands it the bundle directory, name
   * and language; main configures ErrorMessageHandler directly instead of calling this.
   */
  public void setupTranslationBundle(String bundleDir, 
                                     String bundleName, 
                                     String lang) {
    diagUtils = new DiagUtils();
    diagUtils.setupTranslationBundle(bundleDir, bundleName, lang);
  }

  /**
   * Runs "uname -n" on the compute host named by cn_host, logging in with cn_user and
   * cn_user_passwd, and reports OK or the EXA-PRE-01 solution text depending on the output.
   */
  public String checkComputeSshConnection(HashMap<String, String> inputsMap,
                                          boolean verbose) {
    StringBuilder outBuf = new StringBuilder();
    String host = "";
    String user = "";
    String pass = "";
    String command_menu = "";

    // Input parameters:
    host = inputsMap.get("cn_host");
    user = inputsMap.get("cn_user");
    pass = inputsMap.get("cn_user_passwd");
    command_menu = inputsMap.get("command_menu");
    // Prefix for every report line, e.g. command_menu "3" gives "[3] "; a missing key gives
    // "[null] " because of string concatenation.
    String command_menu_brackets = "["+command_menu+"] ";

    Ssh ssh = new Ssh(host, user, pass, "uname -n");
    String out = "";
    code = "EXA-PRE-01";
    // The issue text, filled with host and user, is written before the command runs, so the report
    // always says what was checked even when the connection fails.
    String exa_pre_problem_01 = ErrorMessageHandler.getErrorMessage(code+".issue", new Object[] {host,user});
    outBuf.append(command_menu_brackets+"ISSUE: " + exa_pre_problem_01+"\n");

    // Invoking the remote command:
    out = ssh.runRemoteCommand();
    if (verbose) {
      code = "DIAG-004.detail";
      // The DIAG-004 detail receives both the command text and its raw output.
      String diag_004_detail = ErrorMessageHandler.getErrorMessage(code, new Object[] {"uname -n", out});
      outBuf.append(command_menu_brackets+"DETAILS: "+diag_004_detail+"\n");
    }
    // Success means non-empty output with no "ERROR" substring anywhere; "node1\n" passes and is
    // trimmed to "node1", while "ERROR: timeout" takes the else branch.
    if (StringUtils.notEmpty(out) && out.indexOf("ERROR") < 0) {
      outBuf.append(command_menu_brackets+"RAW: "+out.trim() + "\n");
      outBuf.append(command_menu_brackets+"URL: http://note.com\n");
      code = "DIAG-001.ok";
      String diag_001_ok = ErrorMessageHandler.getErrorMessage(code, null);
      outBuf.append(command_menu_brackets+"OK: " + diag_001_ok+"\n");
    }
    else {
      // out contains invalid data
      outBuf.append(command_menu_brackets+"RAW: "+out+"\n");
      outBuf.append(command_menu_brackets+"URL: http://note.com\n");
      code = "EXA-PRE-01";
      // Uses the solution text of the same EXA-PRE-01 code as the opening issue, so the ISSUE and
      // ERROR lines describe the same problem.
      String exa_pre_solution_01 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,user});
      outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_01+"\n");
    }

    return outBuf.toString();
  } // end checkComputeSshConnection

  /**
   * Same connection test as the compute check, but against sw_host with sw_user and
   * sw_user_passwd, using EXA-PRE-02 messages and writing no RAW or URL lines.
   */
  public String checkSwitchSshConnection(HashMap<String, String> inputsMap,
                                         boolean verbose) {
    StringBuilder outBuf = new StringBuilder();
    String host = "";
    String user = "";
    String pass = "";
    String command_menu = "";

    // Input parameters:
    host = inputsMap.get("sw_host");
    user = inputsMap.get("sw_user");
    pass = inputsMap.get("sw_user_passwd");
    command_menu = inputsMap.get("command_menu");
    String command_menu_brackets = "["+command_menu+"] ";

    Ssh ssh = new Ssh(host, user, pass, "uname -n");
    String out = "";

    // Invoking the remote command:
    out = ssh.runRemoteCommand();

    code = "EXA-PRE-02";
    String exa_pre_problem_01 = ErrorMessageHandler.getErrorMessage(code+".issue", new Object[] {host,user});
    outBuf.append(command_menu_brackets+"ISSUE: " + exa_pre_problem_01+"\n");

    // Invoking the remote command:
    out = ssh.runRemoteCommand();
    if (verbose) {
      code = "DIAG-004.detail";
      String diag_004_detail = ErrorMessageHandler.getErrorMessage(code, new Object[] {"uname -n", out});
      outBuf.append(command_menu_brackets+"DETAILS: "+diag_004_detail+"\n");
    }

    // Same pass rule as the compute check: non-empty output that contains no "ERROR".
    if (StringUtils.notEmpty(out) && out.indexOf("ERROR") < 0) {
      code = "DIAG-001.ok";
      String diag_001_ok = ErrorMessageHandler.getErrorMessage(code, null);
      outBuf.append(command_menu_brackets+"OK: " + diag_001_ok+"\n");
    }
    else {
      code = "EXA-PRE-02";
      String exa_pre_solution_01 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,user});
      outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_01+"\n");
    }

    return outBuf.toString();
  } // end checkSwitchSshConnection

  /**
   * Validates a switch in stages and returns at the first failure: it checks that switch data
   * could be collected, that the ibnetdiscover -p output is long enough, that the parsed fabric
   * reaches enough switches, computes and cells, and that the dcsport output is long enough.
   */
  public String getAllSwitchData(HashMap<String, String> inputsMap,
                                 boolean verbose) {

    // Each of the three node kinds must be seen at least twice in the fabric.
    final int MINIMUM_SWITCHES = 2;
    final int MINIMUM_COMPUTES = 2;
    final int MINIMUM_CELLS = 2;
    StringBuilder outBuf = new StringBuilder();
    boolean foundError = false;

    String host = "";
    String user = "";
    String pass = "";
    String command_menu = "";

    // Input parameters:
    host = inputsMap.get("sw_host");
    user = inputsMap.get("sw_user");
    pass = inputsMap.get("sw_user_passwd");
    command_menu = inputsMap.get("command_menu");
    String command_menu_brackets = "["+command_menu+"] ";

    code = "EXA-PRE-03";
    String exa_pre_problem_03 = ErrorMessageHandler.getErrorMessage(code+".issue", new Object[] {host,user});
    outBuf.append(command_menu_brackets+"ISSUE: " + exa_pre_problem_03 +"\n");
    List<MessageType> messages = new ArrayList<>();
    // IBSwitchUtil collects the switch command outputs into a map keyed by name, using /tmp as the
    // working directory.
    Map<String,String> map = IBSwitchUtil.GetAllSwitchData(host, user, pass, "/tmp",messages);
    // Four or fewer entries is treated as a failed login, so it reports the EXA-PRE-02 switch
    // connection solution rather than an EXA-PRE-03 message.
    if (map == null || map.size() <= 4) {
      foundError = true;
      code = "EXA-PRE-02";
      String exa_pre_solution_02 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,user});
      outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_02 +"\n");
      return outBuf.toString();
    }

    if (verbose) {
      outBuf.append(command_menu_brackets+"DETAILS: connected to switch host: " + host + " with user: " + user+"\n");
    }

    // Parse all the switch data and find the ib_switch, compute and storage nodes connected to the switch
    if (!foundError) {
      // Raw ibnetdiscover -p text and dcsport connector text; both are later judged only by length
      // before any further use.
      String ibnetdiscover_p = map.get("IBNETDISCOVER_P");
      String switch_dcsports = map.get("SWITCH_DCSPORTS");
      // ibnetdiscover_p : too short (or bad):
      if (ibnetdiscover_p.length() < 500) {
        foundError = true;
        code = "EXA-PRE-03";
        String exa_pre_solution_03 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,"ibnetdiscover -p"});
        outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_03 +"\n");
        if (verbose && StringUtils.notEmpty(ibnetdiscover_p)) {
          outBuf.append(command_menu_brackets+"DETAILS: ibnetdiscover_p="+ibnetdiscover_p);
        }
        return outBuf.toString();
      }
      // Turns the ibnetdiscover -p text into link records with from/to type and name.
      List<IBFabricImpl> ibFabricList = IBSwitchUtil.parseIBFabric(ibnetdiscover_p);
      Set<String> switchList = new HashSet<String>();
      Set<String> cellList = new HashSet<String>();
      Set<String> compList = new HashSet<String>();
      // Only links that start at a switch and end at a cell or compute are counted, and a switch
      // is listed only if it has such a link. The sets drop duplicates: links A to comp1, B to
      // comp1, A to cell1 and B to cell2 give 2 switches, 1 compute and 2 cells, so the compute
      // minimum fails.
      for (IBFabricImpl item : ibFabricList) {
        if (item.getFromType().equals("switch") && StringUtils.notEmpty(item.getToType())) {
          if ("cell".equals(item.getToType())) {
            cellList.add(item.getToName());
            switchList.add(item.getFromName());
          }
          else if ("compute".equals(item.getToType())) {
            compList.add(item.getToName());
            switchList.add(item.getFromName());
          }
        }
      }
      if (verbose && StringUtils.notEmpty(ibnetdiscover_p)) {
        outBuf.append(command_menu_brackets+"DETAILS: Counts:  ib: "+switchList.size()+" :"+switchList+"  comp:"+compList.size()+" : "+compList+"  cells:"+cellList.size()+" : "+cellList+"\n");
      }
      // Checked in the order switches, computes, cells; each message gets the host, the count
      // found and the required minimum.
      if (switchList.size() < MINIMUM_SWITCHES) {
        foundError = true;
        code = "EXA-PRE-03.01";
        String exa_pre_solution_03 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host, switchList.size(), ""+MINIMUM_SWITCHES});
        outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_03 +"\n");
        return outBuf.toString();
      }
      if (compList.size() < MINIMUM_COMPUTES) {
        foundError = true;
        code = "EXA-PRE-03.02";
        String exa_pre_solution_03 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host, compList.size(), MINIMUM_COMPUTES});
        outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_03 +"\n");
        return outBuf.toString();
      }
      if (cellList.size() < MINIMUM_CELLS) {
        foundError = true;
        code = "EXA-PRE-03.03";
        String exa_pre_solution_03 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host, cellList.size(), MINIMUM_CELLS});
        outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_03 +"\n");
        return outBuf.toString();
      }
      // switch_dcsports: Too short (or bad):
      if (switch_dcsports.length() < 200) {
        // Reached only after all three counts pass; dcsport output under 200 characters is
        // reported against the "dcsport -printconnectors" command.
        foundError = true;
        code = "EXA-PRE-03";
        String exa_pre_solution_03 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,"dcsport -printconnectors"});
        outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_03 +"\n");
        if (verbose && StringUtils.notEmpty(switch_dcsports)) {
          outBuf.append("Returned: switch_dcsports="+switch_dcsports);
        }
        return outBuf.toString();
      }
    } // end if !foundError

    // Reached only when every stage above passed, since each failure returns early.
    if (!foundError) {
      code = "DIAG-001.ok";
      String diag_001_ok = ErrorMessageHandler.getErrorMessage(code, null);
      outBuf.append(command_menu_brackets+"OK: " + diag_001_ok+"\n");
    }

    return outBuf.toString();

  } // end getAllSwitchData

  /**
   * Collects compute host data through HostCommands using /tmp, then checks that the CPU count and
   * the cell IP file contents look plausible.
   */
  public String getAllComputeData(HashMap<String, String> inputsMap,
                                  boolean verbose) {
    StringBuilder outBuf = new StringBuilder();
    boolean foundError = false;
    String out = "";
    String out_dir = "/tmp";
    String host = "";
    String user = "";
    String pass = "";
    String command_menu = "";
    HostCommands hostCommands  = new HostCommands();

    // Input parameters:
    host = inputsMap.get("cn_host");
    user = inputsMap.get("cn_user");
    pass = inputsMap.get("cn_user_passwd");
    command_menu = inputsMap.get("command_menu");
    String command_menu_brackets = "["+command_menu+"] ";

    code = "EXA-PRE-04";
    String exa_pre_problem_04 = ErrorMessageHandler.getErrorMessage(code+".issue", new Object[] {host,user});
    outBuf.append(command_menu_brackets+"ISSUE: " +  exa_pre_problem_04+"\n");
    Map<String,String> map = null;
    try {
      // An ExamanException leaves map null, so the failure is reported by the EXA-PRE-01 branch
      // below.
      map = hostCommands.GetAllHostData(host, user, pass, out_dir);
    } catch (ExamanException e) {
      foundError = true;
    }
    // More than ten entries counts as a successful collection; ten or fewer, or null, is reported
    // as a connection failure.
    if (map != null && map.size() > 10) {
      if (verbose) { 
        outBuf.append(command_menu_brackets+"DETAILS: \nconnected to compute host: " + host + " with user: " + user+"\n");
      }
    }
    else {
      foundError = true;
      code = "EXA-PRE-01";
      String exa_pre_solution_01 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,user});
      outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_01 +"\n");
    }

    // Parse all the compute host data and find the cpu count and the cell ip addresses
    if (!foundError) {
      String cpu_count =    map.get("CPU_COUNT");
      String cell_ips =     map.get("ETC_ORACLE_CELL_IP");
      // cpu count is invalid or cell ips is too short (or is bad):
      if (cpu_count.length() < 1 || cpu_count.length() > 4 || cell_ips.length() < 15) {
        foundError = true;
        outBuf.append(command_menu_brackets+" ERROR:\n");
        if (cpu_count.length() < 1 || cpu_count.length() > 4) {
          out = ""+cpu_count;
          code = "EXA-PRE-04";
          String exa_pre_solution_04 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,"cpu count"});
          outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_04 +"\n");
          if (verbose) { 
            outBuf.append("Returned: cpu_count="+out);
          }
        }
        // The cellip.ora path is passed as the item text of the EXA-PRE-04 solution message.
        if (cell_ips.length() < 15) {
          out = ""+cell_ips;
          code = "EXA-PRE-04";
          String exa_pre_solution_04 = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] {host,"get /etc/oracle/cell/network-config/cellip.ora"});
          outBuf.append(command_menu_brackets+"ERROR: " + exa_pre_solution_04 +"\n");
          if (verbose) { 
            outBuf.append("Returned: cell_ips="+out);
          }
        }
      }
    }
    if (!foundError) {
      code = "DIAG-001.ok";
      String diag_001_ok = ErrorMessageHandler.getErrorMessage(code, null);
      outBuf.append(command_menu_brackets+"OK: " + diag_001_ok+"\n");
    }
    return outBuf.toString();
  } // end getAllComputeData

  /**
   * Entry point: converts the arguments to a map, fills defaults for bundle directory (empty),
   * bundle name (ExamanMsg) and language (en_US), loads the bundle, then runs the check named by
   * "run".
   */
  public static void main(String[] args) {

    ExamanPreChecks examanDiag = new ExamanPreChecks();
    String out = "";
    boolean verbose = false;
    HashMap<String, String> argMap = null;
    // Convert run Params to hashmap
    argMap = DiagUtils.makeArgsHashmap(args);

    String run = argMap.get("run");

    String lang = argMap.get("lang");
    String plugin_mesg_dir = argMap.get("plugin_mesg_dir");
    String bundle_name = argMap.get("plugin_mesg_bundle_name");
    String verboseInput = argMap.get("verbose");
    // Any verbose value beginning with y or Y, such as "Yes", turns on the DETAILS lines.
    if (verboseInput != null && verboseInput.toLowerCase().startsWith("y")) {
      verbose = true;
    }

    if (StringUtils.isEmpty(plugin_mesg_dir)) {
      plugin_mesg_dir = "";
    }
    if (StringUtils.isEmpty(bundle_name)) {
      bundle_name = "ExamanMsg";
    }
    if (StringUtils.isEmpty(lang)) {
      lang = "en_US";
    }

    logger.info("Using: ExamanPreChecks.setupTranslationBundle lang="+lang);

    // Now, pass the bundle_name to ErrorMessageHandler
    DiagUtils diagUtils = examanDiag.diagUtils;
    // The bundle must be set before any check runs, because every report line's text comes from
    // ErrorMessageHandler lookups.
    Locale locale = DiagUtils.getLocal(lang);
    ErrorMessageHandler.setResourceBundle(plugin_mesg_dir, bundle_name, locale);

    // No arguments at all prints the EXA-PRE-01 usage text.
    if (args.length == 0) {
      String code = "EXA-PRE-01.usage";
      String exa_pre_01_usage = ErrorMessageHandler.getErrorMessage(code, null);
      out = "ERROR: "+exa_pre_01_usage + "\n";
    }
    else if (args.length > 1 && "compute_connect".equals(run)) {
      out = examanDiag.checkComputeSshConnection(argMap,verbose);
    }
    else if (args.length > 1 && "ib_switch_connect".equals(run)) {
      out = examanDiag.checkSwitchSshConnection(argMap,verbose);
    }
    else if (args.length > 1 && "ib_switch_data".equals(run)) {
      out = examanDiag.getAllSwitchData(argMap,verbose);
    }
    else if (args.length > 1 && "compute_node_data".equals(run)) {
      out = examanDiag.getAllComputeData(argMap,verbose);
    }
    else {
      out = "[1] ERROR: NO matching method in called: "+run+"\n";
    }

    logger.info("ExamanPreChecks OUTPUT: "+out);
    // An empty report is replaced by an error line naming the requested run value.
    if (out != null && out.length() > 0) {
      System.out.println(out);
    }
    else {
      System.out.println("[1] ERROR: No output returned running: "+run);
      System.out.println(out);
    }

  } // end main
}
