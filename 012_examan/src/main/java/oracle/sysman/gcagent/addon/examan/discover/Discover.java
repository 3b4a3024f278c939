/*
 * Runs discovery of an engineered system rack from the command line and prints either an Examan
 * XML document or a targets XML document. main reads the arguments, sets up logging and the
 * message language, and collects any extra static files. It then branches on -run: discover,
 * get_static_data, rack location export, or reading back earlier output. In discover, multi-rack
 * hybrid, dynamic and static discovery are tried in an order set by status flags and by error
 * codes in the shared messages list, and the method that succeeded supplies the final outputs.
 * State inherited from DiscoverAbstract (host credentials, all_cn_data, rawMap, messages) is
 * shared by every step, so initInputs must run before static data setup and discovery.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ArgumentUtil;
import oracle.sysman.gcagent.addon.examan.DiscoverInterface;
import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.ExamanXMLFileHandler;
import oracle.sysman.gcagent.addon.examan.diag.utils.DiagUtils;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.targets.ExadataTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.SuperclusterTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.TargetUtils;
import oracle.sysman.gcagent.addon.examan.targets.TargetsInterface;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.DateUtil;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.ExamanProperties;
import oracle.sysman.gcagent.addon.examan.utils.ExamanSystemUtil;
import oracle.sysman.gcagent.addon.examan.utils.FileUtil;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.ReadStaticDataFile;
import oracle.sysman.gcagent.addon.examan.utils.StaticFileData;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.utils.XmlUtils;

/**
 * Entry point for Examan discovery: dynamic, static and multi-rack.
 *
 */
public class Discover extends DiscoverAbstract implements DiscoverInterface {
  /**
   * Used by main both before and after setupLogger. Records logged before setupLogger runs follow
   * whatever java.util.logging configuration was active at startup.
   */
  private static Logger logger = Logger.getLogger(Discover.class.getName());

  /**
   * Leaves every input unset. initInputs, or getExamanSchema which calls it, must fill them before
   * any discovery runs.
   */
  public Discover() {
    super();
  }

  /**
   * Stores the compute node and switch credentials, then derives the component filter from es_type
   * and component_types. This does the same work as initInputs, but at construction time.
   */
  public Discover(String es_type, String component_types, String cn_host, String cn_user,
          String cn_user_passwd, String sw_host, String sw_user, String sw_user_passwd) {
    super();
    this.cn_host = cn_host;
    this.cn_user = cn_user;
    this.cn_user_passwd = cn_user_passwd;
    this.sw_host = sw_host;
    this.sw_user = sw_user;
    this.sw_user_passwd = sw_user_passwd;
    setEsType(es_type);
    List<MessageCompValues> compFilterList = ExamanSystemUtil
            .convertCompType(es_type, component_types);
    setCompFilterList(compFilterList);
  }

  /**
   * Overwrites the inherited inputs so one instance can be reused. main calls it before
   * setupStaticData so the system type and component filter are known when static data is read;
   * getExamanSchema calls it again with the hosts as they stand at that point.
   */
  public void initInputs(String es_type, String component_types, String cn_host, String cn_user,
          String cn_user_passwd, String sw_host, String sw_user, String sw_user_passwd) {
    this.cn_host = cn_host;
    this.cn_user = cn_user;
    this.cn_user_passwd = cn_user_passwd;
    this.sw_host = sw_host;
    this.sw_user = sw_user;
    this.sw_user_passwd = sw_user_passwd;
    setEsType(es_type);
    List<MessageCompValues> compFilterList = ExamanSystemUtil
            .convertCompType(es_type, component_types);
    setCompFilterList(compFilterList);
  }

  /**
   * Runs dynamic discovery and checks the rack's cells, compute nodes and IB switches against the
   * node list taken from rawMap. For each kind with a non-empty missing list it adds one message,
   * then wraps the rack and the accumulated messages into an ExamanSystem.
   */
  @Override
  public ExamanSystem getExamanSchema(String es_type, String component_types, String cn_host,
          String cn_user, String cn_user_passwd, String sw_host, String sw_user,
          String sw_user_passwd) {
    initInputs(es_type, component_types, cn_host, cn_user, cn_user_passwd, sw_host, sw_user,
            sw_user_passwd);
    // rawMap and all_cn_data are read after this call, so the node list and the host name reflect
    // whatever discovery left in them.
    RackType rack = doExamanDiscovery();
    List<String> onecommandNodeList = ExamanDiscoverUtil.getOneCommandNodes(rawMap);
    // The lists start empty rather than null, so a null rack, or a rack without components, skips
    // all three checks and adds no messages.
    List<String> missingCellList = new ArrayList<String>();
    List<String> missingCompList = new ArrayList<String>();
    List<String> missingIbList = new ArrayList<String>();
    if ((rack != null) && (rack.getComponents() != null)) {
      missingCellList = ExamanDiscoverUtil.missingFromIbSwitch(rack,
              Constants.EngSystemNodeEnumType.CELL, onecommandNodeList);
      missingCompList = ExamanDiscoverUtil.missingFromIbSwitch(rack,
              Constants.EngSystemNodeEnumType.COMPUTE, onecommandNodeList);
      missingIbList = ExamanDiscoverUtil.missingFromIbSwitch(rack,
              Constants.EngSystemNodeEnumType.IB, onecommandNodeList);
      // A message is added for a kind only when its list is non-null and non-empty. For example,
      // two missing cells and no missing switches produce exactly one CELL message.
      if ((missingCellList != null) && (missingCellList.size() > 0)) {
        ExamanDiscoverUtil.addMissingIbComponentsMessage(es_type, rack.getBaseNamePrefix(),
                Constants.EngSystemNodeEnumType.CELL, missingCellList, messages);
      }
      if ((missingCompList != null) && (missingCompList.size() > 0)) {
        ExamanDiscoverUtil.addMissingIbComponentsMessage(es_type, rack.getBaseNamePrefix(),
                Constants.EngSystemNodeEnumType.COMPUTE, missingCompList, messages);
      }
      if ((missingIbList != null) && (missingIbList.size() > 0)) {
        ExamanDiscoverUtil.addMissingIbComponentsMessage(es_type, rack.getBaseNamePrefix(),
                Constants.EngSystemNodeEnumType.IB, missingIbList, messages);
      }
    }
    String discoveredFromHost = all_cn_data.get("HOST_NAME");
    if (StringUtils.isEmpty(discoveredFromHost)) {
      // If discovered from host name is not available, set to cn_host.
      discoveredFromHost = cn_host;
    }
    // This instance is passed along with the detected host and messages, so the system is built
    // from the inputs and state held here.
    return ExamanSystemUtil.generateExamanSystem(rack, this, discoveredFromHost, messages);
  }

