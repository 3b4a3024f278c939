/*
 * Validates command-line style inputs for Exadata prerequisite checks, runs a remote command over
 * SSH in batch mode, and drives one or two check runs from main. The shared inputs map is the
 * central state: setInputs stores it before validating, runBatch reads the "program" key from it,
 * and main adds "active_run_type" to it before each DiagUtils.process call. Callers must run
 * setInputs before getInputs or runBatch, because until then the map is empty. Main runs the core
 * check first, then the plugin check, joins both outputs, and writes one report file.
 */
package oracle.sysman.gcagent.addon.examan.diag.exadata;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.diag.ExamanDiagInterface;
import oracle.sysman.gcagent.addon.examan.diag.utils.DiagUtils;
import oracle.sysman.gcagent.addon.examan.discover.Discover;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class ExadataExamanDiag implements ExamanDiagInterface {
  /**
   * setInputs only appends to this list and never clears it, so calling setInputs twice on one
   * instance repeats earlier messages.
   */
  private List<String> inputErrors = new ArrayList<String>();
  private List<MessageType> messages = null;
  private String loginHost = "";
  private String loginUser = "";
  private String loginPass = "";
  /**
   * setInputs replaces this map with the caller's map, so main's later puts change the caller's
   * map as well.
   */
  private HashMap<String, String> inputs = new HashMap<String, String>();
  protected Logger logger = Logger.getLogger(ExadataExamanDiag.class.getName());;
  private String outputFormat = "";

  public ExadataExamanDiag() {
    this.messages = new ArrayList<MessageType>();
  }

  /**
   * These credentials are handed to Ssh in runBatch. The no-arg constructor leaves them as empty
   * strings.
   */
  public ExadataExamanDiag(String host, String user, String pass, List<MessageType> messages) {
    this.messages = messages;
    this.loginHost = host;
    this.loginUser = user;
    this.loginPass = pass;
  }

  public void setInputErrors(List<String> inputErrors) {
    this.inputErrors = inputErrors;
  }

  @Override
  public List<String> getInputErrors() {
    return this.inputErrors;
  }

  @Override
  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  public String getOutputFormat() {
    return this.outputFormat;
  }

  @Override
  public StringBuilder runBatch() {
    StringBuilder sb = new StringBuilder();
    // If "program" is absent, command is null, and string concatenation prints it as "null" in the
    // header line.
    String command = this.inputs.get("program");

    sb.append("About to run: " + command + "\n");

    // RUN CMD
    Ssh ssh = new Ssh(this.loginHost, this.loginUser, this.loginPass, command);
    String commandOutput = ssh.runRemoteCommand();

    // The remote output follows the "About to run" header. The builder is returned so callers can
    // keep appending to it.
    sb.append(commandOutput + "\n");
    return sb;
  }

  @Override
  public StringBuilder runInteractive(String checkType) {
    return null;
  }

  @Override
  public boolean setInputs(HashMap<String, String> inputs) {
    // The map is stored before any check runs, so getInputs returns it even when validation fails.
    // A null map throws NullPointerException on the first get.
    this.inputs = inputs;

    boolean inputTypeOk = true;
    boolean checkFileOk = true;
    boolean canReadDiagFile = false;
    boolean canReadPluginFile = false;

    String inputType = inputs.get("run_type");
    String diag_file = inputs.get("examan_precheck_xml");
    String plugin_file = inputs.get("plugin_precheck_xml");
    String plugin_mesg_dir = inputs.get("plugin_mesg_dir");

    if (StringUtils.isEmpty(inputType)) {
      this.inputErrors.add("Missing run_type arg.");
      inputTypeOk = false;
    }

    // At least one of the two check files must be named. Either one alone is enough.
    if (StringUtils.isEmpty(diag_file) && StringUtils.isEmpty(plugin_file)) {
      this.inputErrors.add("Missing at least one required file (either diag_file or plugin_file).");
      checkFileOk = false;
    }

    // An unreadable message directory records an error but does not change the return value.
    if (StringUtils.notEmpty(plugin_mesg_dir) && !new File(plugin_mesg_dir).canRead()){
      this.inputErrors.add("Cannot read Message file for plugin.");
    }

    // Readability is tested only for file names that are present.
    if (checkFileOk) {
      if ((StringUtils.notEmpty(diag_file)) && (new File(diag_file).canRead())) {
        canReadDiagFile = true;
      }

      if ((StringUtils.notEmpty(plugin_file)) && (new File(plugin_file).canRead())) {
        canReadPluginFile = true;
      }
    }

    setInputErrors(this.inputErrors);
    // Example: run_type=batch, a readable examan_precheck_xml and no plugin_precheck_xml give
    // true, true and (true or false), so the method returns true.
    return ((inputTypeOk) && (checkFileOk) && ((canReadDiagFile) || (canReadPluginFile)));
  }

  public HashMap<String, String> getInputs() {
    return this.inputs;
  }

  /**
   * Get a pre-populated Examan model
   * 
   * @param args - es_type, cn_host, cn_root, cn_root_passwd, sw_host, sw_user, sw_user_passwd
   * @return ExamanSystem : the discovered model
   */
  public ExamanSystem examanDiscovery(String[] args) {
    Discover d = new Discover();

    // Arguments are positional in the order given in the javadoc. An array shorter than seven
    // elements throws ArrayIndexOutOfBoundsException.
    String es_type = args[0];
    String cn_host = args[1];
    String cn_root = args[2];
    String cn_root_passwd = args[3];
    String sw_host = args[4];
    String sw_user = args[5];
    String sw_user_passwd = args[6];

    ExamanSystem eSys = d.getExamanSchema(es_type, cn_host, cn_root, cn_root_passwd, sw_host, sw_user, sw_user_passwd);
    return eSys;
  }

  /**
   * Main prints this text after listing the input errors when validation fails.
   */
  public String help() {
    StringBuilder sb = new StringBuilder();
    sb.append("EM Exadata Prereq Check Usage: \n  -run_type=interactive|interactive_menu|batch|batch_streamed\n  -match_command=1|2|3{all} \n  -examan_precheck_xml=path/exadata_prediscovery_check.xml\n optionally: \n  -verbose=y\n  -output_format={text}|xml|html\n  If an optional plugin test is run, it requires a Message bundle\n  name is required as plugin_mesg_bundle_name. It should be found \n  in the included plugin jar pointed to by the classpath. \n  The plugin_mesg_dir is not required if in the root directory. \n  The plugin_mesg_dir is not required if in the root directory. \n  -plugin_precheck_xml=path/exadata_plugin_check.xml (diag_file optional) \n  -plugin_mesg_bundle_name=ExadataPluginMsg\n  -input_file=qa/setup/examan_sdk/exadata_prediscovery_input_file.txt  -lang={en_US}| or language _ country ie. en_US, es_GT, ja_JP\n\nExamples:\nie. Runs Batch Mode with Streamed in inputs \n-run_type=batch_streamed -match=all -examan_precheck_xml=exadata_prediscovery_check.xml <<Zen\ncn_host={node}adm03\ncn_user=oracle\ncn_user_passwd=xyz\nsw_host={node}sw-iba0\nsw_user=ilom-admin\nsw_user_passwd=xyz\nZen\n or\ni.e. Runs an Interactive Menu Prompting for inputs\n-run_type=interactive_menu -match=all -examan_precheck_xml=exadata_prediscovery_check.xml \n");
    return sb.toString();
  }

  public static void main(String[] args) {
    boolean jdev = false;

    ExadataExamanDiag exadataExamanDiag = new ExadataExamanDiag();
    DiagUtils diagUtils = new DiagUtils();

    // testing under jdev only
    if (jdev) {
      new File(".").getAbsolutePath();
      args = new String[]{
          "-run_type=batch",
          "-match_command=all",
          "-plugin_precheck_xml=qa/setup/examan_sdk/exadata_plugin_check.xml",
          "-plugin_mesg_bundle_name=ExadataPluginMsg",
          "-verbose=y",
          "-input_file=qa/setup/examan_sdk/exadata_prediscovery_input_file.txt",
          "-lang=es_GT",
          "-output_format=xml"
      };

      args = new String[]{
          "-run_type=batch",
          "-match_command=all",
          "-examan_precheck_xml=qa/setup/examan_sdk/exadata_prediscovery_check.xml",
          "-input_file=qa/setup/examan_sdk/exadata_prediscovery_input_file.txt",
          "-lang=en_US",
          "-output_format=xml"
      };

      args = new String[]{
          "-run_type=batch",
          "-match_command=all",
          "-examan_precheck_xml=qa/setup/examan_sdk/exadata_prediscovery_check.xml",
          "-plugin_precheck_xml=qa/setup/examan_sdk/exadata_plugin_check.xml",
          "-plugin_mesg_bundle_name=ExadataPluginMsg",
          "-input_file=qa/setup/examan_sdk/exadata_prediscovery_input_file.txt",
          "-lang=en_US",
          "-output_format=xml"
      };

    }


    String TITLE = "Running Examan Core Exadata Prerequisites for EM13c Discovery: ";
    // The pattern gives month-day-year, then hour:minute:second on a 24-hour clock.
    DateFormat session_Date = new SimpleDateFormat("MM-dd-yyyy @HH:mm:ss");
    String DATE = session_Date.format(new Date());
    TITLE += ("\n    Started: " + DATE);

    HashMap<String, String> argMap = null;
    HashMap<String, String> pluginArgsMap = null;
    DiagUtils utils = diagUtils;

    // The keys read later (run_type, output_format, lang and so on) must match the keys this
    // helper produces.
    argMap = DiagUtils.makeArgsHashmap(args);

    boolean success = exadataExamanDiag.setInputs(argMap);

    // On failure, main prints every collected error and the usage text, then exits with status 1,
    // so no check runs.
    if (!success) {
      System.out.println("\nNote: Missing some required input shown above. ");
      for (String msg : exadataExamanDiag.getInputErrors()) {
        System.out.println("ERROR: " + msg);
      }
      System.out.println("\n" + exadataExamanDiag.help());
      System.exit(1);
    }

    String inputType = exadataExamanDiag.getInputs().get("run_type");
    String outputFormat = exadataExamanDiag.getInputs().get("output_format");
    String outputFile = exadataExamanDiag.getInputs().get("output_file");

    String lang = exadataExamanDiag.getInputs().get("lang");
    // When lang is given, a DiagUtils built for that language replaces the default one, and both
    // process and buildReport use it.
    if (StringUtils.notEmpty(lang)) {
      diagUtils = new DiagUtils(lang);
    }

    boolean showOutputForEachRun = false;
    StringBuilder fullReport = new StringBuilder();
    String report = "";

    // examan_precheck_xml run
    if (exadataExamanDiag.getInputs().get("examan_precheck_xml") != null) {
      // This marks which check file the shared map is being processed for. The plugin run below
      // overwrites it.
      exadataExamanDiag.getInputs().put("active_run_type", "examan_precheck_xml");

      if (StringUtils.notEmpty(TITLE)) {
        System.out.println(TITLE);
      }

      report = diagUtils.process(exadataExamanDiag.getInputs(), TITLE, showOutputForEachRun);

      DATE = session_Date.format(new Date());
      System.out.println("  Completed: " + DATE);

      // In xml mode nothing is echoed here, and the report reaches only the output file.
      if (!"xml".equalsIgnoreCase(outputFormat))
        System.out.println("===== Examan report =====\n" + report);

      // fullReport keeps the core output first, with any plugin output appended after it.
      fullReport.append(report);
    }

    // plugin_precheck_xml run
    if (exadataExamanDiag.getInputs().get("plugin_precheck_xml") != null) {
      exadataExamanDiag.getInputs().put("active_run_type", "plugin_precheck_xml");

      // TITLE is reassigned here, so a text-mode file written at the end carries the plugin title
      // whenever the plugin run happened.
      TITLE = "\nRunning Examan Plugin checks for EM13c Discovery: ";
      DATE = session_Date.format(new Date());
      TITLE += ("\n    Started: " + DATE);

      if (StringUtils.notEmpty(TITLE)) {
        System.out.println(TITLE);
      }

      report = diagUtils.process(exadataExamanDiag.getInputs(), TITLE, showOutputForEachRun);

      DATE = session_Date.format(new Date());
      System.out.println("  Completed: " + DATE + "\n");

      if (!"xml".equalsIgnoreCase(outputFormat))
        System.out.println("===== Plugin Report =====\n" + report);

      fullReport.append(report);
    }

    // write to report to file, examan report and plugin all in one file
    if (StringUtils.isEmpty(outputFile)) {
      // The default path uses the platform separator. It is /tmp/examan_precheck.xml on Unix and
      // \tmp\examan_precheck.xml on Windows.
      outputFile = File.separator + "tmp" + File.separator + "examan_precheck.xml";
    }

    // The xml report is written without a title. The text report is printed and written with the
    // last TITLE prepended.
    if ("xml".equalsIgnoreCase(outputFormat)) {
      report = diagUtils.buildReport(fullReport.toString(), "xml");
      OsUtils.writeFile(outputFile, report);
    }
    else {
      report = diagUtils.buildReport(fullReport.toString(), "txt");
      System.out.println("REPORT: " + report);
      OsUtils.writeFile(outputFile, TITLE + "\n" + report);
    }

    System.out.println("Report Save to: " + outputFile);

  }
}
