/*
 * Detects the host platform and snapshots the process environment when the class loads. It then
 * builds OS-specific command and environment arrays for emctl, emdeploy, opmnctl, java and perl,
 * and runs commands while logging their output. getEnvVars both reads the environment through a
 * shell and sets PLATFORM, so every platform test depends on it having run. On Windows the class
 * also creates and deletes agent services with nmesrvops and mirrors their settings under a
 * registry key.
 */
package oracle.sysman.agent.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixRegistryOps;

public class PlatformInterface
{
	static String PERL5LIB = null;
	static String LDLIB = null;
	/**
	 * Starts as LINUX and is overwritten by getEnvVars, which runs inside the environment
	 * initialiser on the next line.
	 */
	public static int PLATFORM = PlatformInterface.LINUX; /*Default Platform is Linux*/
	/**
	 * While this array is built, onWindows still holds its default false, so getEnvArray's Path
	 * rewrite is not applied to it; every emctl environment copies this snapshot.
	 */
	static String[] environment = getEnvArray();
	static boolean onWindows = PlatformInterface.PLATFORM == PlatformInterface.WINDOWS;
	public final static int UNIX = 0;
	public final static int LINUX = 1;
	public final static int WINDOWS = 2;
	/**
	 * Declared after environment, so like onWindows it sees the platform chosen by getEnvVars, and
	 * being final it never changes afterwards.
	 */
	public static final boolean IS_WINDOWS = (PlatformInterface.PLATFORM == PlatformInterface.WINDOWS);