  /**
   * Convenience overload that requests every component type by passing "all" as the filter.
   */
  @Override
  public ExamanSystem getExamanSchema(String es_type, String cn_host, String cn_user,
          String cn_user_passwd, String sw_host, String sw_user, String sw_user_passwd) {
    return getExamanSchema(es_type, "all", cn_host, cn_user, cn_user_passwd, sw_host, sw_user,
            sw_user_passwd);
  }

  /**
   * Runs the same discovery as getExamanSchema and returns the result serialized to XML.
   */
  @Override
  public String getExamanSchemaXml(String es_type, String component_types, String cn_host,
          String cn_user, String cn_user_passwd, String sw_host, String sw_user,
          String sw_user_passwd) {
    ExamanSystem esSys = getExamanSchema(es_type, component_types, cn_host, cn_user,
            cn_user_passwd, sw_host, sw_user, sw_user_passwd);
    return ExamanSystemUtil.generateExamanSystemXML(esSys);
  }

  /**
   * All-components variant of the XML form, again passing "all" as the filter.
   */
  @Override
  public String getExamanSchemaXml(String es_type, String cn_host, String cn_user,
          String cn_user_passwd, String sw_host, String sw_user, String sw_user_passwd) {
    return getExamanSchemaXml(es_type, "all", cn_host, cn_user, cn_user_passwd, sw_host, sw_user,
            sw_user_passwd);
  }

  /**
   * Reads a stored output file, chosen by dataId, from the directory and returns its content. Any
   * failure comes back as an error XML document instead of an exception.
   */
  @Override
  public String getPreviouslyRunExamanOutput(String dataId, String dataType, String directory) {
    String lastXML = null;
    // A blank dataType defaults to "examan", and a blank directory defaults to the instance's
    // output directory.
    if ((dataType == null) || (dataType.trim().length() == 0)) {
      dataType = "examan";
    }
    if ((directory == null) || (directory.trim().length() == 0)) {
      directory = getOutputDirectory();
    }
    // Maps the requested type to the prefix passed to getExamanXMLFiles. "Target" in any case
    // becomes "targets"; every other value, including "html", becomes "examan".
    String suffix = dataType.toLowerCase(Locale.US);
    if (suffix.equals("target")) {
      suffix = "targets";
    } else if (suffix.equals("html")) {
      // Current Examan data is written to XML file, get the last XML file, then replace xml with
      // .html extension.
      suffix = "examan";
    } else {
      suffix = "examan";
    }
    ExamanXMLFileHandler xfh = new ExamanXMLFileHandler();
    // Keys are the identifiers a caller can pass as dataId, and values are file paths. TreeMap
    // ordering makes lastEntry the entry with the highest key.
    TreeMap<String, String> tmap = xfh.getExamanXMLFiles(directory, suffix);
    if (tmap.size() > 0) {
      // dataId "last" in any case keeps the highest entry; any other id is looked up exactly. An
      // unknown id gives an empty path rather than null.
      String lastFile = tmap.lastEntry().getValue();
      if (StringUtils.notEmpty(dataId) && !dataId.equalsIgnoreCase("last")) {
        lastFile = tmap.get(dataId);
      }
      if (lastFile == null) {
        lastFile = "";
      }
      // For html, the path of the chosen stored file is used with ".xml" replaced by ".html". For
      // example, dir/examan-X.xml becomes dir/examan-X.html.
      if (dataType.toLowerCase(Locale.US).equals("html")) {
        lastFile = lastFile.replace(".xml", ".html");
      }
      logger.info("Previously run Examan data file is " + lastFile);
      try {
        lastXML = FileUtil.readFileAsString(lastFile);
      } catch (IOException ex) {
        ExamanException exaEx = new ExamanException("Failed to access data for " + dataId, ex);
        lastXML = ExamanSystemUtil.generateExamanSystemXML4Error(exaEx);
      }
    } else {
      // When no matching files exist, the message records the directory, type and id; it is
      // returned as error XML and also logged as severe.
      String msg = "No previously run Examan output found in " + directory
              + " directory. (dataType=" + dataType + ", dataId=" + dataId + ")";
      lastXML = ExamanSystemUtil.generateExamanSystemXML4Error(new ExamanException(msg));
      logger.severe(msg);
    }
    return lastXML;
  }

  /**
   * Builds one ESStaticDataHelper on the first call, from the shared messages and all_cn_data, and
   * reuses it afterwards. The helper keeps the constructor arguments of that first call, while
   * each lookup passes the current arguments.
   */
  @Override
  public Map<String, String> getFileProperty(String es_type, String cn_host, String cn_user,
          String cn_user_passwd, String fileType, String matchParamKey) {
    if (essdh == null) {
      essdh = new ESStaticDataHelper(es_type, cn_host, cn_user, cn_user_passwd, messages, all_cn_data);
    }
    if (essdh != null) {
      return essdh.getFileProperty(es_type, cn_host, cn_user, cn_user_passwd, fileType, matchParamKey);
    }
    Map<String, String> retVal = null;
    return retVal;
  }

