/*
 * Drives command-line diagnostic runs. It reads a commands XML through DaCliMenuObj and picks
 * commands by title or menu id. It gathers each command's prompt inputs from an input file, stdin,
 * the argument map or the console, then replaces %%name%% tokens from those inputs, the process
 * environment and a translated message file. Each command runs as an in-process Java main, a local
 * shell command or a remote command built with Ssh. process ties these steps together, and
 * matchDaCommands must run before the menu object is read because it stores the parsed menu on the
 * instance. Other helpers parse key=value arguments, set the message locale, list rack positions
 * from a stored system XML and turn run output lines into a report.
 */
package oracle.sysman.gcagent.addon.examan.diag.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.model.diag.DiagResults;
import oracle.sysman.gcagent.addon.examan.model.diag.FieldTypeValues;
import oracle.sysman.gcagent.addon.examan.model.diag.ResultValues;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.FileUtil;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/**
 * Extends Constants so its fields, such as FS and MESSAGE_RESOURCE_NAME, are in reach. An instance
 * holds the state of one run: the parsed menu, the language, a cache of loaded message files, the
 * capture buffer used by runClass and the most recent Ssh helper.
 */
public class DiagUtils extends Constants {

  static String debug = "";
  private static Logger logger = Logger.getLogger(DiagUtils.class.getName());
  /**
   * Replaced with a new Ssh helper on every call to getRemoteFile and on every remote branch of
   * runCommandType, so it only ever refers to the most recent one.
   */
  public Ssh ssh = null;
  private Map<String, Map<String, String>> runs = null;

  public DiagUtils() {

  }

  /**
   * Stores the language code that getLang returns; getLocal parses codes of this form, such as
   * "en_US".
   */
  public DiagUtils(String lang) {    
    this.lang = lang;
  }

  /**
   * process and getDaCommandInputs each declare a local map with this same name, so their work
   * never fills this public field.
   */
  public HashMap<String, String> mapInputs = new HashMap<String, String>();
  /**
   * Set by matchDaCommands through setMenuObj. The interactive_menu branch of process reads the
   * field directly, and the batch branch reads it through getMenuObj.
   */
  private DaCliMenuObj menuObj = null;

  /**
   * Built by redirect around the os buffer and installed as both System.out and System.err.
   */
  private PrintStream outputStream = null;
  /**
   * runClass replaces this buffer with a fresh one before every call, so captured output never
   * carries over from an earlier class.
   */
  private ByteArrayOutputStream os = new ByteArrayOutputStream();
  
  private String lang="";
  /**
   * Cache of parsed message files, keyed by file name, filled by getTranslatedMessages so that
   * each file is parsed once per instance.
   */
  private HashMap<String, Map<String, String>> loadedMesgMap = new HashMap<String, Map<String, String>>();
  /**
   * Read from System.getenv when the object is created; tokenizeCommandArgInputs merges it into
   * every input map, so %%VAR%% tokens can name environment variables.
   */
  public Map<String, String> osEnv = System.getenv();

  /**
   * Set the menu object.
   *
   * @param DaCliMenuObj menuObj
   */
  public
  void setMenuObj(DaCliMenuObj menuObj) {
    this.menuObj = menuObj;
  }

  /**
   * Get the menu object.
   *
   * @return DaCliMenuObj
   */
  public
  DaCliMenuObj getMenuObj() {
    return this.menuObj;
  }
  public
  void setLang(String lang) {
    this.lang = lang;
  }
  public
  String getLang() {
    return this.lang;
  }

  /**
   * Splits a code such as "fr_FR" or "de-CH" at the first '_' or '-' to build the Locale, for
   * example Locale("de", "CH"). A null or empty code, or one with no separator such as "fr",
   * becomes "en_US". "fr_" splits to just ["fr"] because split drops trailing empty strings, so it
   * gives Locale("fr") with no country.
   */
  public static Locale getLocal(String lang) {
    Locale msgLocale = null;
    String language = null;
    String country = null;
    if (StringUtils.isEmpty(lang) || (lang.indexOf("_") < 0 && lang.indexOf("-") < 0)) {
      lang = "en_US";
    } else {
      logger.log(Level.INFO, "passed in value for -lang=" + lang);
    }
    // The regex accepts either separator. Only the first two pieces are used, so the "x" in
    // "en_US_x" is dropped.
    String[] strArr = lang.split("[_-]");
    language = strArr[0];
    if (strArr.length > 1) {
      country = strArr[1];
    }
    logger.info("language=" + language + ", country=" + country);
    if (country == null) {
      msgLocale = new Locale(language);
    } else {
      msgLocale = new Locale(language, country);
    }
    return msgLocale;
  }


