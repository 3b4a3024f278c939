/*
 * Configures a management agent home as a configuration-framework plug-in. The constructor reads
 * every install parameter into fields. invoke starts a worker thread that runs perform, blocks
 * until that thread ends, and returns completionStatus. perform checks the upload host and port,
 * picks and checks an agent port, prepares the instance home and rewrites the home-list files. It
 * then runs a chain of emctl, perl and shell commands through execCommand, whose output
 * StreamGobbler threads drain. Most steps share the proceed, exitStatus and validateStatus fields,
 * so each step's outcome gates or feeds the later steps and the final result.
 */
package oracle.sysman.agent.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import oracle.sysman.agent.config.resource.ResourceBundleManager;
import oracle.sysman.agent.exception.PortHandlerException;
import oracle.sysman.agent.installer.GetSecPort;
import oracle.sysman.agent.util.AgentPortHandler;
import oracle.sysman.agent.util.InstantiateFile;
import oracle.sysman.agent.util.PlatformInterface;
import oracle.sysman.agent.util.PortHandler;
import oracle.sysman.emCfg.common.CfmInternalPlugIn;
import oracle.sysman.emCfg.common.CfwException;
import oracle.sysman.emCfg.common.IInternalPlugInContext;
import oracle.sysman.emCfg.common.IParameter;
import oracle.sysman.emCfg.logger.CfmLogger;
import oracle.sysman.emCfg.support.Formatter;
import oracle.sysman.emCfg.types.ParameterStatus;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixNetOps;

public class AgentConfiguration extends CfmInternalPlugIn
{
  /**
   * Platform path separator used to build every path and command line in this class.
   */
  public static String FS = File.separator;
  /**
   * Placeholder token that perform asks InstantiateFile to replace with the instance home inside
   * the home's emctl script.
   */
  public static String DEFAULT_EMSTATE = "#DEFAULT_EMSTATE#";
  /**
   * Placeholder token that postInstall replaces with the home directory inside
   * agentPostInstall.sh.
   */
  public static String ORACLE_HOME = "%ORACLE_HOME%";
  public static String STATE_DIR = "#STATE_DIR#";

  protected String actionID = null;
  protected int stepIndex;
  protected int microStepIndex;
  /**
   * Status of the most recent command. Many steps overwrite it, and perform's final success test
   * reads whatever value it holds at the end.
   */
  protected int exitStatus      = 0;
  /**
   * Exit status of emctl start agent. It stays 0 when the agent is not started, so it can only
   * fail the run when a start was attempted.
   */
  protected int agentStartStatus;
  protected int pluginStatus;
  /**
   * Counts emctl secure agent attempts. The loop in perform allows the values 0, 1 and 2, which
   * gives at most three tries.
   */
  protected int secureRetryCounter = 0;

  protected String[] args;
  
  protected String pluginCmd = "";
  protected String protocolSwitch = "";
  protected String sourceFile = "";
  protected String rootShFile = "";
  protected String plugin_rspfile ="";
  protected String pluginUploadCmd = "";
  protected String responseFile = "";
  protected String propFile = "";
  protected String emctlLoc = "";

  protected String listPluginsCmd = "";

  protected String oraHome;
  protected String agentBaseDir;
  protected String hostname;
  protected String state_dir;
  /**
   * Scratch field holding the command line of the current step; each step overwrites it.
   */
  protected String command;
  protected String omsHost;
  protected String agentPort;
  protected String agentPassedPort;
  protected String staticport;
  protected String emdPath;
  /**
   * Reused in turn for the emctl deploy, secure, addinternaltargets and stop command lines.
   */
  protected String Cmd;
  
  /**
   * Windows service name; when it is empty, perform reads it from the home's emctl.bat.
   */
  protected String agentSrvcName = "";
  
  protected boolean isFree;
  protected boolean reqEnv;

  /**
   * Gate for the configuration steps: once it is false, the later blocks in perform that test it
   * are skipped.
   */
  protected boolean proceed         = true;
  /**
   * Becomes false when the upload host or port is empty or the upload endpoint fails the probe. A
   * false value skips all port and setup work and forces a failed result.
   */
  protected boolean validateStatus  = true;
  protected boolean secureFlag      = true;

  protected String staticPortsini;
  protected String agentRegPwd;
  protected String agentRegPwdRaw;

  protected boolean startAgent;
  protected boolean secureAgent;
  protected boolean chainInstall;
  protected boolean forceConfigure;
  protected boolean discover;
  protected boolean sharedAgents    = false;
  protected boolean skipValidation;
  protected boolean forceDefaultPort = false;
  protected boolean ohAgent = false;
  protected boolean ohDiscovery = false;
  /**
   * Set by execCommand when a command line contains listplugins. StreamGobbler threads then parse
   * output lines to set ohAgent and ohDiscovery, and nothing in this class sets it back to false.
   */
  protected boolean listPlugins= false;
  protected boolean viewflag = false;


  /**
   * Upload port of the management service. It is used both for the probe in validateOMS and in the
   * -o host:port argument of the deploy command.
   */
  protected String EM_UPLOAD_PORT;

  protected String delimiter = ":";
  protected String statedir = "";
  protected String temp[];

  /**
   * Cost reported to the framework through getWeight.
   */
  protected int weight      = 5;
  /**
   * Worker thread that runs perform. startProcessing creates it and abort interrupts it.
   */
  protected RunPlug runner;
  protected boolean isAborting = false;
  protected boolean isRunning = false;
  /**
   * Result returned by startProcessing. perform sets it at the end of its try block, and it keeps
   * its initial false when perform ends in one of its catch blocks.
   */
  protected boolean completionStatus = false;
  /**
   * Static so that the static helpers validateOMS, getServiceName and decrypt can log. It is
   * assigned only in the constructor, so an instance must exist before those helpers are called.
   */
  public static CfmLogger logger;

  public static CfmLogger getLogger()
  {
    return logger;
  }

  /**
   * It constructs AgentConfiguration object using bundle given.
   * @param bundle
   */
  public AgentConfiguration(IInternalPlugInContext bundle)
  {
    // plugInLogger and the aggregate read by fetchParameters are inherited from the superclass, so
    // super(bundle) must run before either is used.
    super(bundle);
    logger = plugInLogger;
    // All parameters are read once, here. A failed lookup only adds the name to badParams and
    // leaves an empty string or false in the field.
    fetchParameters();
  }

  /**
   * Overall cost of running this plug-in.
   * @return The overall cost of running this plug-in.
   */
  public int getWeight()
  {
    return weight;
  }


  /**
   * Implementented to allow the plugIn to be aborted
   *
   */
  public void abort()
  {
    logger.warning(ResourceBundleManager.getString("WARN"));
    // The flag is set before the interrupt so that RunPlug.run, on an InterruptedException, sees
    // isAborting and returns quietly. An interrupt that lands while execCommand waits on a child
    // process makes that call return 1, and perform keeps going.
    isAborting = true;
    runner.interrupt();
  }

  /**
   * It reports successful operations
   * @param report
   */
  public void reportProgress(String report)
  {
    // Every progress message goes to the log as INFO before the framework receives it.
    logger.info(report);
    super.reportProgress(report);
  }

  public void reportError(String report)
  {
    // Errors are logged as WARNING before being passed to the framework.
    logger.warning(report);
    super.reportError(report);
  }

  /**
   * @return true if the action execution is completed, else false 
   * @exception java.lang.Exception - if an error is occur
   */
  public boolean invoke(String actionID, int stepIndex, int microStepIndex, String[] args)
  throws Exception
  {
    this.actionID       = actionID;
    this.stepIndex      = stepIndex;
    this.microStepIndex = microStepIndex;
    this.args           = args;

	// Set before processing starts so that everything perform runs in this JVM sees the configured
	// home as a system property.
	System.setProperty("ORACLE_HOME",oraHome);
	
    if(badParams.size() > 0)
    {
      String allInvalids = "";
      for (Iterator i = badParams.iterator(); i.hasNext(); ) 
      {
        String invalid = (String)i.next();
        allInvalids += " " + invalid;
      }
    }
  	// Blocks until the worker thread has finished perform; see startProcessing.
  	return startProcessing();
   }
  
  /**
   * Does the work required to do the action.
   */
  