  /**
   * Retrieve a static data file, and store its content in the static data map.
   *
   * @return true if the file content was read
   */
  private boolean processStaticDataFile(String filename, String host, String user, String passwd) {
    // A blank filename reads nothing and returns false.
    if (StringUtils.notEmpty(filename)) {
      // The user@host:path form serves both as the stored source label and as the text in the
      // failure log.
      String fileSource = user + "@" + host + ":" + filename;
      ReadStaticDataFile rsdf = new ReadStaticDataFile(host, user, passwd, filename, messages);
      String fileContent = rsdf.read();
      // Only non-empty content is stored. STATICDATA_FILE and STATICDATA_FILE_CONTENT are
      // overwritten on every successful call.
      if (!StringUtils.isEmpty(fileContent)) {
        all_cn_data.put("STATICDATA_FILE", fileSource);
        all_cn_data.put("STATICDATA_FILE_CONTENT", fileContent);
        return true;
      }
      // The failure text is only logged; a failed read writes nothing into all_cn_data.
      fileContent = "Failed to read the content of file " + fileSource;
      logger.log(Level.SEVERE, fileContent);
    }
    return false;
  }

  /**
   * Retrieve multi-rack extra copies of static data file, and combine into a temporary XML file
   * /tmp/examan_extra_files_multi_rack.xml
   *
   * @return the number of extra files read
   */
  private int processExtraFileRequest(Map<String, String> argMap) {
    // Counts successful reads only. Slots without a host are skipped, and failed reads are logged
    // but not counted.
    int multiRackCount = 0;
    List<Integer> readSlots = new ArrayList<Integer>();

    // Probes argument slots 1 to 64. Slot i is described by -extrafile<i>_host, _user, _user_pass,
    // _path and _ssh_private_key, and is used only when its host value is non-empty.
    for (int i = 1; i <= 64; i++) {
      String host = "-extrafile" + i + "_host";
      String user = "-extrafile" + i + "_user";
      String passwd = "-extrafile" + i + "_user_pass";
      String filepath = "-extrafile" + i + "_path";
      String ssh_key = "-extrafile" + i + "_ssh_private_key";

      if (StringUtils.notEmpty(argMap.get(host))) {
        // The variables that held key names are reused to hold the looked-up values once the slot
        // is known to be present.
        host = argMap.get(host);
        user = argMap.get(user);
        passwd = argMap.get(passwd);
        filepath = argMap.get(filepath);
        ssh_key = argMap.get(ssh_key);
        // When a private key is given, the password is replaced by the key wrapped in the
        // |ssh_key| and |ssh_pubkey| markers. ReadStaticDataFile receives that string in the
        // password position.
        if (StringUtils.notEmpty(ssh_key)) {
          logger.info("SSH key was provided for " + filepath);
          passwd = "|ssh_key|" + ssh_key + "|ssh_pubkey|";
        }
        String fileSource = user + "@" + host + ":" + filepath;
        ReadStaticDataFile rsdf = new ReadStaticDataFile(host, user, passwd, filepath, messages);
        String fileContent = rsdf.read();
        if (StringUtils.isEmpty(fileContent)) {
          fileContent = "Failed to read the content of file " + fileSource;
          logger.log(Level.SEVERE, fileContent);
        }
        else {
          // Content is stored under EXTRA_FILE<i> and its source under EXTRA_FILE<i>_SOURCE, keyed
          // by slot number.
          multiRackCount++;
          readSlots.add(i);
          all_cn_data.put("EXTRA_FILE" + i + "_SOURCE", fileSource);
          all_cn_data.put("EXTRA_FILE" + i, fileContent);
        }
      }
    }

    // Combine extra files into one temp file: /tmp/examan_extra_files_multi_rack.xml
    // <RACKCOUNT>
    // <RACK ID="1">
    // <RACK ID="2">
    StringBuilder sb = new StringBuilder();
    // Merging happens only with two or more files; a single file is counted but not combined. The
    // merged text is built from the files that were read, in slot order.
    if (multiRackCount > 1) {
      for (int i = 1; i <= multiRackCount; i++) {
        String contents = all_cn_data.get("EXTRA_FILE" + readSlots.get(i - 1));
        String[] lines = StringUtils.getLinesFromString(contents);
        // startOn marks that the current line lies inside a RACK element of a later file. Both
        // flags are reset for each file.
        boolean startOn = false;
        boolean endsOn = false;
        for (String line : lines) {
          // Each file is copied only up to its closing RACKS tag; the closing tail is appended
          // once, after all files.
          endsOn = line.indexOf("</RACKS>") > -1;
          if (endsOn) {
            break;
          }
          // The first file supplies the document header. Its RACKCOUNT line is replaced with the
          // total count and its RACK ID line is renumbered to 1; other lines are copied as they
          // are. For example, with three files the header reads <RACKCOUNT>3</RACKCOUNT>.
          if (i == 1) {
            if (line.contains("<RACKCOUNT>")) {
              sb.append("      <RACKCOUNT>" + multiRackCount + "</RACKCOUNT>\n");
            }
            else if (line.contains("<RACK ID=")) {
              sb.append("      <RACK ID=\"1\">\n");
            }
            else {
              sb.append(line + "\n");
            }
          }
          else {
            // Later files contribute only their rack body. The RACK ID line starts copying under
            // an id equal to the file's index, so the second file becomes RACK ID="2". Lines
            // before that point are dropped.
            int startRack = line.indexOf("<RACK ID");
            int endRack = line.indexOf("</RACK>");
            if (startRack > -1) {
              startOn = true;
              sb.append("      <RACK ID=\"" + i + "\">\n");
            }
            else if (startOn) {
              sb.append(line + "\n");
            }
            else if (endRack > -1) {
              sb.append(line + "\n");
              startOn = false;
            }
          }
        }
      }
      // Closes the elements left open by stopping at </RACKS>. The result is a complete document
      // only if every input shares that outer structure.
      sb.append("\n    </RACKS>\n  </PAGE0>\n</ORACLE_CLUSTER>\n");
      // The merged XML is kept on this instance and also written to a fixed path under /tmp.
      setExtraFilesMultiRackXml(sb.toString());
      OsUtils.writeFile("/tmp/examan_extra_files_multi_rack.xml", sb.toString());
    }
    // main treats any positive count as a request for static-only discovery.
    return multiRackCount;
  }