  /**
   * Installs the message bundle for the requested language through ErrorMessageHandler, loaded
   * from bundleDir when one is given and from the named bundle otherwise. The locale falls back to
   * en_US when checkLocale rejects it. If setup throws, or a test message does not format, the
   * default MESSAGE_RESOURCE_NAME bundle is installed for en_US instead.
   */
  public void setupTranslationBundle(String bundleDir, String bundleName, String lang) {

    logger.info("--- setupTranslationBundle() dir: " + bundleDir + " name: " + bundleName + " lang: " + lang);
    boolean failed = false;
    Locale msgLocale = null;

    try {
      msgLocale = getLocal(lang);

      boolean localOk = false;
      // A locale that checkLocale rejects does not count as a failure; the chosen bundle is still
      // loaded, but for en_US.
      localOk = ErrorMessageHandler.checkLocale(msgLocale);
      if (!localOk){
	System.out.println("checkLocale failed, using en_US");
	msgLocale = new Locale("en", "US");
      }

      // A non-empty directory selects the overload that loads from that directory; otherwise the
      // bundle is looked up by name alone.
      if (StringUtils.notEmpty(bundleDir)) {
	logger.info("Using a: name: " + bundleName + " using dir: " + bundleDir);
	ErrorMessageHandler.setResourceBundle(bundleDir, bundleName, msgLocale);
	logger.info("DONE Using a: " + bundleName + " using dir: " + bundleDir);
      } else {
	logger.info("Using b: " + bundleName);
	ErrorMessageHandler.setResourceBundle(bundleName, msgLocale);
      }



    } catch (Exception ex) {
      System.out.println("Exception: "+ ex + " " + msgLocale.getCountry());
      logger.log(Level.SEVERE, "-lang=" + lang + " Failed to process Locale.", ex);
      failed = true;
    }

    // verify the bundle actually resolves messages, else fall back to en_US
    String validates_message_response = ErrorMessageHandler.getErrorMessage("EXM-9999.problem", new Object[]{"VALID_RESPONSE_001"});
    // An empty result, or one that does not echo the marker argument, means the key did not
    // format. This marks the setup as failed even when no exception was thrown.
    if (StringUtils.isEmpty(validates_message_response) || validates_message_response.indexOf("VALID_RESPONSE_001") < 0) {
      failed = true;
    }

    // The fallback always uses the default bundle name with no directory. If that also fails, the
    // error is only logged and no message reaches the caller.
    if (failed) {
      try {
        msgLocale = new Locale("en", "US");
        ErrorMessageHandler.setResourceBundle(Constants.MESSAGE_RESOURCE_NAME, msgLocale);
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "-lang=" + lang + " Failed to process Locale.", ex);
      }

    }
  }

  /**
   * Purpose: run a given command (cmd.exe or /bin/sh) for input args.
   * 
   * @param String args
   * @return String runCommand
   */
  public String runCommand(String args) {
    // Applies only to the first wait. Once any output is ready, or the process has ended, reading
    // continues with no time limit.
    int max_sec = 5;
    String retString = "";

    String line = null;
    Runtime rt = null;
    Process proc = null;
    String[] cmd = null;
    InputStream stderr = null;
    InputStream stdout = null;
    InputStreamReader esr = null;
    InputStreamReader osr = null;
    BufferedReader be = null;
    BufferedReader br = null;
    // The os.name system property picks the shell. For example, "Windows 10" lowercases to a value
    // that starts with "win".
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.startsWith("win")) {
      cmd = new String[3];
      cmd[0] = "cmd.exe";
      cmd[1] = "/c";
      cmd[2] = args;
    } else {
      cmd = new String[3];
      cmd[0] = "/bin/sh";
      cmd[1] = "-c";
      cmd[2] = args;
    }

    try {
      rt = Runtime.getRuntime();
      proc = rt.exec(cmd);

      stderr = proc.getErrorStream();
      stdout = proc.getInputStream();
      esr = new InputStreamReader(stderr);
      osr = new InputStreamReader(stdout);
      be = new BufferedReader(esr);
      br = new BufferedReader(osr);

      int exitVal = 0;
      int seconds = 0;
      int secondsChange = 0;

      // wait for output or the command's end, up to max_sec seconds
      while (!br.ready() && !be.ready() && proc.isAlive()) {
        Thread.sleep(10);
        secondsChange += 10;
        // Each pass sleeps 10 ms, so the counter reaches 1000 after 100 passes and that counts as
        // one second. When five seconds pass with no output and the process still alive, the
        // method returns the error string shown below.
        if (secondsChange % 1000 == 0) {
          secondsChange = 0;
          seconds++;
          System.out.println("SLEEPING: 1 sec of " + seconds + " running: " + args);
        }
        if (max_sec == seconds) {
          System.out.println("ERROR: Max seconds: " + seconds + " > " + max_sec
            + " fail out. " + args);
          return "ERROR: Failed to read output after max seconds waiting: " + max_sec;
        }
      }

      String line_separator = System.getProperty("line.separator");
      // stderr is read on a thread of its own while stdout is read here (a full stderr pipe would
      // stall the command), and the exit value is taken once stdout has ended
      final BufferedReader errReader = be;
      final StringBuilder errText = new StringBuilder();
      Thread errThread = new Thread(() -> errReader.lines().forEach(l -> errText.append(l + line_separator)));
      errThread.start();

      // Output begins with a separator, so for the command "echo hi" the result is a separator,
      // then "hi", then another separator.
      retString = "" + line_separator;
      while ((line = br.readLine()) != null) {
        retString += line + line_separator;
      }
      errThread.join();
      exitVal = proc.waitFor();

      // Only a positive exit value swaps in stderr. The stdout text read above is dropped in that
      // case. For example, "ls /nope" exiting with 2 returns "STDERR::" plus the ls error line.
      if (exitVal > 0) {
        retString = "STDERR::" + line_separator + errText;
      }
    } catch (NullPointerException npe) {
      retString = "ERROR: npe";
    } catch (IOException io) {
      retString = "ERROR: io";
    } catch (Throwable t) {
      retString = "ERROR: t";
    } finally {
      // Both the raw streams and their readers are closed. An IOException here replaces any result
      // with "ERROR: io".
      try {
	if (stdout != null) {
	  stdout.close();
	}
        if (stderr != null) {
          stderr.close();
        }	
        if (esr != null) {
          esr.close();
        }
        if (osr != null) {
          osr.close();
        }
        if (be != null) {
          be.close();
        }
        if (br != null) {
          br.close();
        }	
      } catch (IOException io) {
        retString = "ERROR: io";
      }
    }

    return retString;
  }


  /**                                                                            
   * Purpose: input String of command arguement (with quotes) and split into List of properly parsed command arguements.
   *                                                                             
   * @param String argStrg                                                            
   * @return List of arguments.                                                          
   */
  public List<String> makeArgsList(String argStrg){
    List<String> matchList = new ArrayList<String>();              
    // Three alternatives: a run of characters that are not whitespace or quotes, a double-quoted
    // span as group 1, or a single-quoted span as group 2.
    Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
    Matcher regexMatcher = regex.matcher(argStrg);                                                                               

    while (regexMatcher.find()) {                                                   
      // For a quoted match the group without quotes is kept; an unquoted match is taken whole
      // through group().
      if (regexMatcher.group(1) != null) {                                                        
	matchList.add(regexMatcher.group(1)); 
      } else if (regexMatcher.group(2) != null) {                                                          
	matchList.add(regexMatcher.group(2));                        
      } else {
	matchList.add(regexMatcher.group());                                
      }
    }

    return matchList;                                                            
  }


  /**
   * Purpose: run a given Java class with a main method and passed in arguments
   * 
   * @param String classPath
   * @param String[] args
   * @return String runClass
   */
  public String runClass(String classPath, String[] args) {

    logger.info("---runClass: " + classPath + " args: " + Arrays.asList(args));
    String retString = "";
    PrintStream orgStream = null;
    PrintStream orgErrStream = null;

    try {
      // The class must be on this class loader's path; otherwise Class.forName throws
      // ClassNotFoundException, which the catch below logs.
      Class  cls  = Class.forName(classPath);
      Method meth = cls.getDeclaredMethod("main", String[].class);     
      if (meth == null) {
	return "ERROR: No void main(String args[] method in class: " + classPath;
      }
      os = new ByteArrayOutputStream();     
      orgStream = System.out;
      orgErrStream = System.err;
      redirect();
      // main is static, so the instance from newInstance is ignored as the receiver. newInstance
      // still needs a public no-argument constructor, or the call fails into the catch.
      meth.invoke(cls.newInstance(), new Object[] { args });
      // Read before the finally block restores the streams, so it holds every line main printed,
      // including stack traces it wrote to System.err.
      retString = "" + os.toString();
    } catch (Exception e) {
      logger.log(Level.SEVERE, e.getMessage() + " with stack: " + e.toString());
    } finally {
      // Restores the original streams even after a failure. Without this, all later console output
      // would keep going into the buffer.
      if (orgStream != null) {
	System.setOut(orgStream);
      }
      if (orgErrStream != null) {
	System.setErr(orgErrStream);
      }
      try {
	os.close();
      } catch (IOException e) {
      }
    }
    return retString;
  }


  /**
   * Purpose: redirect sysout and syserr to a ByteArrayOutputStream
   * 
   * @return void
   */
  public void redirect() {
    try {
      outputStream = new PrintStream(os);
      System.setOut(outputStream);
      System.setErr(outputStream);
    } catch (Exception ex) {
      System.out.println("Redirecting output & exceptions to file");
      ex.printStackTrace();
    }
  }

  /**
   * Purpose: cat a given remote file to a string
   * 
   * @param String filePath
   * @param String host
   * @param String user
   * @param String pass
   * @return String tmpFile
   */
  public String getRemoteFile(String filePath, String host, String user,
      String pass) {
    // Assigned before the try, so the catch can call getKnownException even if the four-argument
    // constructor throws.
    ssh = new Ssh();
    String tmpFile = "";
    boolean knownStdError = false;
    try {
      ssh = new Ssh(host, user, pass, "cat " + filePath);
      tmpFile = ssh.exec();
      StringBuilder buffer = ssh.getStdError();
      // Matching this phrase replaces the returned text with the WARN line and stops the generic
      // stderr logging below.
      if (buffer.toString().indexOf("No such file or directory") >= 0) {
	String code = "EXM-0019";
	tmpFile = "WARN: StdError " + code + ", could not read file: " + filePath;
	knownStdError = true;
      }
      // Stderr that is not the known phrase is logged but does not change the returned file text.
      if (knownStdError == false && buffer != null && buffer.toString().length() > 0) {
	logger.log(Level.INFO,
		   "Unknown std.error ssh cat file: " + filePath + " Error: "
		   + buffer.toString());
      }
    } catch (Throwable t) {
      tmpFile = ssh.getKnownException();
    }
    return tmpFile;

  }

  /**
   * Purpose: read command arguememnts coming off the stream from sysin. should have format of key=value (-key=value option)
   * 
   * @return HashMap<String, String> argMap
   */
  public HashMap<String, String> readStreamArguments() {
    // A LinkedHashMap returned as HashMap, so callers that iterate see names in the order they
    // were streamed.
    HashMap<String, String> argMap = new LinkedHashMap();

    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      String line = "";
      int lineCount = 0;
      do {
        lineCount++;
        String nameArg = "";
        String valueArg = "";
        try {
          line = br.readLine();
        } catch (IOException ex) {
          logger.log(Level.SEVERE, "readStreamArguments() failed.", ex);
        }
        // The '=' must be at index 2 or later, so the name needs at least two characters. "x=1" is
        // not stored, only logged, and reading goes on because the line is not empty.
        if (StringUtils.notEmpty(line) && line.indexOf("=") > 1) {
          logger.info("readStreamArguments() Processing: " + line.substring(0, line.indexOf("=")));
          // The limit of 2 keeps any further '=' inside the value and keeps a trailing empty
          // value, so "ab=" stores ab -> "".
          String[] lineSplit = line.split("=", 2);
          nameArg = lineSplit[0];
          if (lineSplit.length > 1) {
            valueArg = lineSplit[1];
            argMap.put(nameArg, valueArg);
            logger.info("Adding streamed input: " + nameArg);
          } else {
            logger.severe("Missing value for " + nameArg);
          }
        } else {
          // Reached only for a non-empty line without a usable '='. An empty line or end of input
          // ends the loop instead.
          if (StringUtils.notEmpty(line)) {
            logger.severe("EMPTY LINE, SHOULD EXIT: " + lineCount);
          }
        }
      } while (StringUtils.notEmpty(line));
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "readStreamArguments() failed.", ex);
    }
    logger.info("readStreamArguments() = " + argMap.keySet());
    return argMap;
  }



  /**
   * Purpose: read a password from the command prompt, will not show characters in clear text in old consoles
   * 
   * @param String prompt
   * @return String password
   */
  public static String getPassword(String prompt) {
    String password = "";
    Console c = System.console();
    // System.console is null when the JVM has no interactive terminal, so no prompt is shown in
    // that case.
    char[] pwd = c == null ? null : c.readPassword("  " +  prompt  + "==> " );
    if (pwd != null && pwd.length > 0 ){
      password = new String(pwd);
    }
    return password;
  }

  /**
   * Purpose: read one input from the command prompt
   * 
   * @param String msg
   * @return String responseInput
   */
  public String getInput(String msg) {
    String responseInput = "";
    InputStreamReader in = null;
    BufferedReader b = null;
    try {
      in = new InputStreamReader(System.in);
      b = new BufferedReader(in);

      System.out.print("  " + msg  + "==> " );
      // A new reader over System.in is built on each call.
      responseInput = b.readLine();
    } catch (IOException e) {
      logger.info("getInput IO Only Exception Issue:" + e);
    } 

    return responseInput;

  }


  /**
   * Purpose: read an input from the command prompt, with defaults
   * 
   * @param String msg
   * @param String theDefault
   * @return String responseInput
   */
  public static String getInput(String msg, String theDefault) {
    InputStreamReader in = null;
    BufferedReader b = null;
    String responseInput = "";
    try {
      // The default is shown only when it is non-null and non-empty; otherwise the plain prompt is
      // printed.
      if (theDefault != null && ! "".equals(theDefault)) {
        System.out.print("  " + msg + " [" + theDefault + "] ==> ");
      } else {
        System.out.print("  " + msg + "==> ");
      }
      in = new InputStreamReader(System.in);
      b = new BufferedReader(in);
      responseInput = b.readLine();
      // An empty line is turned into "\n" so that the check below sees it and swaps in the
      // default. With a default of "1", pressing Enter returns "1".
      if (responseInput.length() == 0) {
        responseInput = "\n";
      }
      if ((responseInput.equals("")) || (responseInput.equals("\n"))) {
        responseInput = theDefault;
      }
    } catch (IOException e) {
      logger.info("getInput2 Args IO Only Exception Issue:" + e);
    } catch (Throwable t) {
      logger.info("getInput2 Args IO Only Exception Issue:" + t);
    }

    return responseInput;
  }

  /**
   * Purpose: read the commands xml file and return the commands matching the given title or menu id (or all)
   * 
   * @param String xmlFile
   * @param String command_match
   * @return ArrayList<Hashtable<String, String>> commandsList
   */
  public ArrayList<Hashtable<String, String>> matchDaCommands(String xmlFile, String command_match) {
    logger.info("### matchDaCommands: file " + xmlFile + " match: " + command_match);
    boolean OkXml = false;
    ArrayList<Hashtable<String, String>> commandsList = new ArrayList();

    DaCliMenuObj menuObj = new DaCliMenuObj();
    String command_args = "";

    // Checked first, so an empty path never reaches setupCommandXml.
    if (StringUtils.isEmpty(xmlFile)) {
      System.out.println("Error: Input requires an xml file -examan_precheck_xml="); 
      return commandsList;
    }

    File fXml = new File(xmlFile);
    if (fXml.canRead()) {
      // setupCommandXml's result is not checked, so an XML that fails to parse still leads to the
      // loop over whatever getCommands returns.
      OkXml = menuObj.setupCommandXml(xmlFile);
      // Assign local menuObj
      setMenuObj(menuObj);
      Hashtable<String, String> h = new Hashtable<String, String>();
      int j = 0;
      for (int i = 0; i < menuObj.getCommands().size(); i++) {
        h = menuObj.getCommands().get(i);

        String title = h.get("command_title");
        String id = h.get("command_menu");
        command_args = h.get("command_args");
        // "all" is a keyword here; no title or id matching is done for it.
        if (command_match.equals("all")) {
	  commandsList.add(h);
	  j++;
	  logger.info(j + "] " + h.get("command_title") + " ( " + h.get("command_menu") + ")");
	} else {
	  // The title test is a plain substring match, while the id test is a full regex match. With
	  // "2.*", ids "2" and "21" match, but a title matches only if it literally contains "2.*".
	  if (title.indexOf(command_match) > -1 || id.matches(command_match) ) {
	    commandsList.add(h);
	    j++;
	    logger.info(j + "] " + h.get("command_title") + " ( " + h.get("command_menu") + ")");
	  }
        }
      } // end commands
      
    } else {
      logger.severe("Error: Could not read file: " + xmlFile);      
    }

    return commandsList;

  }


  /**
   * Purpose: get the inputs required from the prompter for a given set of commands
   * 
   * @param     DaCliMenuObj menuObj
   * @param ArrayList <Hashtable<String, String>> commandsList
   * @param String inputType (batch, interactive, etc)
   * @param HashMap<String, String> inputsMap
   * @return
   */
  public HashMap<String, String> getDaCommandInputs(DaCliMenuObj menuObj, ArrayList<Hashtable<String, String>> commandsList, String inputType, HashMap<String, String> inputsMap) {
    HashMap<String, String> mapInputs = new LinkedHashMap<String, String>();
    logger.info("\n### getDaCommandInputs INPUT TYPE: " + inputType + " if batch(from session), else prompt.\n ... Processing: " + commandsList.size() + " commands");
    // A null menu or list returns null, so callers that go on to use the result must handle null.
    if (menuObj == null || commandsList == null) {
      System.out.println("ERROR: DaCliMenuObj menuObj or ArrayList<Hashtable> commandsList are null");
      return null;
    }
    //Loop and "prompt" for the same inputs across different commands
    for (int arrCount = 0; arrCount < commandsList.size(); arrCount++) {
      // Each command map is turned into a Command object, which offers the getters used below.
      DaCliMenuObj.Command command = menuObj.createCommandObj(commandsList.get(arrCount));
      logger.info("    " + command.getMenu() + "]  TYPE: " + command.getType() + ", TITLE: " + command.getTitle() + " MATCH: " + command.getOutput_match() + ", TRUE: " + command.getOutput_true());
      if ("interactive".equals(inputType)) {
	System.out.println("\n" + command.getMenu() + "] " + command.getShortDescr());
      }

      Map<String, DaCliMenuObj.Prompt> prompts = command.getPromptObj();
      String input = "";
      logger.info("    ## GETTING PROMPTS FOR COMMAND: " + command.getMenu());
      // Prompts are stored under the keys "1", "2" and so on, so they are fetched by number,
      // counting from 1 up to the map size.
      for (int i = 1; i <= prompts.size(); i++) {
	DaCliMenuObj.Prompt p = prompts.get("" + i);
	logger.info( "       PROMPTS: " + p.getInput_variable() 
		         + "\n         prompt: " + p.getPrompt_text() 
	        + "\n         default: " + p.getInput_default() 
	        + "\n         validation_match: " + p.getValidation_match() + ", required: " + p.isRequired());
	if ("interactive".equals(inputType)) {
	  // The variable name, not the prompt text, chooses hidden entry. Any name containing "passwd"
	  // or "password", in any case, uses getPassword.
	  if (p.getInput_variable().toLowerCase().contains("passwd") || p.getInput_variable().toLowerCase().contains("password")) {
	    input = getPassword(p.getPrompt_text());
	  } else {
	    input = getInput(p.getPrompt_text(), p.getInput_default());
	  }
	  mapInputs.put(p.getInput_variable(), input);	  	 
	} else if ("batch".equals(inputType) || "batch_streamed".equals(inputType)) {
	  // Unlike the interactive branch, a missing name is left out rather than stored empty. This
	  // lets later merges, such as the argMap putAll in process, supply it.
	  String inputName = p.getInput_variable();
	  String inputsValue = inputsMap.get(inputName);
	  if (inputsValue != null) {
	    logger.info("         MATCHED: batch or streamed: " + inputName);
	    mapInputs.put(inputName, inputsMap.get(inputName));
	  }
	} else {
	  System.out.println("WARNING: getDaCommandInputs Input type not yet supported... ");
	}

      } //for prompts
    } //for commands
    return mapInputs;
  }

  
  /**
   * Purpose: process input points (configuration xml file, menu xml, etc) for a give set of commands and run them
   * 
   * @param  HashMap<String, String> argMap
   * @param  String title
   * @param  boolean showOutputForEachRun
   * @return 
   */
  public String process(HashMap<String, String> argMap, String title, boolean showOutputForEachRun) {
    String diagOutput = "";
    String inputType = "";
    String inputFile = "";
    String activeRunType = "diag_file";
    String commandsMatch = "all";
    String commandFile = "";
    String pluginCommandFile = "";
    String pluginMesgDir = "";
    String verbose = "n";
    String lang = "";

    // Settings are read only when argMap has more than two entries. Otherwise the defaults stand:
    // commandFile stays "", matchDaCommands prints its error and returns an empty list, and the
    // method returns "ERROR: Could not read input xml file: ".
    if (argMap.size() > 2) {
      inputType = argMap.get("run_type");
      commandsMatch = argMap.getOrDefault("match_command", commandsMatch);
      inputFile = argMap.get("input_file");
      activeRunType = argMap.get("active_run_type");
      commandFile = argMap.get("examan_precheck_xml");
      pluginCommandFile = argMap.get("plugin_precheck_xml");
      pluginMesgDir = argMap.get("plugin_mesg_dir");
      verbose = argMap.get("verbose");
      lang = argMap.get("lang");    
    }

    ArrayList<Hashtable<String, String>> arrHash = null;
    
    String xmlCommands = "";
    // active_run_type "plugin_precheck_xml" selects the plugin's commands file. Any other value,
    // including null, uses examan_precheck_xml.
    if ("plugin_precheck_xml".equals(activeRunType)) {
      arrHash = matchDaCommands(pluginCommandFile, commandsMatch);
      xmlCommands = pluginCommandFile;
    } else {
      arrHash = matchDaCommands(commandFile, commandsMatch);
      arrHash.remove("plugin_precheck_xml");
      arrHash.remove("plugin_mesg_bundle_name");
      xmlCommands = commandFile;
    }

    boolean readXml = false;
    File fxml = new File(xmlCommands);
    // This readability check is on the same path given to matchDaCommands. If the file is
    // unreadable there, this check fails too, and the error message names the path.
    if (fxml.canRead()) {
      readXml = true;

      HashMap<String, String> inputsMap = new LinkedHashMap<String, String>();
      boolean inputFileReadable = false;
      if (StringUtils.notEmpty(inputFile)) {
        File f = new File(inputFile);
        if (f.canRead()) {
          inputFileReadable = true;
        }
      }

      // Batch with a readable input file reads name=value lines. Lines starting with '#' and lines
      // with no '=' at index 2 or later are skipped. Names and values are trimmed, so "  cn_host =
      // h1 " stores cn_host -> "h1".
      if (inputFileReadable && "batch".equals(inputType)) {
        List<String> input_lines = OsUtils.readFileLines(inputFile);
        String line = "";
        String[] inArgs = null;
        String name = "";
        String value = "";
        int counter = 0;
        for (int i = 0; i < input_lines.size(); i++) {
          line = input_lines.get(i);
          name = "";
          value = "";
          if (line.indexOf("=") > 1 && !line.startsWith("#")) {
            inArgs = line.split("=", 2);
            if (inArgs != null && inArgs.length > 1) {
              counter++;
              name = inArgs[0];
              value = inArgs[1];
              inputsMap.put(name.trim(), value.trim());
            }
          }
        }
      } else if ("batch".equals(inputType)) {
        // With batch and no readable input file, the command-line arguments themselves become the
        // inputs.
        System.out.println("Skip the batch defaults currently needs input_file.txt ");
        System.out.println("### ARGS: \n" + argMap);
        //If no input file, read all passed in arguments and use in the batch command
        inputsMap.putAll(argMap);

      } else if ("batch_streamed".equals(inputType)) {
        //read what was streamed in on stdin
        try {
          // The streamed lines go in first, so the argMap putAll below replaces any streamed name
          // that is also on the command line.
          inputsMap = readStreamArguments();
        } catch (Exception e) {
          System.out.println("ERROR: Failed to parse streamed inputs for file");
        }
        //add all passed in arguments as well
        inputsMap.putAll(argMap);

      } else if ("interactive".equals(inputType)) {
        inputsMap.putAll(argMap);
      }

      // The interactive menu loop runs the chosen command after prompting for its inputs, then
      // shows the menu again. It ends on 'e' or 'q' or after eleven passes, returning all output
      // collected so far.
      if ("interactive_menu".equals(inputType)) { //now i have the command(s) from xml, setup a menu and run a while loop.
        logger.info("\n### getDaCommandInputs INPUT TYPE: " + inputType + " if batch(from session), else prompt.\n ... Processing: " + arrHash.size() + " commands");

        // Reads the menuObj field set by matchDaCommands above. That field stays null only if
        // matchDaCommands never loaded an XML on this instance.
        if (menuObj == null || arrHash == null) {
          System.out.println("ERROR: DaCliMenuObj menuObj or ArrayList<Hashtable> commandsList are null");
          return null;
        }

        // Starts from argMap and keeps prompt answers across passes, so a value entered for one
        // command is in the map for the next. It is still asked for again each time a command
        // runs.
        HashMap<String, String> mapInputs = new LinkedHashMap<String, String>();
        mapInputs.putAll(argMap);
        // The menu text is built once, before the loop, from every matched command's menu id,
        // title and short description.
        StringBuilder menuChoices = new StringBuilder();
        for (int arrCount = 0; arrCount < arrHash.size(); arrCount++) {
          DaCliMenuObj.Command command = menuObj.createCommandObj(arrHash.get(arrCount));
          menuChoices.append("    " + command.getMenu() + "] " + command.getTitle() + "\n");
          menuChoices.append("       Description: " + command.getShortDescr() + "\n");
        }
        boolean exitMenu = false;
        int c = 0;
        String input = "";
        String command_menu = "";
        String command_type = "";
        String command_args = "";
	// The escape sequences below are the ANSI codes to clear the screen and move the cursor to the
	// top left, so each pass redraws the menu.
	do {
	  if (exitMenu) {
	    return diagOutput;
	  } else {
	    c++;
	    // clear the terminal and move the cursor home
	    System.out.print("\u001b[2J");
	    System.out.print("\u001b[H");
	    System.out.println(title);	    
	    System.out.println(menuChoices); //print menu
	    // Pressing Enter gives the default "1", which runs the command whose menu id is "1" if one
	    // exists.
	    input = getInput("Please enter your choice, (H)elp (E)xit: ", "1");
	    if ("e".equals(input.toLowerCase()) || "q".equals(input.toLowerCase())) {	      
	      return diagOutput;
	    }
	    // After help, the answer to the continue prompt becomes the choice. Enter gives "", which
	    // runs nothing, while typing a menu id runs that command.
	    if ("h".equals(input.toLowerCase())) {
	      System.out.println("HELP:\n\n Basic help should be provided on the inputs. \nCommand 1 xyz. ");
	      input = getInput("\n    ... Hit return to continue, (E)xit ", "");
	    }

	    for (int arrCount = 0; arrCount < arrHash.size(); arrCount++) {
	      DaCliMenuObj.Command command = menuObj.createCommandObj(arrHash.get(arrCount));
	     
	      command_menu = command.getMenu();
	      command_type = command.getType();
	      command_args = command.getArgs();

	      // Menu ids are compared as exact strings, so "01" does not select the command with id
	      // "1".
	      if (input.equals(command_menu)){ //RUN THIS COMMAND

		Map<String, DaCliMenuObj.Prompt> prompts = command.getPromptObj();
		String prompt_input = "";
		logger.info("    ## GETTING PROMPTS FOR COMMAND: " + command.getMenu());
		for (int i = 1; i <= prompts.size(); i++) {
		  DaCliMenuObj.Prompt p = prompts.get("" + i);
		  logger.info("       PROMPTS: " + p.getInput_variable() + "\n         prompt: " + p.getPrompt_text() + "\n         default: " + p.getInput_default() + "\n         validation_match: " + p.getValidation_match() + ", required: " + p.isRequired());
		  if (p.getInput_variable().toLowerCase().contains("passwd") || p.getInput_variable().toLowerCase().contains("password")) {
		    prompt_input = getPassword(p.getPrompt_text());
		  } else {
		    prompt_input = getInput(p.getPrompt_text(), p.getInput_default());
		  }
		  mapInputs.put(p.getInput_variable(), prompt_input);
		}

		//TOKENIZE INPUTS
		command_args = tokenizeCommandArgInputs(command_args, mapInputs);

		// Replaced after the input tokens, so a %%COMMAND_MENU%% token left in place by
		// tokenizeCommandArgInputs becomes this command's menu id.
		command_args = command_args.replaceAll("%%COMMAND_MENU%%", command_menu);
		
		String cmdOut = "";
		// Always true here, so every non-Java command in the menu goes through the remote branch
		// of runCommandType and needs cn_host, cn_user and cn_user_passwd.
		boolean runRemote = true;

		// The output is both added to the session result and printed before the pause prompt.
		cmdOut = runCommandType(command_type, command_args, runRemote, mapInputs);

		diagOutput += cmdOut;
		System.out.println("\nRun Output: \n" + cmdOut);
		prompt_input = getInput("\n    ... Hit return to continue, (E)xit ", "");
		
	      }
	    }
	    // c counts passes through the menu, so the loop gives up after the eleventh pass whatever
	    // the user chooses.
	    if (c > 10) {
	      return diagOutput;
	    }
	  }
	  
	} while (true);

      } else { //END of INTERACTIVE MENU loop, start regular batch or regular prompt.

	HashMap<String, String> mapInputs = new LinkedHashMap<String, String>();
	// Fewer than two inputs stops the run with an error. In interactive mode the count is of
	// argMap entries, taken before any prompting.
	if (inputsMap != null && inputsMap.size() >= 2) {
	  mapInputs = getDaCommandInputs(getMenuObj(), arrHash, inputType, inputsMap);
	  // argMap is applied last, so a command-line value replaces one from the input file, stdin or
	  // a prompt. For example, cn_host=a in the input file and cn_host=b on the command line gives
	  // b.
	  mapInputs.putAll(argMap);
	  diagOutput = runDaCommands(getMenuObj(), arrHash, mapInputs, showOutputForEachRun);
	} else {
	  // Returned as the whole result; no command runs in this case.
	  diagOutput = "ERROR: not enought inputs not setup, see required inputs!";
	}
      }
    } else {
      diagOutput = "ERROR: Could not read input xml file: " + xmlCommands;
    }

    return diagOutput;
  }


  /**
   * Purpose: get a list of messages from MESSAGE_RESOURCE_NAME bundle file
   *
   * @param String  fileName
   * @return HashMap<String, String> mesgMap
   */
  public HashMap<String, String> getTranslatedMessages(String fileName) {
    String fileText = "";
    HashMap<String, String> mesgMap = new LinkedHashMap<String, String>();

    // A cache hit returns the same map object each time, so a caller that changes it changes the
    // cached copy too.
    if (loadedMesgMap.get(fileName) != null) {
      return (HashMap<String, String>) loadedMesgMap.get(fileName);
    }

    File f = new File(fileName);
    // A local file is tried first, so a file in the working directory takes the place of the copy
    // in the jar.
    if (f.canRead()) {
      try {
        fileText = FileUtil.readFileAsString(fileName);
	fileName = f.getName();  //cache under the file name, not the full local path
      } catch (UnsupportedEncodingException e) {
        logger.severe("ERROR: Cant read local file: " + fileName + " - UnsupportedEncodingException reading file: " + fileName);
      } catch (IOException e) {
        logger.severe("ERROR: Cant read local file: " + fileName + " - UnsupportedEncodingException reading file: " + fileName);
      }
    } else {
      //read it from the jar
      try {
	// Reached when no readable local file exists. The given name is passed to FileUtil's jar
	// reader as it stands.
	fileText = FileUtil.readFileFromJar(fileName);
      } catch (UnsupportedEncodingException e) {
	logger.severe("ERROR: Cant find local file or jar file " + fileName + " - UnsupportedEncodingException reading file: " + fileName);
      } catch (IOException e) {
	logger.severe("ERROR: Cant find local file or jar file " + fileName + " - IOException reading file: " + fileName);
      }
    }

    if (StringUtils.notEmpty(fileText)) {
      // Each line is split at its first '=' only, so "EXM-1=Disk: a=b" maps EXM-1 to "Disk: a=b".
      // Keys are not trimmed here; tokenizeCommandArgInputs trims them when it uses them.
      String[] lines = StringUtils.getLinesFromString(fileText);
      int start = -1;
      for (String line : lines) {
	start = line.indexOf("=");
	if (start > -1 && !line.startsWith("#")) {
	  mesgMap.put(line.substring(0, start), line.substring(start + 1));
	}
      }
      // Stored under the base file name for a local file, and under the name as given for a jar
      // read.
      loadedMesgMap.put(fileName, mesgMap);
    } else {

      // Only printed; the caller gets an empty map and its message tokens stay unreplaced.
      System.out.println("ERROR: Could not read file in jar resources/" + fileName + " or in file system: " + fileName);
    }

    return mesgMap;
  }


  /**
   * Purpose: tokenize the inputs of the command args input by %%arg%%
   * 
   * @param command_args
   * @param mapInputs
   * @return
   */
  public String tokenizeCommandArgInputs(String command_args, HashMap<String, String> mapInputs) {
    
    int sCount = 0;
    // This changes the caller's map: every environment variable is added, and one with the same
    // name as an input replaces that input.
    mapInputs.putAll(osEnv);
    sCount = mapInputs.size();

    for (Map.Entry<String, String> entry : mapInputs.entrySet()) {
      // Matcher.quoteReplacement keeps '$' and '\' in values literal. Without it a value such as
      // "a$1" would be read as a group reference.
      command_args = command_args.replaceAll("%%" + entry.getKey() + "%%", Matcher.quoteReplacement(entry.getValue()));
    }// next entry    

    //Now look into the MESSAGE file for translated values to tokenize
    
    String messageBundleFile = "";
    // These settings are read from the merged map, so an environment variable of the same name
    // takes their place.
    String active_run_type = mapInputs.get("active_run_type");
    String lang = mapInputs.get("lang");
    String plugin_mesg_dir = mapInputs.get("plugin_mesg_dir");
    String bundle_name = mapInputs.get("plugin_mesg_bundle_name");
    if (StringUtils.isEmpty(lang)){
      lang = "en_US";
    }

    // Plugin runs build the file name from plugin_mesg_dir, the bundle name (MESSAGE_RESOURCE_NAME
    // if none is given) and the language. For example, dir /opt/p, bundle B and lang fr_FR give
    // /opt/p plus FS plus "B_fr_FR.properties".
    if ("plugin_precheck_xml".equals(active_run_type)){
      if (StringUtils.isEmpty(plugin_mesg_dir)){
        plugin_mesg_dir = "";
      }
      File f = new File(plugin_mesg_dir);
      if (StringUtils.notEmpty(plugin_mesg_dir) && f.canRead()){
        // The directory is used only when it is set and readable; otherwise the bare file name is
        // resolved against the working directory or the jar.
        messageBundleFile = f.getAbsolutePath() + Constants.FS;
      }
      
      if (StringUtils.isEmpty(bundle_name)){
        bundle_name = Constants.MESSAGE_RESOURCE_NAME;
      }
      // en_US, which is also the value used when lang is unset, means the base file with no
      // language suffix.
      if (lang.equals("en_US")) {
        messageBundleFile += bundle_name + ".properties";
      } else {
        messageBundleFile += bundle_name + "_" + lang + ".properties";
      }    

    } else {
      // Non-plugin runs use only MESSAGE_RESOURCE_NAME and never a directory.
      if (lang.equals("en_US")) {
        messageBundleFile =  Constants.MESSAGE_RESOURCE_NAME + ".properties";
      } else {
        messageBundleFile =  Constants.MESSAGE_RESOURCE_NAME + "_" + lang + ".properties";
      }    
    }

    HashMap<String, String> mesgMap = new LinkedHashMap<String, String>();

    // Goes through the per-instance cache, so the file is parsed only once for the many commands
    // of a run.
    mesgMap = getTranslatedMessages(messageBundleFile);

    logger.info("About to token script with MESSAGE file size: " + mesgMap.size());

    for (Map.Entry<String, String> entry : mesgMap.entrySet()) {
      // Message values are applied after the input values, so a %%key%% that names both an input
      // and a message key takes the input value.
      command_args = command_args.replaceAll("%%" + entry.getKey().trim() + "%%", Matcher.quoteReplacement(entry.getValue()));
    }// next entry

    return command_args;
  }


  /**
   * Purpose: runs a given command type (java, cmd.exe, script)
   *
   * @param  String command_type
   * @param  String command_args
   * @param  boolean runRemote
   * @param  HashMap<String, String> mapInputs
   * @return String
   */
  public String runCommandType(String command_type, String command_args, boolean runRemote, HashMap<String, String> mapInputs) {

    String cmdOut = "";
    String active_run_type = mapInputs.get("active_run_type");
    String plugin_mesg_dir = mapInputs.get("plugin_mesg_dir");
    String plugin_mesg_bundle_name = mapInputs.get("plugin_mesg_bundle_name");
    String lang = mapInputs.get("lang");
    String verbose = mapInputs.get("verbose");
    logger.info("runCommandType() command_args: " + command_args);
    // The match is exact and case-sensitive, so "java" or "JAVA" falls through to the shell
    // branch.
    if ("Java".equals(command_type)) {
      // Plain space splitting lets makeArgsHashmap join quoted pieces back together while it looks
      // for the class= entry.
      String[] argsTmp = command_args.split(" ");
      HashMap<String, String> argMap = DiagUtils.makeArgsHashmap(argsTmp);

      String className = argMap.get("class");

      String args = "";
      String[] mainArgs = new String[0];
      logger.info(command_type + " " + command_args);
      // Main arguments are built only when command_args begins with "class"; otherwise main runs
      // with an empty array.
      if (command_args.startsWith("class")) {
	// Removes "class=" and the class name to leave the main arguments. For example, "class=a.B
	// -host=h1 -x" leaves "-host=h1 -x". The class name is used as a regex here, so each '.' in it
	// matches any character.
	args = command_args.trim().replaceAll("class=", "")
	  .replaceAll(className + " ", "").replaceAll(className, "");
	logger.info("RUN JAVA: class: " + className + " with args: " + args + "\n\n");
        if (StringUtils.notEmpty(args)) {
	  args = args.trim();
	  
	  //add the lang to args
	  if (StringUtils.notEmpty(lang)) {
	    // The lang, verbose and plugin options below are added only when other arguments remain,
	    // because they sit inside the non-empty check above.
	    args += " -lang="+lang;
	  }
	  //add verbose if y
	  if (StringUtils.notEmpty(verbose) && verbose.toLowerCase().equals("y")) {
	    args += " -verbose=y";
	  }
	  // The plugin message settings are passed on only for plugin runs, so the class can load the
	  // same bundle.
	  if ("plugin_precheck_xml".equals(active_run_type)) {	    
	    if (StringUtils.notEmpty(plugin_mesg_dir) ) {	      
	      args  += " -plugin_mesg_dir=" + plugin_mesg_dir;
	    }
	    if ( StringUtils.notEmpty(plugin_mesg_bundle_name)) {
	      args  += " -plugin_mesg_bundle_name=" + plugin_mesg_bundle_name;
	    }
	  }
	  // Quoted spans become single arguments. With lang fr_FR, "-host=h1 -x" ends up as main
	  // arguments [-host=h1, -x, -lang=fr_FR].
	  List<String> argList = makeArgsList(args);	 
	  mainArgs = argList.toArray(new String[argList.size()]);
        }
      }
      // A className of null, from a command without class=, makes Class.forName throw; runClass
      // logs it and returns "".
      cmdOut = runClass(className, mainArgs);

    } else {
      // Both callers in this class pass true, so the local runCommand branch is reached only by
      // other callers.
      if (runRemote) {
        logger.info("RUN REMOTE: ");
        String cn_host, cn_user, cn_user_passwd;
	cn_host = mapInputs.get("cn_host");
        cn_user = mapInputs.get("cn_user");
        cn_user_passwd = mapInputs.get("cn_user_passwd");

        // All three inputs must be non-empty; the command text is passed to the Ssh helper
        // together with them.
        if (StringUtils.notEmpty(cn_host) && StringUtils.notEmpty(cn_user) && StringUtils.notEmpty(cn_user_passwd)) {
	  ssh = new Ssh(cn_host, cn_user, cn_user_passwd, command_args);
	  cmdOut = ssh.runRemoteCommand();
        } else {
	  // The password is printed as eight asterisks when it is set, so only its presence shows in
	  // the error.
	  String msg = "cn_host=" + cn_host + " cn_user=" + cn_user + " cn_user_passwd="
	    + (StringUtils.notEmpty(cn_user_passwd) ? "********" : cn_user_passwd);
	  cmdOut = ("ERROR: Missing cn_host, cn_user or cn_user_passwd: \nVALIDATE INPUTS: " + msg);
        }
      } else {
        logger.info("RUN LOCAL: ");
	cmdOut = runCommand(command_args);
      }
    }

    return cmdOut;
  }


  /**
   * Purpose: run an Arrays of Da commands
   * 
   * @param DaCliMenuObj menuObj
   * @param ArrayList <Hashtable<String, String>> commandsList
   * @param HashMap<String, String> mapInputs
   * @param boolean showOutput
   * @return
   */
  public String runDaCommands(DaCliMenuObj menuObj, ArrayList<Hashtable<String, String>> commandsList, HashMap<String, String> mapInputs, boolean showOutput) {
    // Now run each of the commands in the list
    boolean runRemote = true;
    String cmdOut = "";
    StringBuilder outBuf = new StringBuilder();
    String command_args = "";
    String command_type = "";
    String command_menu = "";
    logger.info("\n### runDaCommands Run each of the commands:");
    // The same mapInputs is used for every command. tokenizeCommandArgInputs adds the environment
    // to it on the first pass, and those entries stay for the rest of the commands.
    for (int arrCount = 0; arrCount < commandsList.size(); arrCount++) {
      
      DaCliMenuObj.Command command = menuObj.createCommandObj(commandsList.get(arrCount));
      logger.info(" ... Running : " + command.getMenu() + "] " + command.getShortDescr().trim());
      command_args = command.getArgs();
      command_type = command.getType();
      command_menu = command.getMenu();

      int sCount = 0;
      sCount = mapInputs.size();

      command_args = tokenizeCommandArgInputs(command_args, mapInputs);
      // Applied after token replacement, so each command's args can refer to its own menu id.
      command_args = command_args.replaceAll("%%COMMAND_MENU%%", command_menu);

      logger.info("### RUN TYPE: " + command_type + "\n### FINAL command_args: " + command_args);
      cmdOut = "";
      // runRemote is true here, so every non-Java command goes through the Ssh branch of
      // runCommandType.
      cmdOut = runCommandType(command_type, command_args, runRemote, mapInputs);

      // output_match has the form "type|expression|value" and needs all three parts, or the
      // indexing below throws. For a regex rule the third part is still required but is not used.
      if (StringUtils.notEmpty(command.getOutput_match())) {
        
        // The character class makes '|' literal; split would otherwise read a bare "|" as an empty
        // alternation.
        String[] s = command.getOutput_match().split("[|]");
        String match_type = s[0];
        String match_expression = s[1];
        String match_value = s[2];
        // For "basic|contains|OK", output "Status OK" gets output_true appended. Any other
        // expression word, or no match, gets output_false.
        if ("basic".equals(match_type)) {
	  if ("contains".equals(match_expression) && cmdOut.indexOf(match_value) >= 0) {
	    cmdOut += command.getOutput_true();
	  } else if ("startsWith".equals(match_expression) && cmdOut.startsWith(match_value)) {
	    cmdOut += command.getOutput_true();
	  } else {
	    cmdOut += command.getOutput_false();
	  }
        }
        // This is a regex rule in the same output_match field, handled by its own if rather than
        // as a second basic expression word.
        if ("regex".equals(match_type)) {
	  // String.matches must match the whole output, which often spans several lines. A pattern
	  // such as "(?s).*PASS.*" is needed to find PASS anywhere in it.
	  if (cmdOut.matches(match_expression)) {
	    cmdOut += command.getOutput_true();
	  } else {
	    cmdOut += command.getOutput_false();
	  }
        }
      }
      // The appended true or false text is part of both the returned and the printed output.
      outBuf.append(cmdOut);
      if (showOutput) {
	System.out.print(cmdOut);
      }
    }
    return outBuf.toString();
  }


  
  /**
   * Purpose: read an examan xml and get rack location specific info
   * 
   * @param File exFile
   * @param String outputFormat
   * @return String rep
   */
  public String getRackLocationsFromExamanFile(File exFile, String outputFormat) {

    StringBuilder rep = new StringBuilder();

    ExamanSystem eSysStored = null;
    try {
      // The context is built for ExamanSystem alone, so the file's root element must map to that
      // class.
      JAXBContext jaxbContext = JAXBContext.newInstance(ExamanSystem.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      eSysStored = (ExamanSystem) jaxbUnmarshaller.unmarshal(exFile);
    } catch (JAXBException ex) {
      ex.printStackTrace();
    } 
    // Only the first rack in the file is listed; any others are not read.
    RackType rack = eSysStored.getRacks().get(0);
    String adminName = "";
    String rackBeginPosition = "";
    String rackHeight = "";

    // Properties are read in order, and a line is written once all three values are non-empty,
    // however they are ordered within a node.
    for (int i = 0; i < rack.getComponents().getCellNodes().size(); i++) {
      for (int j = 0; j < rack.getComponents().getCellNodes().get(i).getProperties().getProperty().size(); j++) {
	String name = rack.getComponents().getCellNodes().get(i).getProperties().getProperty().get(j).getNAME();
	String value = rack.getComponents().getCellNodes().get(i).getProperties().getProperty().get(j).getVALUE();
	// A repeated property name replaces the earlier value before the line is written.
	if ("ADMIN_NAME".equals(name)) {
	  adminName = value;
	}
	if ("RACK_BEGIN_POSITION".equals(name)) {
	  rackBeginPosition = value;
	}
	if ("RACK_HEIGHT".equals(name)) {
	  rackHeight = value;
	}
        
	// The three values are cleared only after a line is written. A value from a node that lacked
	// the other two therefore carries into the next node of the same group.
	if (StringUtils.notEmpty(adminName) && StringUtils.notEmpty(rackBeginPosition) && StringUtils.notEmpty(rackHeight)) {
	  if ("csv".equals(outputFormat)) {
	    rep.append("" + adminName + "," + rackBeginPosition + ":" + rackHeight + "\n");
	  } else if ("|".equals(outputFormat)) {
	    rep.append("" + adminName + "|" + rackBeginPosition + "|" + rackHeight + "\n");
	  } else {
	    rep.append("" + adminName + "\t" + rackBeginPosition + "\t" + rackHeight + "\n");
	  }
	  // Cleared so the next component must supply all three values again.
	  adminName = "";
	  rackBeginPosition = "";
	  rackHeight = "";
	}
      }
    }

    // Cleared between groups, so nothing left from cell nodes reaches compute nodes; the same
    // happens before IB switches.
    adminName = "";
    rackBeginPosition = "";
    rackHeight = "";
    for (int i = 0; i < rack.getComponents().getComputeNodes().size(); i++) {
      for (int j = 0; j < rack.getComponents().getComputeNodes().get(i).getProperties().getProperty().size(); j++) {
	String name = rack.getComponents().getComputeNodes().get(i).getProperties().getProperty().get(j).getNAME();
	String value = rack.getComponents().getComputeNodes().get(i).getProperties().getProperty().get(j).getVALUE();
	if ("ADMIN_NAME".equals(name)) {
	  adminName = value;
	}
	if ("RACK_BEGIN_POSITION".equals(name)) {
	  rackBeginPosition = value;
	}
	if ("RACK_HEIGHT".equals(name)) {
	  rackHeight = value;
	}
        
	if (StringUtils.notEmpty(adminName) && StringUtils.notEmpty(rackBeginPosition) && StringUtils.notEmpty(rackHeight)) {
	  if ("csv".equals(outputFormat)) {
	    rep.append("" + adminName + "," + rackBeginPosition + ":" + rackHeight + "\n");
	  } else if ("|".equals(outputFormat)) {
	    rep.append("" + adminName + "|" + rackBeginPosition + "|" + rackHeight + "\n");
	  } else {
	    rep.append("" + adminName + "\t" + rackBeginPosition + "\t" + rackHeight + "\n");
	  }
	  adminName = "";
	  rackBeginPosition = "";
	  rackHeight = "";
	}
      }
    }

    adminName = "";
    rackBeginPosition = "";
    rackHeight = "";
    for (int i = 0; i < rack.getComponents().getIbSwitches().size(); i++) {
      for (int j = 0; j < rack.getComponents().getIbSwitches().get(i).getProperties().getProperty().size(); j++) {
	String name = rack.getComponents().getIbSwitches().get(i).getProperties().getProperty().get(j).getNAME();
	String value = rack.getComponents().getIbSwitches().get(i).getProperties().getProperty().get(j).getVALUE();
	if ("ADMIN_NAME".equals(name)) {
	  adminName = value;
	}
	if ("RACK_BEGIN_POSITION".equals(name)) {
	  rackBeginPosition = value;
	}
	if ("RACK_HEIGHT".equals(name)) {
	  rackHeight = value;
	}
        
	if (StringUtils.notEmpty(adminName) && StringUtils.notEmpty(rackBeginPosition) && StringUtils.notEmpty(rackHeight)) {
	  if ("csv".equals(outputFormat)) {
	    rep.append("" + adminName + "," + rackBeginPosition + ":" + rackHeight + "\n");
	  } else if ("|".equals(outputFormat)) {
	    rep.append("" + adminName + "|" + rackBeginPosition + "|" + rackHeight + "\n");
	  } else {
	    rep.append("" + adminName + "\t" + rackBeginPosition + "\t" + rackHeight + "\n");
	  }
	  adminName = "";
	  rackBeginPosition = "";
	  rackHeight = "";
	}
      }
    }

    return rep.toString();
  }




    /**                                                                            
     * Purpose: make a hash map of an arguments                                        
     *                                                                             
     * @param lineOneArgs                                                          
     * @return HashMap for each argument                                         
     */
  public static HashMap<String, String> makeArgsHashmap(String lineOneArgs) {
    HashMap<String, String> inParms = new HashMap<String, String>();
    inParms.put("action", lineOneArgs);
    // OsUtils.SplitData is given a single space as the separator, so quoted values arrive split
    // into pieces and are joined again below.
    String[] lines = OsUtils.SplitData(lineOneArgs, " ");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String name = "";
      String value = "";
      // The '=' must come after at least one character, so "=x" is not taken as name=value; it is
      // skipped unless it starts with '-'.
      if (line.indexOf("=") > 0) {
	name = line.substring(0, line.indexOf("="));
	// Only one leading '-' is removed, so "--a=1" stores the name "-a".
	if (name.startsWith("-")) {
	  name = name.substring(1);
	}
	value = line.substring(line.indexOf("=") + 1);                                     
	if (StringUtils.notEmpty(value)) {
	  value = value.trim();
	  // A value starting with a double quote takes following pieces until one containing a quote,
	  // and i moves past them so they are not parsed again. The quotes are then stripped, so the
	  // pieces -t="a, b and c" give t -> "a b c".
	  if (value.startsWith("\"")) {
	    int count = 0;
	    while (i < lines.length - 1) {
	      count++;
	      i++;
	      value = value + " " + lines[i];
	      if (lines[i].indexOf("\"") >= 0) {
		break;
	      }
	    }
	    // Keeps the text between the first quote and the next one after it.
	    value = value.substring(value.indexOf("\"") + 1, value.indexOf("\"", 1));
	  } else {
	    // An unquoted value loses any stray double quotes, so x=a"b stores "ab". An empty value
	    // such as "-x=" is not stored at all.
	    value = value.replaceAll("\"", "");
	  }
	  if (StringUtils.notEmpty(name)) {
	    inParms.put(name, value);
	  }
	}
      } else if (line.startsWith("-")) {
	// Every '-' in a bare flag is removed, not just the leading ones, so "--dry-run" stores
	// "dryrun" -> "true".
	value = "true";
	name = line.replaceAll("\\-", "");
	if (StringUtils.notEmpty(name)) {
          inParms.put(name, "true");
        }
      }
    }
    return inParms;
  }

  /**                                                                            
   * Purpose: make a hash map of an arguments                                                                                                                                              
   *  
   * @param args                                                          
   * @return HashMap for each argument                                        
   */
  public static HashMap<String, String> makeArgsHashmap(String[] args) {
    HashMap<String, String> inParms = new HashMap<String, String>();
    String[] lines = args;
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String name = "";
      String value = "";
      // As in the single-string version, a name needs at least one character before '=', and one
      // leading '-' is removed from it.
      if (line.indexOf("=") > 0) {
        name = line.substring(0, line.indexOf("="));
        if (name.startsWith("-")) {
          name = name.substring(1);
        }
        value = line.substring(line.indexOf("=") + 1);
        if (StringUtils.notEmpty(value)) {
          value = value.trim();
          // A quoted value takes following array elements until one containing a quote. i moves
          // past those elements so they are not read again as arguments.
          if (value.startsWith("\"")) {
            int count = 0;
            while (i < lines.length - 1) {
              count++;
              i++;
              value = value + " " + lines[i];
              if (lines[i].indexOf("\"") >= 0) {
                break;
              }
            }
            value = value.substring(value.indexOf("\"") + 1, value.indexOf("\"", 1));
          } else {
            value = value.replaceAll("\"", "");
          }
          if (StringUtils.notEmpty(name)) {
            inParms.put(name, value);
          }
        }
      } else if (line.startsWith("-")) {
        value = "true";
        // All dashes are removed from a bare flag, as in the single-string version.
        name = line.replaceAll("\\-", "");
        if (StringUtils.notEmpty(name)) {
          inParms.put(name, "true");
        }
      }
    }
    return inParms;
  }

  /**
   * Purpose: build a diag report (xml or text) from the lines of a run output
   *
   * @param String report
   * @param String reportType
   * @return String report
   */

  public String buildReport(String report, String reportType) {
    DiagMessageWrapper diagMessageWrapper = new DiagMessageWrapper();
    String[] reportLines = StringUtils.getLinesFromString(report);
    String issue = "";
    String result = "";
    String status = "";
    String url = "";
    String raw = "";
    int id = 0;
    // Lines without a known "[...] TAG:" form are skipped, but the pending issue check below still
    // runs for them.
    for (String line : reportLines) {
      // Each ISSUE line starts a new numbered message. Its id is a running count over the report,
      // not the number inside the brackets.
      if (line.startsWith("[") && line.indexOf("] ISSUE:") > 0) {
	issue = line.substring(line.indexOf("ISSUE: ") + 7);
	id++;
      } else if (line.startsWith("[") && line.indexOf("] URL:") > 0) {
	url = line.substring(line.indexOf("URL: ") + 5);
      } else if (line.startsWith("[") && line.indexOf("] RAW:") > 0) {
	raw = line.substring(line.indexOf("RAW: ") + 5);
      } else if (line.startsWith("[") && line.indexOf("] DETAILS:") > 0) {
	//If nothing found in RAW pick up here, else append it
	if (StringUtils.isEmpty(raw)) {
	  // DETAILS text fills raw when no RAW line came first; otherwise it is added on a new line. A
	  // RAW line that comes after DETAILS replaces the details.
	  raw = line.substring(line.indexOf("DETAILS: ") + 9);
	} else {
	  raw =  raw + "\n" + line.substring(line.indexOf("DETAILS: ") + 9);
	}
      } else if (line.startsWith("[") && line.indexOf("] OK:") > 0) {
	// OK and ERROR set the status that becomes the message's result value, and the text after the
	// tag becomes the result.
	status = "OK";
	result = line.substring(line.indexOf("OK: ") + 4);
      } else if (line.startsWith("[") && line.indexOf("] ERROR:") > 0) {
	status = "ERROR";
	result = line.substring(line.indexOf("ERROR: ") + 7);
      }

      // Both an issue and a status are needed. For "[1] ISSUE: disk full" then "[1] ERROR: /u01 at
      // 99%", message 1 is "DIAG-1" with status ERROR and result "/u01 at 99%".
      if (StringUtils.notEmpty(issue) && StringUtils.notEmpty(status)) {
	// Every message gets the COMPUTE field type. Clearing all fields afterwards keeps one
	// message's URL or raw text out of the next.
	diagMessageWrapper.addMessage(id, "DIAG-"+id, FieldTypeValues.fromValue("COMPUTE"), ResultValues.fromValue(status), issue, result, url, raw);
	issue = "";
	result = "";
	status = "";
	url = "";
	raw = "";
      }
    }
    // Only the exact string "xml" selects XML output; any other value, including null, gives the
    // formatted text.
    if ("xml".equals(reportType)){
      report = diagMessageWrapper.toXML(null);
    } else {
      report = diagMessageWrapper.formatMessages((DiagResults) null, "");
    }
    return report;
  }


}