  protected boolean startProcessing()
  throws Exception
  {
    // Must be true before RunPlug is built. Its constructor starts the thread at once, and run
    // calls perform only when isRunning is set and no abort is pending.
    setRunning(true);
    runner = new RunPlug(this);
    // Waiting on the thread object returns when the thread ends, because the JVM notifies a
    // thread's monitor on termination. join then makes sure run has completed before its exception
    // and completionStatus are read.
    synchronized (runner)
    {
      try
      {
        while (runner.isAlive())
          runner.wait();
        runner.join();
      }
      catch (InterruptedException ie)
      {
        // An interrupt of the waiting caller is only logged; control then falls through to the
        // result checks.
        logger.log(Level.INFO,"startProcessing:Signal Received to die: Ignore Exception=" + ie.getMessage());
      }
      catch (Exception e)
      {
        throw new CfwException(e.getMessage());
      }
    }
    // run keeps only the message of a failure that escaped perform, so a new Exception is rebuilt
    // from that text for the framework.
    if(runner.getException() != null)
      throw new Exception(runner.getException());
    return completionStatus;
  }
  
  /**
   * Performs the agent configuration process.
   */
  
  
  public void perform() throws Exception
 {

  //Log the progress.
  reportProgress(ResourceBundleManager.getString("GEN_INFO"));
  try
  {
    // Single host name whose ports AgentPortHandler checks.
    String hosts[] = { hostname };
    // 3 means https here, matching the codes returned by validateOMS.
    int status = 3;
    // This local shadows the responseFile field; the plugin step later updates only the field.
    String responseFile = oraHome + File.separator + "sysman" + File.separator + "install" + File.separator + "plugins.txt";

    logger.log(Level.INFO, "Parametes passed to agent configuration are:\n1.ORACLE_HOME="+oraHome+"\n2.AGENT_PORT="+agentPassedPort+"\n3.ORACLE_HOSTNAME="+hostname+"\n4.b_doDiscovery="+discover+"\n5.AGENT_BASE_DIR="+agentBaseDir+"\n6.AGENT_INSTANCE_HOME="+state_dir+"\n7.s_hostname="+hostname+"\n8.OMS_HOST="+omsHost+"\n9.START_AGENT="+startAgent+"\n10.b_secureAgent="+secureAgent+"\n11.b_chainedInstall="+chainInstall+"\n12.b_forceConfigure="+forceConfigure+"\n13.EM_UPLOAD_PORT="+EM_UPLOAD_PORT+"\n14.b_forceAgentDefaultPort="+forceDefaultPort+"\n15.s_staticPorts="+staticPortsini+"\n16.PROPERTIES_FILE="+propFile+"\nb_skipValidation="+skipValidation);

    // Runs agentPostInstall.sh first. Its status lands in exitStatus and counts toward the final
    // result only if no later step overwrites it, as when validation fails.
    postInstall(oraHome);

    String plugFile = "";
    // The plugin list falls back from plugins.txt under the home's sysman/install to plugins.txt
    // in the agent base directory. The plugin step repeats this choice and also considers
    // PLUGIN_RSPFILE.
    if(new File(responseFile).exists())
      plugFile = responseFile;
    else
      plugFile = agentBaseDir + FS + "plugins.txt";
  
    reportProgress(ResourceBundleManager.getString("GEN_INFO1"));
    

    //Check the Parameters passed are correct or not.
    if(omsHost.equals(""))
    {
      logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR"));
      System.out.println("SEVERE: " + ResourceBundleManager.getString("CONFIG_ERROR"));
      validateStatus = false;
    }

    if(EM_UPLOAD_PORT.equals(""))
    {
      logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR1"));
      System.out.println("SEVERE: " + ResourceBundleManager.getString("CONFIG_ERROR1"));
      validateStatus = false;
    }

    //If the configuration is not a chained installation or the flag skipValidation is not set then, 
    //validate the OMS and assign the protocol: status code 0 for http and 3 for https
    if(!chainInstall && !forceConfigure && !skipValidation)
    {
    status = validateOMS(omsHost, EM_UPLOAD_PORT);
    if(status == 1 || status == 2) {
      logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR2"));
      System.out.println("SEVERE: " + ResourceBundleManager.getString("CONFIG_ERROR2"));
      validateStatus = false;
    }

    if(status == 0)
      protocolSwitch = "http";

    if(status == 3)
    {
      protocolSwitch = "https";
      // An https upload without a registration password is logged. The secure step later skips
      // itself, because it also requires a non-empty password.
      if(agentRegPwd.equals(""))
      {
        logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR3"));
        secureFlag = false;
      }
    }
    }
    else
    {
    protocolSwitch = "https";
    status = 3;
    }

  
    if(validateStatus)
    {
    logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO2", new String[] {protocolSwitch}));
    reportProgress(ResourceBundleManager.getString("GEN_INFO3"));   
	// forceDefaultPort is passed through to the handler, whose free-port choice is used when
	// neither AGENT_PORT nor a static ports file is given.
	PortHandler agentHandler = new AgentPortHandler(oraHome, hosts, logger, forceDefaultPort);
	logger.log(Level.INFO, "The free port value is "+agentHandler);
	// If port is passed, then check that first
    if (agentPassedPort != null && !agentPassedPort.trim().equals("-1") && !agentPassedPort.equals("")){
		// A non-numeric value throws NumberFormatException here, which ends in perform's general
		// catch with the failure reported.
		int port = Integer.parseInt(agentPassedPort.trim());
		if (port > 65536){
			logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR4"));
            System.out.println("SEVERE: " + ResourceBundleManager.getString("CONFIG_ERROR4"));
			proceed = false;
			exitStatus = 1;
		}
        // The port is still checked after a rejection above. proceed is never set back to true
        // here, so the rejection stands.
        isFree = agentHandler.isPortFree(agentPassedPort);
        if(isFree){
          agentPort = agentPassedPort;
		  logger.log(Level.INFO, "Agent Port from User Passed Port" +agentPort);
        }
        else
        {
          logger.log(Level.SEVERE, ResourceBundleManager.getString("GEN_INFO4"));
          System.out.println("SEVERE: " + ResourceBundleManager.getString("GEN_INFO4"));
          proceed = false;
		  exitStatus = 1;
        }
     }
     else if (staticPortsini.equals("") || staticPortsini.length() == 0) {
			logger.log(Level.INFO, "Checking if proceed "+proceed);
		    if (proceed) {
					agentPort = agentHandler.getFreePort();
					logger.log(Level.INFO, "getting the free port "+agentPort);
					// A null or empty result stops configuration.
					if (agentPort == null || agentPort.equals("")) {
						logger.log(Level.SEVERE, "Agent Port check failed.");
						proceed = false;
						exitStatus = 1;
					}
					logger.log(Level.INFO, " The agent port is " + agentPort);
			}
     } else {
		logger.log(Level.INFO, "In the if else staticPortsini cond ");
        // When the file is missing, or has no entry under the key, no agent port is found and
        // configuration stops.
        if(new File(staticPortsini).exists())
        {
         Properties prop = PlatformInterface.loadPortsFromPropertyFile(staticPortsini);
         String agent_port_desc = "Oracle Management Agent Port";
         String port = prop.getProperty(agent_port_desc);
         if(port != null && port.trim().length() != 0){
         isFree = agentHandler.isPortFree(port);
         if(isFree)
          {
            agentPort = port;
			logger.log(Level.INFO, "Agent Port from StaticPorts is "+agentPort);
          }
         else
          {
            logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR5"));
            System.out.println("SEVERE:"+ ResourceBundleManager.getString("CONFIG_ERROR5"));
            proceed = false;
			exitStatus = 1;
          }
         }
        }
        if(agentPort == null || agentPort.equals(""))
        {
          logger.log(Level.SEVERE, "Agent Port check failed.");
          proceed = false;
          exitStatus = 1;
        }
       }
   
	// The default instance home is agent_inst under the base directory.
	if(state_dir == null || state_dir.equals(""))
		state_dir = agentBaseDir + FS + "agent_inst";

	// Canonical paths give the home-list match and the generated commands one spelling of
	// each path. Each call can throw IOException into the general catch.
	state_dir = new File(state_dir).getCanonicalPath();
	agentBaseDir = new File(agentBaseDir).getCanonicalPath();
	oraHome = new File(oraHome).getCanonicalPath();

	logger.log(Level.INFO, "Paths after canonical format conversions are :" + "\n1. state_dir="+state_dir +"\n2. agentBaseDir="+agentBaseDir+"\n3. oraHome="+oraHome);
	
	File inst = new File(state_dir);
	String parentDir = inst.getParent();
	File pDir = new File(parentDir);
	logger.log(Level.INFO, "Parent directory of agent instance home:"+ parentDir);

	// Only one check applies. A missing parent is created. If the parent exists, an existing
	// instance home must be writable; otherwise the parent itself must be writable so the home can
	// be created.
	if(!pDir.exists())
	{
		boolean result = pDir.mkdirs();
		// A failed mkdirs leaves proceed false.
		proceed = proceed && result;
		if(!result)
		{
			logger.log(Level.SEVERE, "SEVERE: Agent instance home:"+state_dir+" was not created. Check whether write permission exist for the parent directory.");
            System.out.println("SEVERE: Agent instance home:"+state_dir+" was not created. Check whether write permission exist for the parent directory.");
			exitStatus = 1;
		}
	}
	else if(inst.exists())
	 {
		if(!inst.canWrite())
		{
			logger.log(Level.SEVERE, "ERROR:Check whether write permission exist for the install user in Instance Home directory: "+state_dir);
			System.out.println("SEVERE:Check whether write permission exist for the install user in Instance Home directory: "+state_dir);
			proceed = false;
			exitStatus = 1;
		 }
	  } 
	 else if(!pDir.canWrite())
		{
			logger.log(Level.SEVERE, "ERROR:Check whether write permission exist for the install user in parent directory:"+parentDir);
			System.out.println("SEVERE:Check whether write permission exist for the install user in parent directory:"+parentDir);
			proceed = false;
			exitStatus = 1;
		}
	if(proceed)
	 {
		//Apply oneoffs;

		if(!sharedAgents)
		{
		logger.log(Level.INFO, "Applying oneoffs ...");

		File fi1 = new File(agentBaseDir+FS+"oneoffs");
		File patchFile = new File(agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl");
		if(fi1.exists() && patchFile.exists()){
		//set the executable flag on the patchFile
		patchFile.setExecutable(true, false);
		// Runs the base directory's patch script with the home's perl; on Windows the command
		// needs the cmd /c prefix.
		if(PlatformInterface.IS_WINDOWS)
		command = "cmd /c " + oraHome + FS + "perl" + FS + "bin" + FS + "perl " + agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl -patch_location="+ agentBaseDir+FS+"oneoffs -primary_home="+oraHome + " -log_loc="+oraHome+FS+"cfgtoollogs"+FS+"cfgfw";
		else
		command = oraHome + FS + "perl" + FS + "bin" + FS + "perl " + agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl -patch_location="+ agentBaseDir+FS+"oneoffs -primary_home="+oraHome + " -log_loc="+oraHome+FS+"cfgtoollogs"+FS+"cfgfw";
		 
		 try
		  {
			// execCommand returns 1 when the process cannot be run or is interrupted. That status,
			// or an exception, is only logged.
			exitStatus = execCommand(command, false, "");
		  }
		catch(Exception e)
		  {
			logger.log(Level.SEVERE, command+" failed with message="+e.getMessage());
			e.printStackTrace();
		  }
		logger.log(Level.INFO, command+" completed with status="+exitStatus);

		//Failure in this is not a show stopper from failing the installation.
		if(exitStatus != 0)
		 {
			logger.log(Level.SEVERE, command+" failed with status="+exitStatus);
			// A failed patch run is reset to 0 so that it cannot fail the configuration through
			// exitStatus.
			exitStatus = 0;
		 }
		else
		{
			logger.log(Level.INFO, command+" completed with status="+exitStatus);
		}

		}

		//Applying oneoffs for Agent.
		
		
		logger.log(Level.INFO,"Applying agent oneoff patches if exist in agenthome/install/oneoffs/agent ..");

		// This patch step uses apply_NewOneoffs.pl under the home's install/oneoffs, passing the
		// home and true as arguments.
		File AgentPatcher = new File(oraHome+ FS + "install" + FS + "oneoffs" + FS + "apply_NewOneoffs.pl");
		File oneoff_dir = new File(oraHome+FS+"install"+FS+"oneoffs");
		if(oneoff_dir.exists() && AgentPatcher.exists()){
			logger.log(Level.INFO,"Applying agent patches");
			if(PlatformInterface.IS_WINDOWS)
				command = "cmd /c " + oraHome + FS + "perl" + FS + "bin" + FS + "perl.exe " + oraHome+FS+"install"+FS+"oneoffs"+FS+"apply_NewOneoffs.pl  "+oraHome + " true";
			else
				command = oraHome + FS + "perl" + FS + "bin" + FS + "perl " + oraHome+FS+"install"+FS+"oneoffs"+FS+"apply_NewOneoffs.pl "+oraHome + " true";
			logger.log(Level.INFO, "Command to be executed is..."+command);
			
			try{
				exitStatus = execCommand(command, false, "");
			}
			catch(Exception e){
				logger.log(Level.SEVERE, command+" failed with message="+e.getMessage());
				e.printStackTrace();
			}
			
			logger.log(Level.INFO, command + " completed with status="+exitStatus);
			if(exitStatus != 0){
				logger.log(Level.SEVERE, command+" failed with status="+exitStatus);
				exitStatus = 0; //To prevent the failure of agent installation if oneoff patching fails.
			}
			else
			{
				logger.log(Level.INFO, command + " completed with status=" + exitStatus);
			}
		}
		}//for not shared agents only...

      //Form the emctl location
      emctlLoc = oraHome + FS + "bin" + FS + "emctl";
      if (PlatformInterface.IS_WINDOWS)
        emctlLoc = "cmd /c set NEED_EXIT_CODE=1&&" + oraHome + FS + "bin" + FS + "emctl.bat";

      logger.log(Level.INFO,"AgentConfiguration:perform:AgentPortHandler for " + oraHome + " and hosts=" + hostname + " returned Port to Use=" + agentPort);

      if(PlatformInterface.IS_WINDOWS)
      {
        // reqEnv is forwarded to execCommand, which does not read its passEnv argument.
        reqEnv = true;
        Cmd = "cmd /c set NEED_EXIT_CODE=1&&" + oraHome + FS + "bin" + FS + "emctl.bat deploy agent ";
        //fresh install
        sourceFile = oraHome + FS + "bin" + FS + "emctl.bat"; 
      }
      else
      {
        reqEnv = false;
        Cmd = oraHome + FS + "bin" + FS + "emctl deploy agent ";
        //fresh install
        sourceFile = oraHome + FS + "bin" + FS + "emctl";
		rootShFile = oraHome + FS + "install" + FS + "unix" + FS + "scripts" + FS + "gcroot.sh";
      }
      
      if(!sharedAgents)
      {
        logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO5", new String[] {state_dir}));
        InstantiateFile emp = new InstantiateFile(logger);
        // Passes the home's emctl script as both source and target, with DEFAULT_EMSTATE and
        // state_dir, before deploy runs. Shared agents skip this call.
        emp.instantiateFile(sourceFile, sourceFile, DEFAULT_EMSTATE, state_dir);    
      }

		String startupFile = "";
		String line ="";
		
		String startupFile1 = "";
		int idx=0;
		boolean overwrite = false;
		
		try{
			// The home's own oragchomelist is overwritten with the single line home:instancehome,
			// for example /u01/ah:/u01/ai.
			FileOutputStream out = new FileOutputStream(oraHome+FS+"install"+FS+"oragchomelist");
			PrintStream p = new PrintStream( out );
			logger.log(Level.INFO, "Writing the following contents into "+oraHome+FS+"install"+FS+"oragchomelist");
			logger.log(Level.INFO, oraHome + ":" + state_dir);
			p.println (oraHome + ":" + state_dir);
			p.close();
			out.close();
			
			
		// Host-wide home lists are checked at two fixed paths. When both exist, the second path is
		// the one that gets updated.
		boolean oragfile1 = new File("/etc/oragchomelist").exists();
		boolean oragfile2 = new File("/var/opt/oracle/oragchomelist").exists();
		if (!oragfile1 && !oragfile2){
			logger.log(Level.INFO, "Both /etc/oragchomelist and /var/opt/oracle/oragchomelist does not exist.");
		}
		else{
			File fi = new File(oraHome+FS+"install"+FS+"tmp");
			startupFile1 = oraHome+FS+"install"+FS+"tmp"+FS+"oragchomelist";
			// mkdirs also returns false when the directory already exists, so the SEVERE log here
			// does not stop the rewrite.
			boolean result = fi.mkdirs();
			if(!result)
				logger.log(Level.SEVERE, "Creating directory " + oraHome+FS+"install"+FS+"tmp failed.");
			else
				logger.log(Level.INFO, "Creating directory "+oraHome+FS+"install"+FS+"tmp completed successfully.");
			if(oragfile1)
			{
				startupFile = "/etc/oragchomelist";
				logger.log(Level.INFO,"File /etc/oragchomelist exists.");
			}
			if(oragfile2)
			{
				startupFile = "/var/opt/oracle/oragchomelist";
				logger.log(Level.INFO,"File /var/opt/oracle/oragchomelist exists.");
				
			}
			boolean canWrite = new File(startupFile).canWrite();
			if(canWrite){
				logger.log(Level.INFO, "File "+startupFile+" is writable.");
				FileInputStream fis1 = new FileInputStream(startupFile);
				DataInputStream in1 = new DataInputStream(fis1);
				BufferedWriter writer1 = new BufferedWriter(new FileWriter(startupFile1));
			
				// Copies the list to a temp file, keeping non-comment lines and replacing any line
				// whose home field is the home path by home:instancehome. Lines starting with # are
				// not copied, so they are absent from the rewritten file.
				while(in1.available() != 0)
				{				
					line = in1.readLine();
					if (!line.startsWith("#"))
					{
						idx = line.indexOf(oraHome);
						logger.log(Level.INFO,"Index :"+idx+" for line : "+line);
						if(line.equals(oraHome) || line.startsWith(oraHome + ":"))
						{
							logger.log(Level.INFO,"Overwriting the contents since oracle home:"+oraHome +" entry already exists.");
							overwrite = true;
							writer1.write(oraHome + ":" + state_dir + "\n");
						}
						else
						{
							writer1.write(line + "\n");
						}
					}
				}
				writer1.close();
				in1.close();
				fis1.close();

				try{
					// The temp copy replaces the original. A copy failure is logged and leaves the
					// original as it was, and the append below still runs when no existing entry
					// was found.
					OiixFileOps.copyFile(startupFile1, startupFile, true);
				}catch(IOException ioe) {
					logger.log(Level.SEVERE, "IO Exception thrown while copying source file="+ startupFile1 + " to dest file:"+ startupFile + " with exception:" + ioe.getMessage());
					System.out.println("SEVERE: IO Exception thrown while copying source file="+ startupFile1 + " to dest file:"+ startupFile + " with exception:" + ioe.getMessage());
					ioe.printStackTrace();
				}catch(OiifbCancelException oie){
					logger.log(Level.SEVERE, "IO Exception thrown while copying source file="+ startupFile1 + " to dest file:"+startupFile );
					System.out.println("SEVERE: IO Exception thrown while copying source file="+ startupFile1 + " to dest file:"+ startupFile + " with exception:" + oie.getMessage());
					oie.printStackTrace();
				}


				File file = new File(startupFile1);
				file.delete();
				// Removes the tmp directory only if it is now empty.
				fi.delete();
				// With no existing entry, the new line is appended after a newline. For example, a
				// list ending in /u02/x:/u02/y gains the line /u01/ah:/u01/ai.
				if(!overwrite)
				{
					BufferedWriter writer = new BufferedWriter(new FileWriter(startupFile, true));
					writer.write("\n" + oraHome + ":" + state_dir);
					writer.close();
					logger.log(Level.INFO,"Appending the following contents : "+oraHome + ":" + state_dir+" to file:"+startupFile);
				}
			}
		}	
	 }catch(Exception e){
			// Any failure in the home-list handling is logged and printed, and configuration
			// continues.
			logger.log(Level.SEVERE,"File handle exception"+e.getMessage());
			System.out.println("SEVERE:File handle exception:"+e.getMessage());
			e.printStackTrace();
		}
   
      // Cmd already ends with a space, so https yields deploy agent -L.
      if(protocolSwitch.equals("https"))
        Cmd = Cmd + "-L";

      logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO6"));
      reportProgress(ResourceBundleManager.getString("GEN_INFO7"));

      // Example on Unix with https: home /u01/ah, upload host h1 on port 1234, instance home
      // /u01/ai, host a1 and agent port 5678 give /u01/ah/bin/emctl deploy agent -L -o h1:1234 -N
      // /u01/ai a1:5678 a1.
      command = Cmd + " -o " +omsHost+ ":" +EM_UPLOAD_PORT+ " -N " +state_dir+ " " +hostname +":" + agentPort+ " " + hostname;

      logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO8",new String[] {command}));
      exitStatus = execCommand(command, reqEnv,"");
      logger.log(Level.INFO, "The command: " + command + " completed with status=" + exitStatus);
      // A failed deploy clears proceed, but the agentBaseDir property step and the Windows service
      // step below still run.
      if (exitStatus != 0)
      {
        logger.log(Level.INFO, "emctl deploy agent command has failed.");
        proceed = false;
      }

      //Modify the emctl location to the instance home
      emctlLoc = state_dir + FS + "bin" + FS + "emctl";
      if (PlatformInterface.IS_WINDOWS)
        emctlLoc = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat";

      //Setting the agent base directory as an agent property
      command = emctlLoc + " setproperty agent -name agentBaseDir -value " + agentBaseDir;
      logger.log(Level.INFO, "Executing command:"+ command);
      exitStatus = execCommand(command, reqEnv,"");
      logger.log(Level.INFO, "Command: " + command + " completed with status=" + exitStatus);
      if (exitStatus != 0)
      {
        logger.log(Level.INFO, "emctl setproperty agent command has failed.");
        proceed = false;
      }

      if (PlatformInterface.IS_WINDOWS)
      {
        // Without s_agentSrvcName, the name is read from the home's emctl.bat.
        if(agentSrvcName == null || agentSrvcName.equals("") )
        {
          agentSrvcName = getServiceName(oraHome + FS + "bin" + FS + "emctl.bat");
          System.out.println("Service name for freshinstall is:"+agentSrvcName);
        }
        // The service result replaces proceed, so on Windows it alone decides whether the steps
        // below run.
        proceed = PlatformInterface.createWindowsService(agentSrvcName, oraHome, logger, state_dir, viewflag);
        if(!proceed)
        {
          System.out.println("SEVERE:Create service for service name:"+agentSrvcName+" has failed.");
          exitStatus = 1;
        }
      }
      if(proceed)
      {
        //Set each name=value entry of the properties file as an agent property
        

        if(propFile == null || propFile.equals(""))
          propFile = oraHome + FS + "sysman" + FS + "install" + FS + "agentconfig.properties";
        if(new File(propFile).exists())
        {
          String strSplit[]={"",""};
          FileInputStream fisProp = new FileInputStream(propFile);
          DataInputStream dinProp = new DataInputStream(fisProp);
          while(dinProp.available() != 0)
          {
            line = dinProp.readLine();
            if (!line.startsWith("#"))
            {
              // Lines whose = comes after the first character are split at the first =, so a=b=c
              // sets property a to b=c. Lines without =, or starting with =, are ignored. Each
              // failed setproperty clears proceed, but the loop keeps going.
              idx = line.indexOf("=");
              if(idx > 0)
              {
                strSplit = line.split("=", 2);
                command = emctlLoc + " setproperty agent -name " + strSplit[0] + " -value " + strSplit[1];
                logger.log(Level.INFO,"Executing command:"+ command);
                exitStatus = execCommand(command, reqEnv,"");
                if(exitStatus != 0)
                {
                  logger.log(Level.INFO, "emctl setproperty agent command has failed.");
                  proceed = false;
                }
              }
            }
          }
          dinProp.close();
          fisProp.close();
          // A failed setproperty is kept as a non-zero status for the final result.
          if(!proceed)
            exitStatus = 1;
        }
      }
      if(proceed)
      {
      if(PlatformInterface.IS_WINDOWS)
      {
        reqEnv = true;
        Cmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat secure agent ";
      }
      else
      {
        reqEnv = false;
        Cmd = state_dir + FS + "bin" + FS + "emctl secure agent ";
      }
      
      // Securing needs a non-empty password, b_secureAgent and no forced configuration. Otherwise
      // CONFIG_ERROR6 is logged and proceed keeps its value.
      if(!agentRegPwd.equals("") && secureAgent && !forceConfigure)
      {
        //Trying 3 times to secure the agent.
        while(secureRetryCounter <= 2)
        {
        logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO8", new String[] {Cmd}));
        exitStatus = execCommand(Cmd, reqEnv, agentRegPwd);
        logger.log(Level.INFO, "The command: " + Cmd + " completed with status=" + exitStatus);
        if (exitStatus == 0)
        {
          proceed = true;
          break;
        }
        else
        {
          logger.log(Level.SEVERE, "emctl secure agent command has failed with status="+exitStatus+" on attempt "+secureRetryCounter);
          System.out.println("SEVERE:emctl secure agent command has failed with status="+exitStatus);
          logger.log(Level.INFO, ResourceBundleManager.getString("CONFIG_ERROR7", new String []{Cmd, state_dir + FS + "bin" + FS, state_dir + FS + "bin" + FS}));
          proceed = false;
        }
          secureRetryCounter ++;
        }
      }
      else 
      {
        logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR6"));
      }
    //do emctl create certification
    if(proceed)
    {
      // Chained installs also add the trust certificate. A fixed string goes to standard input,
      // and a failure is only logged together with the command to run later.
      if(chainInstall)
      {
        String certCmd;
        if (PlatformInterface.IS_WINDOWS)
        certCmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat secure add_trust_cert_to_jks";
        else
        certCmd = state_dir + FS + "bin" + FS + "emctl secure add_trust_cert_to_jks";
        int certStatus = execCommand(certCmd, reqEnv,"welcome");
        if(certStatus == 0)
          {
            logger.log(Level.INFO, "Create certification command has succeeded with status " +certStatus);
          }
          else
          {
            logger.log(Level.SEVERE, "Create certification command has failed with status " +certStatus);
            logger.log(Level.INFO, "Post install execute the command : " + certCmd);
          }
      }

      logger.log(Level.INFO, "The plugin response file " + plugin_rspfile);
      // PLUGIN_RSPFILE wins over the home's plugins.txt. If the chosen file is missing,
      // plugins.txt in the base directory is used, and when none is present no plugin deploy runs.
      if(plugin_rspfile != null && !plugin_rspfile.equals(""))
      responseFile = plugin_rspfile;
        else
        responseFile  = oraHome + File.separator + "sysman" + File.separator + "install" + File.separator + "plugins.txt";

      logger.log(Level.INFO, "The plugin response file responseFile : " + responseFile);
      if(new File(responseFile).exists())
        plugFile = responseFile;
      else
        plugFile = agentBaseDir + FS + "plugins.txt";

      logger.log(Level.INFO, "The plugin response file plugFile : " + plugFile);

      if(new File(plugFile).exists())
      {
        logger.log(Level.INFO, "Plugin File:" + plugFile);
        logger.log(Level.INFO, "Plugin Homes found.");

        String parentPath;
        parentPath = new File(oraHome).getParent();
        parentPath = new File(parentPath).getParent();

        reqEnv = false;
        // The perl script configures the listed plugins against this home and instance home;
        // -isShared true is appended for shared agents.
        pluginCmd = oraHome + FS + "perl" + FS + "bin" + FS + "perl " + oraHome + FS + "bin" + FS + "AgentPluginDeploy.pl " + "-oracleHome " + oraHome + " -agentDir " + oraHome  + " -pluginIdsInfoFile " + plugFile + " -action configure" + " -emStateDir " + state_dir;
        if (sharedAgents)
          pluginCmd = pluginCmd + " -isShared true";
        
          if (PlatformInterface.IS_WINDOWS)
        {
          reqEnv = true;
          pluginCmd = "cmd /c " + pluginCmd;
        } 
        logger.log(Level.INFO, "Executing command :" + pluginCmd);
        pluginStatus = execCommand(pluginCmd, reqEnv,"");
        logger.log(Level.INFO, "Plugin command completed with status=" + pluginStatus);
      }

      // Plugin failures are only logged; pluginStatus is not part of the final success test.
      if(pluginStatus != 0)
      {
        logger.log(Level.SEVERE, ResourceBundleManager.getString("CONFIG_ERROR8"));
      }

    }
    if(proceed)
    {
    // Registers plugins with the inventory through the instance home's emctl; a failure is only
    // logged.
    pluginUploadCmd = state_dir + FS + "bin" + FS + "emctl update_inventory plugin";

    if (PlatformInterface.IS_WINDOWS)
    {
      reqEnv = true;
      pluginUploadCmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat update_inventory plugin";
    }

    logger.log(Level.INFO, "Executing command :" + pluginUploadCmd);
    pluginStatus = execCommand(pluginUploadCmd, reqEnv,"");
    logger.log(Level.INFO, "Plugin Upload command completed with status=" + pluginStatus );

    if(pluginStatus != 0)
    {
      logger.log(Level.SEVERE, "Plugin Upload command has failed.");
    }
	
	// Second patch round for non-shared agents, after plugin setup. It runs the base directory's
	// oneoffs script again, then apply_NewOneoffs.pl from the base directory's install/oneoffs
	// instead of the home's.
	if(!sharedAgents)
      {
		logger.log(Level.INFO, "Applying oneoffs ...");

		File fi1 = new File(agentBaseDir+FS+"oneoffs");
		File patchFile = new File(agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl");
		if(fi1.exists() && patchFile.exists()){
		//set the executable flag on the patchFile
			patchFile.setExecutable(true, false);
			if(PlatformInterface.IS_WINDOWS)
				command = "cmd /c " + oraHome + FS + "perl" + FS + "bin" + FS + "perl " + agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl -patch_location="+ agentBaseDir+FS+"oneoffs -primary_home="+oraHome + " -log_loc="+oraHome+FS+"cfgtoollogs"+FS+"cfgfw";
			else
				command = oraHome + FS + "perl" + FS + "bin" + FS + "perl " + agentBaseDir+FS+"oneoffs"+FS+"applypatchesonapplicablehome.pl -patch_location="+ agentBaseDir+FS+"oneoffs -primary_home="+oraHome + " -log_loc="+oraHome+FS+"cfgtoollogs"+FS+"cfgfw";
				
			try
		  {
			exitStatus = execCommand(command, false, "");
		  }
		catch(Exception e)
		  {
			logger.log(Level.SEVERE, command+" failed with message="+e.getMessage());
			e.printStackTrace();
		  }
		logger.log(Level.INFO, command+" completed with status="+exitStatus);

		//Failure in this is not a show stopper from failing the installation.
		if(exitStatus != 0)
		 {
			logger.log(Level.SEVERE, command+" failed with status="+exitStatus);
			exitStatus = 0;
		 }
		else
		{
			logger.log(Level.INFO, command+" completed with status="+exitStatus);
		}

		}


		logger.log(Level.INFO,"Applying Agent oneoffs Patches...");

		File oneoff_dir = new File(agentBaseDir+FS+"install"+FS+"oneoffs");
		File AgentPatcher = new File(agentBaseDir + FS + "install" + FS + "oneoffs" + FS +"apply_NewOneoffs.pl");
		if(oneoff_dir.exists() && AgentPatcher.exists()){
		//set the executable flag on the apply_NewOneoffs.pl
		AgentPatcher.setExecutable(true, false);

		if(PlatformInterface.IS_WINDOWS)
		command = "cmd /c " + oraHome + FS + "perl" + FS + "bin" + FS + "perl " + agentBaseDir + FS + "install" + FS + "oneoffs" + FS +"apply_NewOneoffs.pl  "+oraHome + " true";
		else
		command =  oraHome + FS + "perl" + FS + "bin" + FS + "perl  " +agentBaseDir + FS + "install" + FS + "oneoffs" + FS +"apply_NewOneoffs.pl "+oraHome + " true";

		 try
		  {
			exitStatus = execCommand(command, false, "");
		  }
		catch(Exception e)
		  {
			logger.log(Level.SEVERE, command+" failed with message="+e.getMessage());
			e.printStackTrace();
		  }
		logger.log(Level.INFO, command+" completed with status="+exitStatus);

		if(exitStatus != 0)
		 {
			logger.log(Level.SEVERE, command+" failed with status="+exitStatus);
			exitStatus = 0; //To prevent the failure of agent installation if oneoff patching fails.
		 }
		else
		{
			logger.log(Level.INFO, command+" completed with status="+exitStatus);
		}

		}

		}//for not shared agents only...
	

    // The agent is started only when both START_AGENT and b_doDiscovery are set. A failure leaves
    // a non-zero agentStartStatus and prints the manual start and target steps.
    if(startAgent)
    {
      String startCmd;
      if (PlatformInterface.IS_WINDOWS)
        startCmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat start agent";
      else
        startCmd =  state_dir + FS + "bin" + FS + "emctl start agent";

      if(discover)
      {
        logger.log(Level.INFO, "Executing the command:"+ startCmd);
        agentStartStatus = execCommand(startCmd, reqEnv, "");

      if(agentStartStatus != 0)
       {
         logger.log(Level.SEVERE, "emctl start agent command has failed with status" +agentStartStatus);
         logger.log(Level.INFO, "\nFollow the below steps to manually start the agent and add the host and agent targets:" +
                                "\n1. Start the agent by executing the command: "+state_dir + FS + "bin" + FS + "emctl start agent" + " \n 2. Add the targets by executing the command:" +state_dir + FS + "bin" + FS + "emctl config agent addinternaltargets");
         System.out.println("SEVERE: emctl start agent command has failed with status" +agentStartStatus + "\nFollow the below steps to manually start the agent and add the host and agent targets:" +
                                "\n1. Start the agent by executing the command: "+state_dir + FS + "bin" + FS + "emctl start agent" + " \n 2. Add the targets by executing the command:" +state_dir + FS + "bin" + FS + "emctl config agent addinternaltargets.");
       }
      }
    }
    // Adding internal targets also requires discovery and a zero last status. A failure is logged
    // with the manual commands and leaves exitStatus non-zero, which fails the run.
    if(exitStatus == 0 && agentStartStatus == 0)
    {
    if(PlatformInterface.IS_WINDOWS)
    {
      reqEnv = true;
      Cmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat config agent addinternaltargets";
    }
    else
    {
      reqEnv = false;
      Cmd = state_dir + FS + "bin" + FS + "emctl config agent addinternaltargets";
    } 

    if(discover)
    {
      logger.log(Level.INFO, "Executing emctl config agent command...");
      reportProgress(ResourceBundleManager.getString("GEN_INFO9"));
      logger.log(Level.INFO, ResourceBundleManager.getString("GEN_INFO8", new String[] {Cmd}));

      exitStatus = execCommand(Cmd, reqEnv,"");

      if(exitStatus != 0)
      {
        logger.log(Level.SEVERE, "emctl config agent command has failed with status=" +exitStatus);
        logger.log(Level.SEVERE, "emctl config agent addinternaltargets command has failed which means the agent and host targets will not be monitored." +
                                 " \nTo add the targets manually execute the command:" +state_dir + FS + "bin" + FS + "emctl config agent addinternaltargets." +
                                 "\n To configure the plugins run the following command: " +oraHome + FS + "perl" + FS + "bin" + FS + "perl " + oraHome + FS + "bin" + FS + "AgentPluginDeploy.pl " + "-oracleHome " + oraHome + " -agentDir " + agentBaseDir  + " -pluginIdsInfoFile " + plugFile + " -action configure" + " -emStateDir " + state_dir);
        System.out.println("SEVERE: emctl config agent addinternaltargets command has failed which means the agent and host targets will not be monitored." +
                               " \nTo add the targets manually execute the command:" +state_dir + FS + "bin" + FS + "emctl config agent addinternaltargets." +
                               "\n To configure the plugins run the following command: " +oraHome + FS + "perl" + FS + "bin" + FS + "perl " + oraHome + FS + "bin" + FS + "AgentPluginDeploy.pl " + "-oracleHome " + oraHome + " -agentDir " + agentBaseDir  + " -pluginIdsInfoFile " + plugFile + " -action configure" + " -emStateDir " + state_dir);
      }
      else
        logger.log(Level.INFO, "emctl config agent command was completed with status="+exitStatus);
    }
  }
    }
}
    //stopping the agent since START_AGENT is passed as false
    if(discover && !startAgent)
    {
      logger.log(Level.INFO, "START_AGENT was passed as false, hence stopping the agent.");

      if(PlatformInterface.IS_WINDOWS)
        Cmd = "cmd /c set NEED_EXIT_CODE=1&&" + state_dir + FS + "bin" + FS + "emctl.bat stop agent";
      else
        Cmd = state_dir + FS + "bin" + FS + "emctl stop agent";

      logger.log(Level.INFO, "Executing command:" + Cmd);
      exitStatus = execCommand(Cmd, reqEnv, "");
    } 
    }
    }
    // The final result uses only exitStatus, agentStartStatus and validateStatus. A step that
    // cleared proceed without leaving a non-zero exitStatus does not by itself fail the run.
    if(exitStatus != 0 || agentStartStatus != 0 || !validateStatus)
    {
      logger.log(Level.SEVERE, "Agent configuration has failed");
      completionStatus = false;
      reportProgress(ResourceBundleManager.getString("GEN_INFO11"));
    }
    if(exitStatus == 0 && agentStartStatus == 0 && validateStatus)
    {
      logger.log(Level.INFO, "Agent configuration is successful");
      completionStatus = true;
      reportProgress(ResourceBundleManager.getString("GEN_INFO10"));
    }

    logger.log(Level.INFO,"AgentConfiguration:agent configuration finished with status = " + completionStatus);
	
  }//end of try
    catch(PortHandlerException ex)
  {
	// Raised by the port handler or by execCommand. The run is reported as failed through
	// reportError and not rethrown, so startProcessing returns completionStatus false.
	String oops = "SEVERE: Agent configuration has failed while performing free port detection with the message:"+ex.getMessage();
	logger.log(Level.SEVERE, oops);
	System.out.println(oops);

	String reco = "Recommendation:  If there are no free ports available, then try any of the following actions:"+
				"\n1. Stop any processes that are using port 3872 or any port between 1830-1849, so that there is a port available for use by the agent."+
				"\n2. Check that the IP address and hostname for " + hostname +" are properly configured. "+
				"\n3. Check the /etc/services file to see if any services have pre-allocated the port 3872 and "+
				"all the ports between 1830-1849. If all ports have been pre-allocated, free up a port so that "+
				"it is available for use by the agent. \nOnce the port allocation issue has been resolved, reconfigure the agent with the command: "+
				"$ORACLE_HOME/sysman/install/agentDeploy.sh/bat AGENT_BASE_DIR=" + agentBaseDir + " -configOnly RESPONSE_FILE=<location of the response file>.";
	
  System.out.println(reco);
  logger.log(Level.INFO, reco);
	reportError(oops);
	ex.printStackTrace();
  }

  catch(Exception e)
  {
    // Any other failure, such as an IOException from getCanonicalPath or a non-numeric AGENT_PORT,
    // is logged and reported without being rethrown.
    String oops = "SEVERE: Agent configuration has failed with the exception:"+e.getMessage();
    e.printStackTrace();
		logger.log(Level.SEVERE, oops);

    String reco = "Recommendation:  Alternatively user can reconfigure the agent with the command: "+
    "$ORACLE_HOME/sysman/install/agentDeploy.sh AGENT_BASE_DIR=" + agentBaseDir + " -configOnly";
		System.out.println(oops);
    logger.log(Level.INFO, reco);
		reportError(oops);

  }
 }

    /**
   * This method verifies the http and https protocols of OMS by making a connection with empbs/genwallet url
   *
   * @param hostname - OMS host
   * @param port - OMS upload port.
   */

  public static int validateOMS(String hostname, String port)
  {
  // Probes http first, then https on the same port; the https result overrides the http one
  // whenever the https probe returns without an exception. Example: http returns port 4 and https
  // throws, so 0 is returned and perform chooses http. When both probes throw, the initial 1 is
  // returned.
  int portOut      = -1;
  int ret          = 1;

  String param = "http://" + hostname + ":" + port + "/empbs/genwallet";
  logger.log(Level.INFO, "Validating with http protocol ...");
  logger.log(Level.INFO, "URL framed is:" + param);
  try
  {
      GetSecPort gsp = new GetSecPort(param, false);
      portOut = gsp.getSecurePortForReturn();
      if(portOut < 0)
        ret = 2;
      else
        ret = 0;
  }
  catch(Exception e)
  {
    logger.log(Level.SEVERE,"Connection refused"+e.getMessage());
  }

  param = "https://" + hostname + ":" + port + "/empbs/genwallet";
  logger.log(Level.INFO, "Validating with https protocol ...");
  logger.log(Level.INFO, "URL framed is:" + param);

  try
  {

    GetSecPort gsp = new GetSecPort(param, false);
    portOut = gsp.getSecurePortForReturn();

    if(portOut < 0)
    {
      ret = 2;
    }
    else
    {
      ret = 3;
    }
  }

  catch(Exception e)
  {
    logger.log(Level.SEVERE,"Connection refused"+e.getMessage());
  }

  return new Integer(ret);
  }

     /**
   * This method executes the command and gobble the InputStream and ErrorStream from the process executed
   *
   * @param cmdStr - Command to be executed
   * @param passEnv - not used
   * @param password - If not empty, written to the standard input of the process.
   * @return status - exitStatus of the process executed.
   *
   */


   public  int execCommand(String cmdStr, boolean passEnv, String password)
                            throws PortHandlerException
  {
    // Starts at 1, which is returned when the process cannot be started or the wait is
    // interrupted.
    int exitStatus           = 1;
    boolean setPropertyFlag  = false;
    String errata = "";
    String cmd[]={"","","","","","",""};

    // setproperty commands are split on spaces only up to -value, so everything after
    // -value stays one argument. Other commands go through Runtime.exec(String), which splits on
    // any whitespace. indexOf > 0 requires the word to appear after the first character.
    if(cmdStr.indexOf("setproperty") > 0)
    {
      int valueIdx = cmdStr.indexOf(" -value ");
      cmd = cmdStr.split(" ", valueIdx > 0 ? cmdStr.substring(0, valueIdx).split(" ").length + 2 : 7);
      setPropertyFlag = true;
    }

	// Switches on StreamGobbler output parsing for this command and for all later ones.
	if(cmdStr.indexOf("listplugins") > 0)
    {
	  listPlugins = true;      
    }

    try
    {
      Runtime runtime = Runtime.getRuntime();
      Process process;
      if(setPropertyFlag)
        process = runtime.exec(cmd);
      else
        process = runtime.exec(cmdStr);
      StreamGobbler errorGobbler  = new StreamGobbler(process.getErrorStream(), "ERROR", logger);
      StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", logger);

      // Both streams are drained on their own threads before stdin is written, so a child that
      // fills its output pipes cannot block the wait.
      errorGobbler.start();
      outputGobbler.start();
      if(process != null)
      {
      //Support for Password passing
      if(password.length() > 0)
      {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        bw.write(password);
        bw.newLine();
        bw.flush();
        bw.close();
      }
        process.waitFor();
        // Each join is capped at two seconds, so output still being read after that is missing
        // from the collected text.
        errorGobbler.join(2000);
        outputGobbler.join(2000);

        errata = "STDERR=\n" + errorGobbler.getErrata();
        errata += ("\nSTDOUT=\n" + outputGobbler.getErrata());

      }
      exitStatus = process.exitValue();
    }

    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException intException)
    {
      //do nothing
    }
    return exitStatus;
  }

  /**
   * Initialized as a field, which Java runs after super(bundle) and before the constructor body,
   * so it already exists when fetchParameters adds to it.
   */
  private List badParams = new Vector();

  private void fetchParameters()
  {
    oraHome         = getParamString("ORACLE_HOME");
    agentPassedPort = getParamString("AGENT_PORT");
    agentPassedPort.trim();
    hostname        = getParamString("ORACLE_HOSTNAME");
    agentSrvcName   = getParamString("s_agentSrvcName");
    plugin_rspfile  = getParamString("PLUGIN_RSPFILE");
	plugin_rspfile.trim();
    discover        = getParamBool("b_doDiscovery");
    // On Windows, the base and instance paths pass through dirsplit to add a backslash after the
    // drive colon. An empty AGENT_INSTANCE_HOME leaves state_dir null, which perform then replaces
    // with the default.
    if(PlatformInterface.IS_WINDOWS)
    {
       String agentBaseDirwin = getParamString("AGENT_BASE_DIR");
       agentBaseDir = dirsplit(agentBaseDirwin);
       agentBaseDir.trim();
    
       String agentInstDir = getParamString("AGENT_INSTANCE_HOME");
       agentInstDir.trim();
       if(agentInstDir !=null && !agentInstDir.equals(""))
       state_dir = dirsplit(agentInstDir);
    }   
    else
    {
       agentBaseDir = getParamString("AGENT_BASE_DIR");
       state_dir = getParamString("AGENT_INSTANCE_HOME");
    }

    hostname.trim();
    // The host name falls back from ORACLE_HOSTNAME to s_hostname, and then to the full host name
    // from OiixNetOps.
    if(hostname == null || hostname.equals(""))
      hostname = getParamString("s_hostname");
    if(hostname == null || hostname.equals(""))
      hostname = OiixNetOps.getFullHostName();
    omsHost        = getParamString("OMS_HOST");
    agentRegPwdRaw = getParamString("AGENT_REGISTRATION_PASSWORD"); 
   
    agentRegPwdRaw.trim();
    // A plain AGENT_REGISTRATION_PASSWORD wins; otherwise the encrypted s_encrSecurePwd is
    // decoded.
    if(agentRegPwdRaw != null && !agentRegPwdRaw.equals(""))
      agentRegPwd = agentRegPwdRaw;
    else
      agentRegPwd    = getParamStringDecrypted("s_encrSecurePwd");
    agentRegPwd.trim();
    startAgent     = getParamBool("START_AGENT");
    secureAgent    = getParamBool("b_secureAgent");
    chainInstall   = getParamBool("b_chainedInstall");
    forceConfigure = getParamBool("b_forceConfigure");
    skipValidation = getParamBool("b_skipValidation");
    sharedAgents   = getParamBool("b_sharedAgents");
    EM_UPLOAD_PORT = getParamString("EM_UPLOAD_PORT");
    forceDefaultPort = getParamBool("b_forceAgentDefaultPort");
    staticPortsini = getParamString("s_staticPorts");
    propFile       = getParamString("PROPERTIES_FILE");

    if(badParams.size() > 0)
    {
      return;
    }
  }
  private String dirsplit(String tmp)
  {
    System.out.println("value passed to dir split"+tmp);
    String delimiter = ":";
    String statedir = "";
    String temp[] = {"",""};
    try
    {
    if(tmp != null || tmp.length() != 0)
    {
    // Splits at colons and keeps only the first two parts. C:agent becomes C:\agent, while
    // C:\agent is returned unchanged because its second part already starts with a backslash. An
    // input without a colon has no second part, so the exception is caught and an empty string is
    // returned.
    temp = tmp.split(delimiter);
    String start = "\\";
    System.out.println("length of temp is"+temp.length);
    if(temp[1].toString().startsWith(start))
    {
     return tmp;
    }
    statedir = temp[0].toString() + delimiter + start + temp[1].toString();
    }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    System.out.println("Return value:"+statedir);
    return statedir;
  }


  /**
   * This method retrieve the service name from emctl.bat file
   *  
   * @param emctlLoc - emctl.bat file
   *
   */

  public static String getServiceName(String emctlLoc)
  {
   // Scans non-comment lines for AGENT_SERVICE_NAME= at a position after the start of the line,
   // takes the trimmed text after the first =, and drops its last character. The last matching
   // line wins: set AGENT_SERVICE_NAME=svc1x gives svc1. Read errors are logged and the name found
   // so far is returned.
   String agentServiceName = "";
   String line = "";
   int idx = 0;
   String strSplit[]={"",""};

   try
   {
     FileInputStream fis1 = new FileInputStream(emctlLoc);
     DataInputStream in1 = new DataInputStream(fis1);
             while(in1.available() != 0)
         {
           line = in1.readLine();
           if (!line.startsWith("#"))
           { 
             idx = line.indexOf("AGENT_SERVICE_NAME=");
             if(idx > 0)
             {
             logger.log(Level.INFO, "Line selected:"+line);
             strSplit = line.split("=",2);
             logger.log(Level.INFO, "Value selected:"+strSplit[1]);
             strSplit[1] = strSplit[1].trim();
             agentServiceName = strSplit[1].substring(0,strSplit[1].length()-1);
             logger.log(Level.INFO, "Agent service name retrieved:"+agentServiceName);
             }
           }
         }
     in1.close();
   }
   catch(Exception e)
   {
    logger.log(Level.INFO,"Exception message:"+e.getMessage()); 
   }
   return agentServiceName;
  }

  public String getParamString(String prmName)
  {
    try
    {
      // Looks the parameter up by reference. No data, or the literal NO_VALUE, becomes an empty
      // string; a lookup failure records the name in badParams and also returns an empty string.
      IParameter parameter = aggregate.getParameter(aggregate.getParameterReference(prmName));
      if(parameter.getParameterStatus().equals(ParameterStatus.NO_DATA))
        return("");
      String value = parameter.getValueAsSimplestString().trim();
      return value.equals("NO_VALUE") ? "" : value;
    }
    catch(CfwException ce)
    {
      badParams.add(prmName);
      return("");
    }
  }

  private static String decrypt(String passwd)
  {
    // An empty input returns empty. Otherwise Formatter converts the input into a string array
    // whose parts are joined in order, and a conversion failure returns whatever was joined so
    // far.
    if(passwd != null && (passwd.length() == 0))
      return "";
    String pwd = "";
    try
    {
      String[] t = Formatter.hexArrayStringMD5ToNormalStringArray(passwd);
      for(int i=0; i < t.length; i++)
        pwd += t[i];
    }
    catch (Exception ignore)
    {
      logger.log(Level.INFO, "AgentConfiguration:decrypt:failed to decrypt, ignored="+ignore.getMessage());
    }
    return pwd;
  }

  public String getParamStringDecrypted(String prmName)
  {
    String encrypted = getParamString(prmName);
    return decrypt(encrypted);
  }

  public boolean getParamBool(String prmName)
  {
    try
    {
      // Same lookup as getParamString; no data or a failed lookup gives false.
      IParameter parameter = aggregate.getParameter(aggregate.getParameterReference(prmName));
      if(parameter.getParameterStatus().equals(ParameterStatus.NO_DATA))
        return(false);
      return parameter.getValueAsSimplestBoolean();
    }
    catch(CfwException ce)
    {
      badParams.add(prmName);
      return(false);
    }
  }

  /**
   * @return true if the plugin is aborting
   */
  boolean isAborting()
  {
    // Read by RunPlug.run before it calls perform.
    return isAborting;
  }

  /**
   * @return true if the plugin is running
   */
  boolean isRunning()
  {
    return isRunning;
  }
  
  /**
   * @param is true to cause the plugin to be running
   */
  public void setRunning(boolean is)
  {
    isRunning = is;
  }

  public  String[] getCfgEnvArray()
  {
      String[] cfmEnv = new String[0];
                    
      // Framework environment entries are split at the first = into a Properties map, so a
      // repeated name keeps its last value.
      cfmEnv = getEnv().toStringArray();
      Properties p = new Properties();
      int i=0;

      for(int j =0; j < cfmEnv.length; j++) {
        int index = cfmEnv[j].indexOf('=');
        String key = cfmEnv[j].substring(0, index);
        String value = cfmEnv[j].substring(index+1);

        if (!key.equals(null) && !value.equals(null)) {
          p.setProperty(key, value);
        }
      }

      Enumeration propNames = p.propertyNames();
      String envp[];
      if (PlatformInterface.IS_WINDOWS) {
        envp = new String[p.size()+2];
      }else {
        envp = new String[p.size()+1];
      }

      while(propNames.hasMoreElements())
      {
        String curPropName = (String)propNames.nextElement();
        String curPropValue = p.getProperty(curPropName);
        if (PlatformInterface.IS_WINDOWS ) {
            String sysroot = "%SystemRoot%" ;
                        
            // On Windows, each Path entry containing %SystemRoot% has it replaced by the
            // SystemRoot value, and every entry is rejoined with a trailing semicolon. With
            // SystemRoot C:\W, the Path %SystemRoot%\system32;D:\x becomes C:\W\system32;D:\x;.
            if (curPropName.equalsIgnoreCase("Path") &&
               curPropValue.indexOf(sysroot) > -1) {
                StringTokenizer sysToken = new StringTokenizer(curPropValue,";");
                String pathValue = "";
                while(sysToken.hasMoreTokens()) {
                        String tokValue = ((String)sysToken.nextToken()).trim();
                        int sysrootidx = tokValue.indexOf(sysroot);

                        if (sysrootidx > -1) {
                                tokValue = tokValue.substring(0,sysrootidx) + p.getProperty("SystemRoot") + tokValue.substring(sysrootidx+sysroot.length());
                        }
                        pathValue += tokValue + ";";
                }
                curPropValue = pathValue;
               }
        }
        envp[i++] = curPropName +"="+ curPropValue;
    }
    // NEED_EXIT_CODE=1 is always added after the copied entries.
    envp[i]="NEED_EXIT_CODE=1";

    return envp;
  } 

  /**
   * Worker thread for one invoke. The constructor names it with the aggregate's self ID and starts
   * it immediately, and run calls perform while holding the plug-in's monitor, unless an abort is
   * pending.
   */
  class RunPlug extends Thread
  {
    AgentConfiguration plugIn;
    boolean running = false;
    /**
     * Keeps only the message of a failure; startProcessing turns it back into an Exception.
     */
    String exceptionRaised = null;
    
    String getException()
    {
      return exceptionRaised;
    }
    RunPlug(AgentConfiguration plugIn)
    {
      super(plugIn.aggregate.getSelfID());
      this.plugIn = plugIn;
      running = true;
      start();
    }
    public void run()
    {
      synchronized(plugIn)
      {
        try
        {
          if(!plugIn.isAborting() && plugIn.isRunning())
          {
            plugIn.perform();  
          }
        }
        catch (InterruptedException ie) 
        {
          logger.log(Level.INFO,"InterruptedException to abort=" + ie.getMessage());
          // An interrupt during abort ends the thread quietly; otherwise the interrupt is only
          // logged.
          if(plugIn.isAborting())
          {
            return;
          }
        }
        catch (Exception processException) 
        {
          logger.log(Level.INFO,processException.getMessage());
          exceptionRaised = processException.getMessage();
        }
        catch (Throwable bad)
        {
          // Errors are printed and recorded like exceptions, so the caller still sees a failure.
          bad.printStackTrace(System.out);
          logger.log(Level.WARNING,"Throwable thrown:"+bad.getMessage());
          exceptionRaised = bad.getMessage();
        }
      }
    }
  }

  /**
   * Drains one process stream line by line into data until end of stream, logging each line when a
   * logger was given.
   */
  class StreamGobbler extends Thread
  {
    InputStream is;
    String type;
    String data = "";
    CfmLogger logger = null;
    
    StreamGobbler(InputStream is, String type)
    {
      this.is = is;
      this.type = type;
    }
	    
    StreamGobbler(InputStream is, String type, CfmLogger logger)
    {
      this.is = is;
         this.type = type;
         this.logger = logger;
    }    
    
    String getErrata()
    {
      return data;
    }
    
    public void run()
    {
      try
      {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line=null;
        while ( (line = br.readLine()) != null)
        {

			// In listplugins mode, lines starting with oracle. are split into at most three
			// whitespace fields, and the first and third fields decide whether ohAgent or
			// ohDiscovery is set.
			if(listPlugins)
			{
				logger.log(Level.INFO,line);

				if(line.startsWith("oracle."))
				{
					String plugins[] = line.split("\\s+", 3);
					if(plugins[0].contains("oracle.sysman.oh") && plugins[2].contains("oracle.sysman.oh.agent") )
					{
						ohAgent = true;
						logger.log(Level.INFO,"OH monitoring plugin found.");
					}
					if(plugins[0].contains("oracle.sysman.oh") && plugins[2].contains("oracle.sysman.oh.discovery"))
					{
						ohDiscovery = true;
						logger.log(Level.INFO,"OH discovery plugin found.");
					}
				}
			}
			
          if(logger != null)
          {
            logger.log(Level.INFO, line);
          // Each line is stored with a leading newline, so data starts with a newline whenever
          // there is any output.
          data += "\n"+line;
          }
          else
            data += "\n"+line;
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();  
      }
    }
  }

public void postInstall(String oraclehome)
	throws PortHandlerException
{
	// Applies the ORACLE_HOME token to the home's agentPostInstall.sh, using it as both source and
	// target, then runs the script. A non-zero status is only logged here, but it stays in
	// exitStatus.
	String postscript = oraclehome + FS + "sysman" + FS + "install" + FS + "agentPostInstall.sh";
	InstantiateFile post = new InstantiateFile(logger);
	post.instantiateFile(postscript, postscript, ORACLE_HOME, oraclehome);
	exitStatus = execCommand(postscript, false, "");
	if(exitStatus == 0)
		logger.log(Level.INFO, "Post Install Actions completed");
	else
		logger.log(Level.INFO, "Post Install Actions exitted abnormally,please check the cause and run the script"+ postscript + "at the end");
}
  
}//end of AgentConfiguration