  /**
   * Sets the default arguments for the requested run type.
   *
   * @return the updated argument map
   */
  public Map<String, String> addDefaults(Map<String, String> argMap) {
    // A missing -run becomes "discover". For discover, the component filter, node inclusion,
    // stdout format, report switches and output directory are set with put, overwriting any values
    // already in the map. main applies these defaults only when -system_key is given.
    String runType = argMap.get("-run");
    if (StringUtils.isEmpty(runType)) {
      argMap.put("-run", "discover");
      runType = "discover";
    }
    if ("discover".equals(runType)) {
      argMap.put("-comp_types", "all");
      argMap.put("-inc_all_nodes", "true");
      argMap.put("-std_out", "target_xml");
      argMap.put("-noreport_html", "-");
      argMap.put("-noexaman_xml", "-");
      argMap.put("-output_directory", "/tmp");
    }
    else if ("get_static_data".equals(runType)) {
      // For get_static_data, the file, regex and output format are fixed to the values below,
      // replacing earlier ones.
      argMap.put("-run", "get_static_data");
      argMap.put("-file", "catalog.xml");
      argMap.put("-regex", ".*");
      argMap.put("-regex", ".*.compute..*");
      argMap.put("-regex", "RACK\\d+.ITEM\\d+.computenode.HOSTNAME.*|RACK\\d+.ITEM\\d+.computenode.ADMINNAME.*");
      argMap.put("-regex", "RACK\\d+.ITEM\\d+.cellnode.HOSTNAME.*|RACK\\d+.ITEM\\d+.cellnode.ADMINNAME.*");
      argMap.put("-output_format", "text");
    }
    // The map is changed in place and also returned.
    StringUtils.dumpSortedMap(argMap);
    return argMap;
  }

  /**
   * Writes each document twice: once with a timestamp in the name and once under a fixed name that
   * each run overwrites. For /tmp this gives examan-<ts>.xml, targets-<ts>.xml, examan.xml and
   * targets.xml.
   */
  private void storeExamanOutput(String aDir, Map<String, String> argMap, String examanXML,
          String targetXML) {
    // One timestamp is taken for both timestamped files, so each pair shares the same suffix.
    String ts = DateUtil.getYYYYMMDDhhmmss();
    // Writing happens only when the directory is non-blank and -noexaman_xml is exactly "-". Any
    // other value, or no value, skips all four files.
    if (!aDir.trim().isEmpty() && (argMap.get("-noexaman_xml") != null)
            && argMap.get("-noexaman_xml").equals("-")) {
      FileUtil.storeXml(examanXML, aDir + File.separator + "examan"
              + "-" + ts + ".xml");
      FileUtil.storeXml(targetXML, aDir + File.separator + "targets"
              + "-" + ts + ".xml");
      FileUtil.storeXml(examanXML, aDir + File.separator + "examan"
              + ".xml");
      FileUtil.storeXml(targetXML, aDir + File.separator + "targets"
              + ".xml");
    }
  }

  /**
   * Transforms the Examan XML with the examan.xsl classpath resource into a timestamped HTML file
   * in output_directory. Any exception is logged as a warning and not rethrown.
   */
  private void storeExamanHtml(String examanXML, String output_directory) {
    String ts = DateUtil.getYYYYMMDDhhmmss();
    String report_html = output_directory + File.separator + "examan" + "-" + ts
            + ".html";
    try {

      // getBytes encodes the XML with the platform default charset.
      ByteArrayInputStream in = new ByteArrayInputStream(examanXML.getBytes());
      InputStream xsl = Discover.class.getClassLoader().getResourceAsStream("examan.xsl");
      OutputStream out = new FileOutputStream(report_html);
      // will create a new file if not existing
      XmlUtils.executeXSLT(new BufferedInputStream(in), new BufferedInputStream(xsl),
              new BufferedOutputStream(out));
      in.close();
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Error in generating " + report_html, ex);
    }
  }

  /**
   * Setup the examan.log file directory and name. If output_directory is not provided, use /tmp.
   * Also check if the output directory is writable.
   *
   * @param output_directory
   *          directory for the log and output files
   * @param l
   *          log level name
   * @return the output directory in use
   */
  public String setupLogger(String output_directory, String l) {
    // Falls back to /tmp when the directory is blank, or when File.canWrite returns false, which
    // also covers a directory that does not exist.
    if (StringUtils.isEmpty(output_directory)) {
      output_directory = "/tmp";
    }
    File f = new File(output_directory);
    if (!f.canWrite()) {
      System.out.println("Output directory " + output_directory + " is not writable."
              + "\nUsing " + "/tmp");
      output_directory = "/tmp";
    }
    try {
      // logging.properties is read from the classpath and rewritten in memory so the FileHandler
      // pattern points into the chosen directory. For example, /var/x gives
      // /var/x/examan%u.%g.log, where %u and %g are the java.util.logging unique and generation
      // counters.
      InputStream is = Discover.class.getClassLoader()
              .getResourceAsStream("logging.properties");
      if (StringUtils.notEmpty(output_directory)) {
        String aLine;
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        aLine = in.readLine();
        while (aLine != null) {
          if (aLine.indexOf("java.util.logging.FileHandler.pattern") != -1) {
            aLine = "java.util.logging.FileHandler.pattern = " + output_directory + "/examan%u.%g.log";
          }
          sb.append(aLine + "\n");
          aLine = in.readLine();
        }
        is.close();
        is = new ByteArrayInputStream(sb.toString().getBytes());
      }
      // readConfiguration resets the LogManager, so handlers and levels set before this call are
      // replaced by those in the rewritten properties.
      LogManager.getLogManager()
              .readConfiguration(is);
      is.close();

      // Set the console and log file levels.
      Level loglevel = Level.SEVERE;
      if (Level.SEVERE.toString().equalsIgnoreCase(l)) {
        loglevel = Level.SEVERE;
      }
      else if (Level.INFO.toString().equalsIgnoreCase(l)) {
        loglevel = Level.INFO;
      }
      else if (Level.WARNING.toString().equalsIgnoreCase(l)) {
        loglevel = Level.WARNING;
      }
      else if (Level.CONFIG.toString().equalsIgnoreCase(l)) {
        loglevel = Level.CONFIG;
      }
      else if (Level.FINE.toString().equalsIgnoreCase(l)) {
        loglevel = Level.FINE;
      }
      else if (Level.FINER.toString().equalsIgnoreCase(l)) {
        loglevel = Level.FINER;
      }
      else if (Level.FINEST.toString().equalsIgnoreCase(l)) {
        loglevel = Level.FINEST;
      }
      else if (Level.ALL.toString().equalsIgnoreCase(l)) {
        loglevel = Level.ALL;
      }

      // Applies the chosen level to every handler on the root logger and to the root logger
      // itself, so loggers without their own level inherit it.
      Logger log = LogManager.getLogManager().getLogger("");
      for (Handler h : log.getHandlers()) {
        h.setLevel(loglevel);
        logger.severe("Setting the level to 1 " + loglevel);
        log.setLevel(loglevel);
        logger.severe("Setting the level to 2 " + loglevel);
      }
    }
    catch (Exception ex) {
      System.out.println("getLogManager() failed, missing logging.properties, cause is "
              + MessageTypeWrapper.getExceptionStackTrace(ex));
    }

    // After the earlier fallback the directory is non-empty here, so it becomes the instance
    // output directory that getPreviouslyRunExamanOutput later uses by default.
    if (StringUtils.notEmpty(output_directory)) {
      setOutputDirectory(output_directory);
    }
    else {
      output_directory = getOutputDirectory();
    }
    return output_directory;
  }