	/**
	 * Runs the environment-listing command for the detected OS and splits each line at its first
	 * '=', so "A=b=c" gives key A and value "b=c". A line without '=' is skipped; any other
	 * failure is swallowed, and the properties read so far are returned.
	 */
	private static Properties getEnvVars()
	{
		Process p = null;
		Properties envVars = new Properties();
		try
		{
			Runtime r = Runtime.getRuntime();
			String OS = System.getProperty("os.name").toLowerCase();
			// Windows 9x is tested first because it needs command.com; any other Windows name, or
			// any name containing "nt", uses cmd.exe.
			if(OS.indexOf("windows 9") > -1)
			{
				PlatformInterface.PLATFORM = PlatformInterface.WINDOWS;
				p = r.exec("command.com /c set");
			}
			else if((OS.startsWith("windows")) || (OS.indexOf("nt") > -1) || (OS.indexOf("windows 2000") > -1)
					|| (OS.indexOf("windows xp") > -1))
			{
				PlatformInterface.PLATFORM = PlatformInterface.WINDOWS;
				p = r.exec("cmd.exe /c set");
			}
			else if(OS.indexOf("linux") > -1)
			{
				PlatformInterface.PLATFORM = PlatformInterface.LINUX;
				p = r.exec("env");
			}
			else
			{
				PlatformInterface.PLATFORM = PlatformInterface.UNIX;
				p = r.exec("env");
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while((line = br.readLine()) != null)
			{
				int idx = line.indexOf('=');
				if(idx < 0)
					continue;
				String key = line.substring(0, idx);
				String value = line.substring(idx + 1);
				envVars.setProperty(key, value);
			}
		}
		catch(Exception e)
		{
		}
		return envVars;
	}

	/*Reads and returns all the Environment Variables*/
	public static String[] getEnvArray()
	{
		return getEnvArray(null);
	}

//For addnl env value passing
	public static String[] getEnvArray(String[] envPassed)
	{
		// Starts from a fresh read of the environment; envPassed entries override or add names
		// only when they split into exactly two parts, so "A=1" applies while "A=1=2" and "A=" are
		// skipped.
		String[] envp = new String[0];
		Properties p = getEnvVars();
		if(envPassed != null)
		{
			if(envPassed.length != 0)
			{
				for(int j = 0; j < envPassed.length; j++)
				{
					String[] array = envPassed[j].split("=");
					if(array != null && array.length == 2)
					{
						p.setProperty(array[0], array[1]);
					}
				}
			}
		}
		Enumeration propNames = p.propertyNames();
		// Sized after the overrides are applied, plus one slot, so NEED_EXIT_CODE=TRUE lands
		// exactly in the last index.
		envp = new String[p.size() + 1];
		int i = 0;
		while(propNames.hasMoreElements())
		{
			String curPropName = (String) propNames.nextElement();
			String curPropValue = p.getProperty(curPropName);
			if(onWindows)
			{
				String sysroot = "%SystemRoot%";
				// A Windows Path containing %SystemRoot% is rebuilt entry by entry with that token
				// replaced by the SystemRoot value; 12 is the literal's length. With SystemRoot
				// C:\Windows, "%SystemRoot%\system32" becomes "C:\Windows\system32;", and every
				// entry gains a trailing ';'.
				if(curPropName.equalsIgnoreCase("Path") && curPropValue.indexOf(sysroot) > -1)
				{
					StringTokenizer sysToken = new StringTokenizer(curPropValue, ";");
					String pathValue = "";
					while(sysToken.hasMoreTokens())
					{
						String tokValue = sysToken.nextToken().trim();
						int sysrootidx = tokValue.indexOf(sysroot);
						if(sysrootidx > -1)
						{

							tokValue = tokValue.substring(0, sysrootidx) + p.getProperty("SystemRoot")
									+ tokValue.substring(sysrootidx + 12);
						}
						pathValue = pathValue + tokValue + ";";
					}
					curPropValue = pathValue;
				}
			}
			envp[i++] = curPropName + "=" + curPropValue;
		}
		envp[i] = "NEED_EXIT_CODE=TRUE";
		return envp;
	}

	/*Gets the environment for EMCTL with ORACLE_SID set*/
	public static String[] getEMCTLEnv(String localSid)
	{
		// The environment is always built, since useEnv is true here, and ORACLE_SID=localSid is
		// the final entry.
		return mkEnv(true, localSid);
	}

	/**
	 * True only for text Integer.parseInt accepts, so null, empty text, decimals and values
	 * outside int range give false.
	 */
	public static boolean isANumber(String s)
	{
		try
		{
			Integer.parseInt(s);
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Reads key=value lines, trimming both parts and skipping blank lines and lines starting with
	 * '#' or '---'; "port = 1234" stores key "port" with value "1234". Text after a second '=' is
	 * dropped, and a line without '=' throws, which is rethrown as a plain Exception carrying only
	 * the message.
	 */
	public static Properties loadPortsFromPropertyFile(String srcFile) throws Exception
	{
		Properties portProps = new Properties();
		try
		{
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new FileReader(new File(srcFile)));
			}
			catch(FileNotFoundException fne)
			{
				fne.printStackTrace();
				throw fne;
			}

			try
			{
				String currentLine;
				while((currentLine = br.readLine()) != null)
				{
					currentLine = currentLine.trim();
					if(!(currentLine.startsWith("#")) && !(currentLine.startsWith("---")) && !(currentLine.equals(""))
							&& !(currentLine.length() == 0))
					{
						String[] temp = currentLine.split("=");
						portProps.setProperty(temp[0].trim(), temp[1].trim());
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		return portProps;
	}

	public static String[] getEMDeployCmd(String oracleHome)
	{
		String[] command = {};
		return mkDeployCmd(command, oracleHome);
	}

	/**
	 * Every mk*Cmd helper uses one layout: on Windows "CMD", "/C" and the executable fill slots
	 * 0-2 and the arguments start at 3; elsewhere the executable is slot 0 and the arguments start
	 * at 1. Here ".bat" is appended on Windows.
	 */
	private static String[] mkDeployCmd(String[] command, String oracleHome)
	{
		String[] cmdArray = null;
		String exec = oracleHome + File.separator + Constants.EMDEPLOY;
		if(onWindows)
			exec = exec + ".bat";

		if(onWindows)
		{
			cmdArray = new String[command.length + 3];
			cmdArray[0] = "CMD";
			cmdArray[1] = "/C";
			cmdArray[2] = exec;

			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 3] = command[i];
			}
		}
		else
		{
			cmdArray = new String[command.length + 1];
			cmdArray[0] = exec;
			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 1] = command[i];
			}
		}
		return cmdArray;
	}

	/*Gets the java command that runs the additional args jar, for the client or the oms*/
	public static String[] getAdditionalCmd(String oracleHome, String serverOrClient)
	{
		// Any value other than "oms" gives the client form with -install_dir set to oracleHome's
		// bin; "oms" passes -oracle_home instead. ADTNL_ARGS is appended to oracleHome with no
		// separator added.
		String fs = File.separator;
		String[] command = { "-jar", (oracleHome + Constants.ADTNL_ARGS), "client",
				("-install_dir=" + oracleHome + File.separator + "bin") };
		if(serverOrClient.equals("oms"))
		{
			command = new String[] { "-jar", (oracleHome + Constants.ADTNL_ARGS), "oms",
					("-oracle_home=" + oracleHome) };
		}

		return mkAdnlCmd(command, oracleHome);
	}

	private static String[] mkAdnlCmd(String[] command, String oracleHome)
	{
		String[] cmdArray = null;
		String java = oracleHome + Constants.JAVA_CMD;
		if(onWindows)
		{
			java = oracleHome + Constants.JAVA_CMDW;
		}
		if(onWindows)
		{
			cmdArray = new String[command.length + 3];
			cmdArray[0] = "CMD";
			cmdArray[1] = "/C";
			cmdArray[2] = java;

			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 3] = command[i];
			}
		}
		else
		{
			cmdArray = new String[command.length + 1];
			cmdArray[0] = java;
			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 1] = command[i];
			}
		}
		return cmdArray;
	}

	/*Gets the perl command that precompiles the JSP's*/
	public static String[] getJspCmd(String oracleHome)
	{
		String[] command = { oracleHome + File.separator + Constants.PRECOMPJSP,
				oracleHome + File.separator + Constants.PRECOMP_ARG };
		return mkJspCmd(command, oracleHome);
	}

	private static String[] mkJspCmd(String[] command, String oracleHome)
	{
		String[] cmdArray = null;
		String perl = oracleHome + Constants.PERL;
		if(onWindows)
			perl = oracleHome + Constants.WPERL;

		if(onWindows)
		{
			cmdArray = new String[command.length + 3];
			cmdArray[0] = "CMD";
			cmdArray[1] = "/C";
			cmdArray[2] = perl;

			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 3] = command[i];
			}
		}
		else
		{
			cmdArray = new String[command.length + 1];
			cmdArray[0] = perl;
			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 1] = command[i];
			}
		}
		return cmdArray;
	}

	public static String[] getOpmnCmd(String command, String oracleHome)
	{
		// The command is passed as one argument, so "status" yields [opmnctl path, "status"]
		// outside Windows.
		return mkOpmnCmd(new String[] { command }, oracleHome);
	}

	private static String[] mkOpmnCmd(String[] command, String oracleHome)
	{
		String[] cmdArray = null;
		String exec = oracleHome + File.separator + Constants.OPMNCTL;
		if(onWindows)
		{
			cmdArray = new String[command.length + 3];
			cmdArray[0] = "CMD";
			cmdArray[1] = "/C";
			cmdArray[2] = exec;

			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 3] = command[i];
			}
		}
		else
		{
			cmdArray = new String[command.length + 1];
			cmdArray[0] = exec;
			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 1] = command[i];
			}
		}

		return cmdArray;
	}

	/*Gets the Entire EMCTL Command with oracle home*/
	public static String[] getEMCTLCmd(String command, String oracleHome)
	{
		// Splits on single spaces, so "status agent" becomes [oracleHome/EMCTL_UNIX, "status",
		// "agent"] on Unix; two adjacent spaces produce an empty argument.
		String[] args = command.split(" ");
		return mkCmd(args, oracleHome);
	}

	/* constructs, the entire command array for emctl*/
	private static String[] mkCmd(String[] command, String oracleHome)
	{
		String[] cmdArray = null;
		String EMCTL = Constants.EMCTL_UNIX;
		if(onWindows)
			EMCTL = Constants.EMCTL_WINDOWS;

		if(onWindows)
		{
			cmdArray = new String[command.length + 3];
			cmdArray[0] = "CMD";
			cmdArray[1] = "/C";
			cmdArray[2] = oracleHome + File.separator + EMCTL;

			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 3] = command[i];
			}
		}
		else
		{
			cmdArray = new String[command.length + 1];
			cmdArray[0] = oracleHome + File.separator + EMCTL;
			for(int i = 0; i < command.length; i++)
			{
				cmdArray[i + 1] = command[i];
			}
		}
		return cmdArray;
	}

	/* constructs, the entire ENV for emctl*/
	/* when useEnv is false, null is returned*/
	private static String[] mkEnv(boolean useEnv, String localSid)
	{
		// With useEnv false this returns null; otherwise the list fills every slot but the last,
		// which takes ORACLE_SID, after any ORACLE_SID already in the snapshot.
		String sid = "ORACLE_SID" + "=" + localSid;
		List envList = null;
		String[] envp = null;
		if(useEnv == true)
		{
			envList = getEMCTLEnvList();
			envp = new String[envList.size() + 1];
			envList.toArray(envp);
			envp[envp.length - 1] = sid;
		}

		return envp;
	}

	/**
	 * Copies the class-load snapshot and appends PATH, NEED_EXIT_CODE=1 and TZ when set, plus
	 * WINDIR and SystemRoot on Windows, so some names appear twice, for example NEED_EXIT_CODE
	 * with TRUE and 1. Values come from getEnvVar, so an unset variable other than TZ is written
	 * as the text "null".
	 */
	static List getEMCTLEnvList()
	{
		ArrayList envList = new ArrayList();
		for(int i = 0; i < environment.length; i++)
		{
			envList.add(environment[i]);
		}
		if(onWindows)
		{
			envList.add("WINDIR" + "=" + getEnvVar("WINDIR"));
			envList.add("SystemRoot" + "=" + getEnvVar("SystemRoot"));
		}
		envList.add("PATH" + "=" + getEnvVar("PATH"));


		envList.add("NEED_EXIT_CODE=1");
		if(getEnvVar("TZ") != null)
			envList.add("TZ" + "=" + getEnvVar("TZ"));

		/* the system property takes precedence over the environment variable */
		String value = System.getProperty("ORACLE_HOSTNAME");
		// Added only when non-empty, and the system property wins over the environment value.
		if(value != null && value.length() > 0)
			envList.add("ORACLE_HOSTNAME" + "=" + value);
		else
		{
			value = getEnvVar("ORACLE_HOSTNAME");
			if(value != null && value.length() > 0)
				envList.add("ORACLE_HOSTNAME" + "=" + value);
		}

		return envList;
	}

	static Properties allEnvs = null;

	/**
	 * Null or empty names return null without filling the cache. The first real lookup runs
	 * getEnvVars, which also sets PLATFORM again; later lookups reuse that result, so later
	 * environment changes are not seen.
	 */
	static String getEnvVar(String name)
	{
		if(name == null || name.length() == 0)
		{
			return null;
		}
		if(allEnvs == null)
		{
			allEnvs = getEnvVars();
		}
		return allEnvs.getProperty(name);
	}

	public static boolean executeCommand(String command, Logger logger)
	{
		return executeCommand(command, logger, null, null);
	}

	public static boolean executeCommand(String command, Logger logger, String[] input)
	{
		return executeCommand(command, logger, input, null);
	}

	/**
	 * Writes each non-null input entry as a line to the child's standard input and captures stdout
	 * and stderr on two StreamPipeThread threads. Returns true only for exit value 0; any
	 * exception, including a failed start, gives false. The finally block logs non-empty captured
	 * text and destroys the process.
	 */
	public static boolean executeCommand(String command, Logger logger, String[] input, String[] envp)
	{
		Process proc = null;
		StreamPipeThread sptOut = null;
		StreamPipeThread sptErr = null;
		StringWriter subOutWriter = new StringWriter();
		StringWriter subErrWriter = new StringWriter();
		String[] envpArray = null;
		// getEnvArray always returns an array, so the child gets the freshly read environment, the
		// envp overrides and NEED_EXIT_CODE=TRUE.
		envpArray = getEnvArray(envp);
		Runtime rt = Runtime.getRuntime();
		try
		{
			if(envpArray == null)
			{
				proc = rt.exec(command);
			}
			else
			{
				proc = rt.exec(command, envpArray);
			}
			if(proc == null)
				return false;
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
			if(input != null)
			{
				for(int i = 0; i < input.length; i++)
				{
					if(input[i] != null)
					{
						bw.write(input[i]);
						bw.newLine();
					}
				}
			}
			// Closing the writer signals end of input, so a child that reads standard input does
			// not wait for more.
			bw.close();
			sptOut = new StreamPipeThread(new InputStreamReader(proc.getInputStream()), subOutWriter);
			sptOut.start();
			sptErr = new StreamPipeThread(new InputStreamReader(proc.getErrorStream()), subErrWriter);
			sptErr.start();
			int exitValue = proc.waitFor();
			logger.log(Level.INFO, "Exit value " + exitValue);

			try
			{
				// The threads are joined after the exit value is known so the StringWriters hold
				// everything before they are logged.
				sptOut.join();
				sptErr.join();
			}
			catch(InterruptedException e)
			{
			}
			try
			{
				subOutWriter.close();
				subErrWriter.close();
			}
			catch(Exception e)
			{
			}

			if(exitValue != 0)
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if(proc != null)
			{
				// Output is logged even when false is returned, always with the "AgentUpgradeMain"
				// prefix.
				String subOutStr = subOutWriter.toString();
				String subErrStr = subErrWriter.toString();
				if(subOutStr != null && !(subOutStr.equals("")))
					logger.log(Level.INFO, "AgentUpgradeMain " + subOutStr);
				if(subErrStr != null && !(subErrStr.equals("")))
					logger.log(Level.INFO, "AgentUpgradeMain " + subErrStr);
				proc.destroy();
			}
		}
	}
	
	/**
	 * Creates an auto-start agent service and records its homes and settings under the SYSMAN
	 * registry key. When viewflag is set and a key for this name exists, the old service is
	 * deleted first; a failed delete is only logged. Returns false if the create command fails or
	 * any registry step throws, and the created service is left in place in that case.
	 */
	public static boolean createWindowsService(String agentSrvcName, String oracleHome, Logger logger,String instanceHome, boolean viewflag)
		{
			try{
		        String serviceName = agentSrvcName;
		        if (viewflag&&OiixRegistryOps.RegKeyExists("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+serviceName))
		        {
		            System.out.println("Deleting service agentSrvcName if exist any...");
		            if(deleteWindowsService(agentSrvcName, oracleHome, logger,instanceHome))
		            {
		            	logger.info("Successfully deleted service " + serviceName + "\n");
		            	System.out.println("Successfully deleted service "+ serviceName+"\n");
		            }
		            else
		            {
		            	logger.info("Failed in deleting service " + serviceName + "\n");
		            	System.out.println("Failed in deleting service "+ serviceName+"\n");
		            }
		        }
			System.out.println("servicname is:"+serviceName);
		    String executable =oracleHome+File.separator+"bin"+File.separator+"nmesrvc.exe ";
			if(!createWindowsService(oracleHome, serviceName,executable ,"auto", logger ))	
			{
				logger.info("Failed in creating service " + serviceName + "\n");
				return false;
			}
			
			logger.info("Successfully created service " + serviceName + "\n");
			
			try{
				// The parent SYSMAN key is created before the per-service key beneath it.
				OiixRegistryOps.RegCreateKey("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN");
				OiixRegistryOps.RegCreateKey("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName);
				}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while creating the registry entry for the agent service:"+agentSrvcName);
				logger.log(Level.SEVERE,"Exception Message:"+ e.getMessage());
				return false;
			}
			try{
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "EMDROOT", oracleHome);
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "EMSTATE", instanceHome);
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "ORACLE_HOME", oracleHome);
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "TIMEOUT", "15");
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "TRACE_LEVEL", "16");
				OiixRegistryOps.RegSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "CONSOLE_CFG", "agent");
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while setting the value for EMDROOT for the agent service:"+agentSrvcName);
				logger.log(Level.SEVERE,"Exception Message:"+ e.getMessage());
				return false;
			}
		}
	    catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while creating the agent service:"+ e.getMessage());
				return false;
			}
		    	return true;
		 }
	
	 /**
	  * Runs "cmd /c <oraHome>\bin\nmesrvops create <serviceName> <executable> <mode>" and returns
	  * whether it exited with 0.
	  */
	 public static boolean createWindowsService(String oraHome,String serviceName,String executable ,String mode, Logger logger)
	 {
		 String cmd;
		    try
		    {
		        cmd = "cmd /c "+oraHome+File.separator+"bin"+File.separator+"nmesrvops create " + serviceName +" "+executable+" "+ mode;
		        System.out.println("service cmd is:"+cmd);
		        return executeCommand(cmd,logger,null);
		    }
		    catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while creating the agent service:"+ e.getMessage());
				return false;
			}
	}
	
	/**
	 * Runs nmesrvops delete without checking its result, then unsets the six values
	 * createWindowsService sets and deletes the per-service key. Returns true unless a registry
	 * call throws, so a failed service delete alone still yields true.
	 */
	public static boolean deleteWindowsService(String agentSrvcName, String oracleHome, Logger logger, String instanceHome)
	 { 
		String serviceCommandDelete =  "cmd /c "+ oracleHome +File.separator+"bin"+File.separator+ "nmesrvops.exe"
				+" delete "+ agentSrvcName;
		try
		{
	        System.out.println("Executing the command:" +  serviceCommandDelete);
	        logger.log(Level.INFO,"Executing the command:" +  serviceCommandDelete);
	        executeCommand(serviceCommandDelete,logger,null);
	        OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "EMDROOT", oracleHome);
	        OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "EMSTATE", instanceHome);
	        OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "ORACLE_HOME", oracleHome);
			OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "TIMEOUT", "15");
			OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "TRACE_LEVEL", "16");
			OiixRegistryOps.RegUnSetValue("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName, "CONSOLE_CFG", "agent");
	        OiixRegistryOps.RegDeleteKey("HKEY_LOCAL_MACHINE", "SOFTWARE\\ORACLE\\SYSMAN\\"+agentSrvcName);
			return true;
		}
		
		 catch(Exception e){
				logger.log(Level.SEVERE,"Exception occured while deleting the agent service:"+ e.getMessage());
				return false;
			}
		
	 }
	
	
}