  /**
   * Selects the language for ErrorMessageHandler text, which also receives the shared messages
   * list.
   */
  public void setupLang(String lang) {
    ErrorMessageHandler.setupLang(lang, messages);
  }

  /**
   * Builds a MultiRackHybridDiscover from the current inputs and shared maps and keeps it in the
   * field, so main can later read its Examan and targets XML. Returns whatever its discover call
   * reports.
   */
  private boolean doMultiRackDiscovery(String esType, String message_level,
          boolean include_all_nodes, boolean include_empty_slots) {
    boolean targetsXmlSuccess = false;
    multiRackHybridDiscover = new MultiRackHybridDiscover(esType, include_all_nodes,
            include_empty_slots, cn_host, cn_user, cn_user_passwd,
            sw_host, sw_user, sw_user_passwd, all_cn_data, all_sw_data, messages, message_level,
            rawMap);
    boolean discoverySuccess = multiRackHybridDiscover.discover(esType);
    if (discoverySuccess) {
      targetsXmlSuccess = true;
    }
    return targetsXmlSuccess;
  }

  // Only exadata and supercluster are accepted; otherwise the error output is written here.
  public boolean validateEsType(String esType, String std_out, String output_directory,
          Map<String, String> argMap) {
    boolean ok = true;
    if (!"exadata".equalsIgnoreCase(esType)
            && !"supercluster".equalsIgnoreCase(esType)) {
      ok = false;
      // On rejection, an EXM-4016 warning is added to messages and both XML forms are built from
      // the messages alone. The form selected by std_out is printed, both are passed to
      // storeExamanOutput, and the caller stops when false is returned.
      String prob = ErrorMessageHandler.getErrorMessage("EXM-4016.problem", new Object[] {
              esType, "exadata or supercluster" });
      String sol = ErrorMessageHandler.getErrorMessage("EXM-4016.solution", null);
      MessageTypeWrapper exmnMsg = new MessageTypeWrapper("EXM-4016", MessageLevelValues.WARN,
              MessageSysTypeValues.EXAMAN, null,
              MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
      messages.add(exmnMsg);
      logger.info(prob);

      // Build the Examan messages directly.
      ExamanSystem eSys = new ExamanSystem();
      RackType rack = new RackType();
      List<MessageType> list = rack.getMessage();
      list.addAll(messages);
      eSys.getRacks().add(rack);
      String examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
      String targetXML = TargetUtils.createTargetsXmlError(messages);
      if (std_out.equals("target_xml")) {
        System.out.println(targetXML);
      }
      else {
        System.out.println(examanXML);
      }
      storeExamanOutput(output_directory, argMap, examanXML, targetXML);
    }
    return ok;
  }

  /**
   * Returns the logger's own level or, when that is unset, its parent's. Only one level up is
   * checked, so null is returned when neither has a level set.
   */
  public static Level getLevel(Logger logger) {
    Level level = logger.getLevel();
    if (level == null && logger.getParent() != null) {
      level = logger.getParent().getLevel();
    }
    return level;
  }

  /**
   * Dispatches on -run. Values outside the four handled branches produce no output beyond the
   * closing log lines.
   */
  public static void main(final String[] args) {
    Stopwatch mainWatch = new Stopwatch();
    mainWatch.start();
    boolean dynamicDiscoveryFailed = false;
    boolean staticDiscoverySuccess = false;
    Discover d = new Discover();
    ArgumentUtil au = new ArgumentUtil();
    Map<String, String> argMap = au.readArguments(args);
    String output_directory = null;
    String examanXML = "";
    String targetXML = null;
    String l = argMap.get("-log_level");
    logger.severe("Log level is " + l);

    // With -system_key, the command-line map is replaced entirely by the stored arguments, and
    // addDefaults then overwrites some of them.
    String systemKey = argMap.get("-system_key");
    if (StringUtils.notEmpty(systemKey)) {
      argMap = ExamanProperties.readArguments(systemKey);
      d.addDefaults(argMap);
    }

    // -h prints its stored value and exits before logging or language setup runs.
    if (argMap.get("-h") != null) {
      System.out.println(argMap.get("-h"));
      System.exit(0);
    }

    // This explicitly sets the output location and format for the logging file.
    output_directory = argMap.get("-output_directory");
    // The returned directory can differ from the argument after the writability fallback; every
    // later write in the discover and get_static_data branches uses it.
    output_directory = d.setupLogger(output_directory, l);
    logger.severe("Examan Version: EM131_GR5.070815");

    String lang = argMap.get("-lang");
    d.setupLang(lang);

    Stopwatch localWatch = new Stopwatch().start();

    // Any successfully read extra file forces static-only discovery and marks the instance as
    // using extra files.
    int filesFound = d.processExtraFileRequest(argMap);
    if (filesFound > 0) {
      argMap.put("-static_only", "true");
      d.setExtraFiles(true);
    }
    String run = argMap.get("-run");
    // These flags are true only for the string "true" in any case; absent keys read as false.
    boolean staticOnly = (argMap.get("-static_only") == null) ? false
            : argMap.get("-static_only").toString().equalsIgnoreCase("true");
    boolean dynamicDiscovery = true;
    if (staticOnly) {
      dynamicDiscovery = false;
    }
    boolean remoteDiscovery = argMap.get("-remote_discovery") == null ? false
            : argMap.get("-remote_discovery").toString().equalsIgnoreCase("true");
    d.setRemoteDiscovery(remoteDiscovery);

    boolean inc_all_nodes = argMap.get("-inc_all_nodes") == null ? false
            : argMap.get("-inc_all_nodes").toString().equalsIgnoreCase("true");
    boolean inc_empty_slots = argMap.get("-inc_empty_slots") == null ? false
            : argMap.get("-inc_empty_slots").toString().equalsIgnoreCase("true");

    if (run.equalsIgnoreCase("discover")) {
      String esType = argMap.get("-es");
      String std_out = argMap.get("-std_out").toLowerCase(Locale.US);
      // An unsupported system type ends the run here, after the error output has been printed and
      // stored.
      boolean okToContinue = d.validateEsType(esType, std_out, output_directory, argMap);
      if (!okToContinue) {
        return;
      }

      boolean examanDataOkay = false;
      String onecommandPath = argMap.get("-onecommand_path");
      if (StringUtils.notEmpty(onecommandPath) && !onecommandPath.equals("-")) {
        d.setOnecommandCustomPath(onecommandPath);
      }
      ExamanSystem eSys = null;
      // Initialize the esType and filters before reading the static data.
      d.initInputs(esType, argMap.get("-comp_types"), argMap.get("-cn_host"),
              argMap.get("-cn_user"), argMap.get("-cn_user_passwd"),
              argMap.get("-sw_host"), argMap.get("-sw_user"), argMap.get("-sw_user_passwd"));
      // setupStaticData can adjust cn_host and sw_host. The adjusted values are copied into argMap
      // because getExamanSchema below reads the hosts from argMap.
      examanDataOkay = d.setupStaticData();
      logger.info("Adjusted cn_host=" + d.cn_host);
      argMap.put("-cn_host", d.cn_host);
      logger.info("Adjusted  sw_host=" + d.sw_host);
      argMap.put("-sw_host", d.sw_host);

      boolean switchOk = true;
      // EXM-0400 in messages disables both dynamic and multi-rack discovery and marks dynamic
      // discovery as failed, so the static path is taken later.
      if (TargetUtils.isErrorCode(d.messages, "EXM-0400")) {
        logger.info("#### SKIP Dynamic and Multirack with no switch.");
        argMap.put("-static_only", "true");
        dynamicDiscovery = false;
        dynamicDiscoveryFailed = true;
        switchOk = false;
      }
      boolean multiRackDiscoverySuccess = false;
      // Multi-rack discovery needs a run that is not static-only, a usable switch, and a
      // multi-rack static file found during static data setup. staticOnly is the value read before
      // EXM-0400 could change argMap.
      if (!staticOnly) {
        if (switchOk && d.isFoundMultiRackStaticFile()) {
          logger.info("Calling Multi-Rack Hybrid Discovery");
          multiRackDiscoverySuccess = d.doMultiRackDiscovery(esType, argMap.get("-message_level"),
                  inc_all_nodes, inc_empty_slots);
        }
      }

      // Dynamic discovery runs only when multi-rack discovery did not succeed and dynamic
      // discovery is still enabled.
      if (!multiRackDiscoverySuccess) {
        if (dynamicDiscovery) {
          eSys = d.getExamanSchema(esType, argMap.get("-comp_types"), argMap.get("-cn_host"),
                  argMap.get("-cn_user"), argMap.get("-cn_user_passwd"),
                  argMap.get("-sw_host"), argMap.get("-sw_user"),
                  argMap.get("-sw_user_passwd"));
        }
      }
      // EXM-0016 counts as a dynamic failure unless remote discovery is on.
      if (TargetUtils.isErrorCode(d.messages, "EXM-0016")) {
        if (!remoteDiscovery) {
          logger.info("#### STOP: Critical failure: EXM-0016, no examan_data.sh output.");
          dynamicDiscoveryFailed = true;
        }
      }
      if ((eSys != null) && (eSys.getRacks() != null) && (eSys.getRacks().size() > 0)) {
        logger.info("Rack size found: " + eSys.getRacks().size());

        RackType r = eSys.getRacks().get(0);
        // The status string is searched for failure markers. CN_ACCESS_FAILED marks failure
        // without adding a message; the other markers add EXM-4014.
        String dynDiscStat = d.getDynamicDiscStatus();

        // Critical failure, cannot continue due to no access to host.
        if (dynDiscStat.contains("CN_ACCESS_FAILED")) {
          dynamicDiscoveryFailed = true;
        }
        else if (dynDiscStat.contains("IBSWITCH_ACCESS_FAILED")
                || dynDiscStat.contains("IBNETDISCOVER_FAILED")
                || dynDiscStat.contains("BNP_FAILED")
                || dynDiscStat.contains("ILOM_SUFFIX_FAILED")
                || dynDiscStat.contains("RACK_TYPE_FAILED")) {
          dynamicDiscoveryFailed = true;
          String prob = ErrorMessageHandler.getErrorMessage("EXM-4014.problem",
                  new Object[] { dynDiscStat });
          String sol = ErrorMessageHandler.getErrorMessage("EXM-4014.solution", null);
          MessageTypeWrapper exmnMsg = new MessageTypeWrapper("EXM-4014",
                  MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob,
                  sol, null, null);
          d.messages.add(exmnMsg);
          logger.info(prob);
        }
        else if (ExamanSystemUtil.getComputeNodeCount(r) < 1
                || ExamanSystemUtil.getCellNodeCount(r) < 1
                || ExamanSystemUtil.getIbSwitchNodeCount(r) < 1) {
          dynamicDiscoveryFailed = true;
          String prob = ErrorMessageHandler.getErrorMessage("EXM-4015.problem",
                  new Object[] { "1", "1", "1" });
          String sol = ErrorMessageHandler.getErrorMessage("EXM-4015.solution", null);
          MessageTypeWrapper exmnMsg = new MessageTypeWrapper("EXM-4015",
                  MessageSysTypeValues.EXAMAN, null, MessageStatusValues.UNKNOWN, null, prob,
                  sol, null, null);
          d.messages.add(exmnMsg);
          logger.info(prob);
        }
      }
      else {
        // With no rack, a static-only run with usable static data is sent to static discovery by
        // setting the failure flag. Otherwise the flag keeps its earlier value.
        if (staticOnly && examanDataOkay) {
          logger.info("OK setup for static only, dynamicDiscoveryFailed: " + dynamicDiscoveryFailed);
          dynamicDiscoveryFailed = true; // for static only, it is okay.
        }
        else {
          logger.severe("Fell into final else while checking if dynamic discovery failed.");
        }

      }
      logger.info("getExamanSchema() Sub-Total: [Time taken "
              + localWatch.getElapsedMsecString() + " milliseconds]");
      localWatch.start();

      boolean successfullyGeneratedTargetXML = false;
      String errMsg = null;
      StaticDiscover staticDiscover = null;
      if (!dynamicDiscoveryFailed) {
        localWatch.start();
        // Discovery stories are derived from the first rack's messages before the Examan XML is
        // generated.
        if ((eSys != null) && (eSys.getRacks().size() > 0)) {
          ExamanDiscoverUtil.createDiscoveryStories(eSys.getRacks().get(0).getMessage());
        }
        examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
        logger.info("generateExamanSystemXML() [Time taken "
                + localWatch.getElapsedMsecString() + " milliseconds]");
      }
      else if (dynamicDiscoveryFailed && d.all_cn_data != null && d.all_cn_data.size() > 1) {
        logger.info("Dynamic failed, use static discovery ");

        if ("supercluster".equalsIgnoreCase(esType)) {
          staticDiscover = new StaticDiscover(esType, inc_all_nodes, inc_empty_slots,
                  d.cn_host, d.cn_user, d.cn_user_passwd,
                  d.sw_host, d.sw_user, d.sw_user_passwd, d.all_cn_data, d.messages,
                  argMap.get("-message_level"));
        }
        else {
          staticDiscover = new StaticDiscover(esType, inc_all_nodes, inc_empty_slots, d.cn_host,
                  d.cn_user, d.cn_user_passwd, d.all_cn_data, d.messages,
                  argMap.get("-message_level"));
        }

        staticDiscoverySuccess = staticDiscover.discover(esType);
        if (staticDiscoverySuccess) {
          eSys = staticDiscover.getESys();
          if (eSys.getRacks().size() > 0) {
            // On success, the live messages are appended after those that static discovery
            // produced for the first rack.
            eSys.getRacks().get(0).getMessage().addAll(d.messages); // Add live message to list.
            successfullyGeneratedTargetXML = true;
          }
        }
        logger.info("ES PropertiesImpl.getExamanSchema()  [Time taken "
                + localWatch.getElapsedMsecString() + " milliseconds]");
      }
      // Targets XML is built from the dynamic result; only "exadata" and "supercluster" select a
      // TargetsInterface implementation.
      if (!dynamicDiscoveryFailed && (eSys != null) && (eSys.getRacks().size() > 0)) {
        TargetsInterface targetsImpl = null;
        if ("exadata".equalsIgnoreCase(esType)) {
          targetsImpl = new ExadataTargetsImpl();
        }
        else if ("supercluster".equalsIgnoreCase(esType)) {
          targetsImpl = new SuperclusterTargetsImpl();
        }
        targetsImpl.setIncludeAllnodes(inc_all_nodes);
        targetsImpl.setMessageLevel(argMap.get("-message_level"));
        try {
          logger.info("Calling makeTargetsXml()");
          if (eSys.getRacks().size() > 0) {
            // getDiscoveryTypeMessage is called before the messages are copied, so anything it
            // adds to messages ends up in the rack.
            d.getDiscoveryTypeMessage("DYNAMIC_DISCOVERY");
            eSys.getRacks().get(0).getMessage().addAll(d.messages); // Add live message to list.
          }
          targetXML = targetsImpl.makeTargetsXml(eSys);
          successfullyGeneratedTargetXML = true;
          targetsImpl = null;
        }
        catch (Exception ex) {
          errMsg = "ERROR: Failed to generate Target XML, cause is "
                  + MessageTypeWrapper.getExceptionStackTrace(ex);
        }
      }
      // Static or multi-rack discovery results replace the outputs when they succeeded.
      if (staticDiscoverySuccess) {
        // Static results take precedence over dynamic ones, and multi-rack results are used only
        // when static discovery did not succeed.
        targetXML = staticDiscover.getTargetsXml();
        examanXML = staticDiscover.getExamanXml();
        successfullyGeneratedTargetXML = true;
      }
      else if (multiRackDiscoverySuccess) {
        examanXML = d.multiRackHybridDiscover.getExamanXml();
        targetXML = d.multiRackHybridDiscover.getTargetsXml();
        successfullyGeneratedTargetXML = true;
      }
      else {
        logger.severe(
                "Fell into final else while checking for staticDiscoverySuccess and multiRackDiscoverySuccess.");
      }

      if (!successfullyGeneratedTargetXML) {
        // If there are issues, the message from d.messages and any others generated, are in the
        // target XML alert.
        targetXML = TargetUtils.createTargetsXmlError(d.messages);
      }

      // Only one document goes to stdout, chosen by -std_out; both may still be written to files
      // below.
      if (std_out.equals("target_xml")) {
        System.out.println(targetXML);
      }
      else {
        System.out.println(examanXML);
      }

      localWatch.start();
      if (!output_directory.trim().isEmpty()) {
        d.storeExamanOutput(output_directory, argMap, examanXML, targetXML);
        // HTML is produced only when -noreport_html is exactly "false" and Examan XML exists. The
        // discover defaults set it to "-", which skips the report.
        if (argMap.get("-noreport_html").equals("false") && StringUtils.notEmpty(examanXML)) {
          d.storeExamanHtml(examanXML, output_directory);
        }
      }
      logger.info("Storing XML and HTML [Time taken "
              + localWatch.getElapsedMsecString() + " milliseconds]");
    }
    else if (run.equalsIgnoreCase("get_static_data")) {
      // The -file is first read from the compute host into all_cn_data. getFileProperty then
      // receives the -regex value as matchParamKey.
      d.processStaticDataFile(argMap.get("-file"), argMap.get("-cn_host"),
              argMap.get("-cn_user"), argMap.get("-cn_user_passwd"));
      Map<String, String> m = d.getFileProperty(argMap.get("-es"), argMap.get("-cn_host"),
              argMap.get("-cn_user"), argMap.get("-cn_user_passwd"), argMap.get("-file"),
              argMap.get("-regex"));
      StaticFileData sfd = new StaticFileData();

      String output_format = "";
      String static_output = "";
      // xml or csv, in any case, is honoured. Any other value, or none, prints properties text and
      // names the file with .txt.
      if (argMap.get("-output_format") != null) {
        output_format = argMap.get("-output_format").toLowerCase(Locale.US);
      }
      if ((argMap.get("-output_format") != null) && (output_format.equals("xml"))) {
        static_output = sfd.toXml(m);
      }
      else if ((argMap.get("-output_format") != null) && (output_format.equals("csv"))) {
        static_output = sfd.toCsv(m);
      }
      else {
        output_format = "txt";
        static_output = sfd.toProperties(m);
      }
      System.out.println(static_output);
      // The file is named examan-static-data.<format>, for example examan-static-data.csv, inside
      // the directory returned by setupLogger.
      FileUtil.storeXml(
              static_output,
              output_directory + File.separator + "examan-static-data" + "." + output_format);
    }
    else if (run.equalsIgnoreCase("updated_rack_locations")
            || run.equalsIgnoreCase("last_rack_locations")) {
      String outputDirectory = argMap.get("-output_directory");
      // updated_rack_locations first reruns discovery, stamps -customer_system_name on the first
      // rack, and stores the Examan XML both timestamped and as examan.xml.
      if (run.equalsIgnoreCase("updated_rack_locations")) {
        // Generate the Examan file anyway to store any customer updates, to be used later.
        // As in discover, the static data is read first, from -onecommand_path when given.
        String onecommandPath = argMap.get("-onecommand_path");
        if (StringUtils.notEmpty(onecommandPath) && !onecommandPath.equals("-")) {
          d.setOnecommandCustomPath(onecommandPath);
        }
        d.initInputs(argMap.get("-es"), argMap.get("-comp_types"), argMap.get("-cn_host"),
                argMap.get("-cn_user"), argMap.get("-cn_user_passwd"),
                argMap.get("-sw_host"), argMap.get("-sw_user"), argMap.get("-sw_user_passwd"));
        d.setupStaticData();
        ExamanSystem eSys = d.getExamanSchema(argMap.get("-es"), argMap.get("-comp_types"),
                d.cn_host, argMap.get("-cn_user"), argMap.get("-cn_user_passwd"),
                d.sw_host, argMap.get("-sw_user"), argMap.get("-sw_user_passwd"));
        String custSysName = argMap.get("-customer_system_name");
        logger.info("custSysName=" + custSysName);
        eSys.getRacks().get(0).setCustomerSystemName(custSysName);
        examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);

        // In this branch a blank -output_directory is replaced with /tmp, both for these writes
        // and for the rack location files below.
        if (StringUtils.notEmpty(outputDirectory)) {
          outputDirectory = argMap.get("-output_directory");
        }
        else {
          outputDirectory = "/tmp";
        }

        FileUtil.storeXml(
                examanXML,
                outputDirectory + File.separator + "examan" + "-"
                        + DateUtil.getYYYYMMDDhhmmss() + ".xml");
        FileUtil.storeXml(
                examanXML,
                outputDirectory + File.separator + "examan" + ".xml");

      }

      if (StringUtils.isEmpty(outputDirectory)) {
        outputDirectory = "/tmp";
      }
      DiagUtils diagUtils = new DiagUtils();
      String dataId = argMap.get("-data");
      // Rack locations are read from a stored Examan file selected by -data, not from the eSys
      // built above.
      File exFile = d.getPreviouslyRunExamanSchemaFile(dataId);
      System.out.println("FILE: " + exFile.getAbsolutePath());
      String outputFormat = argMap.get("-output_format");
      String fileExt = "";
      // A blank or "pipe" format uses a | separator and .txt; "csv" and "tab" get matching
      // extensions. Any other value is passed through unchanged with an empty extension.
      if (StringUtils.isEmpty(outputFormat) || "pipe".equals(outputFormat)) {
        outputFormat = "|";
        fileExt = ".txt";
      }
      else {
        if ("csv".equals(outputFormat)) {
          outputFormat = "csv";
          fileExt = ".csv";
        }
        else if ("tab".equals(outputFormat)) {
          outputFormat = "tab";
          fileExt = ".tab";
        }
      }
      String metricOutput = diagUtils.getRackLocationsFromExamanFile(exFile, outputFormat);
      // Written both timestamped and under a fixed name that each run overwrites, then printed.
      FileUtil.storeXml(metricOutput,
              outputDirectory + File.separator + "examan_racklocations" + "-"
                      + DateUtil.getYYYYMMDDhhmmss() + fileExt);
      FileUtil.storeXml(metricOutput,
              outputDirectory + File.separator + "examan_racklocations" + fileExt);
      System.out.println("Saved file: " + outputDirectory + File.separator
              + "examan_racklocations" + fileExt);
      System.out.println(metricOutput);
    }
    else if (run.equalsIgnoreCase("get_examan_data")) {
      // Prints a previously stored document. -type selects examan, targets or html and -data
      // selects the run, with blank values defaulted inside getPreviouslyRunExamanOutput.
      logger.info("Begin: get Examan data");
      String directory = argMap.get("-output_directory");
      String dataType = argMap.get("-type");
      String dataId = argMap.get("-data");
      String xml = d.getPreviouslyRunExamanOutput(dataId, dataType, directory);
      System.out.println(xml);
      logger.info("End: get Examan data");
    }

    logger.info("End: Examan");
    // mainWatch covers the whole run from argument parsing onward.
    logger.info("Discover [Time taken " + mainWatch.getElapsedMsecString() + " milliseconds]");
  }

}
