/*
 * Runs a fresh agent install. With "ORACLE_HOME_NAME" as the first argument, it only prints the
 * default home name derived from ORAHOME and exits. Otherwise it stores the three home paths and
 * the emctl location in AgentInstaller's static fields. It then runs response-file parsing, log
 * setup, root-script creation and agent configuration there, in that fixed order.
 */
package oracle.sysman.agent.installer;

import java.io.File;

import oracle.sysman.agent.util.PlatformInterface;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;

/** 
 * <PRE>
 * Description  Performs the following 
 *      1 . Parse the response file 
 *      2 . Sets the log location 
 *      3 . Creates the RootScripts 
 *      4 . Performs the configuration of the agent 
 * Arguments :  
 *  args[0] - AgentHome (Oracle Home) or Agent install Home 
 *  args[1] - AgentInstance Home or AgentState Dir 
 *  args[2] - AgentBaseDirectory which is the parent directory 
 * If args[0] is ORACLE_HOME_NAME, only the default home name is printed.
 * </PRE> 
 */

public class AgentFreshInstaller {
  public static String FS = File.separator;
  public static String ORAHOME = "agent13c";

  public static void main(String args[]) {
    // The name query is checked first so it needs only one argument; the install path reads
    // args[1] and args[2] without a length check.
    if (args[0].equals("ORACLE_HOME_NAME")) {
      System.out.print(NextGenInventoryUtil.getDefaultHomeName(ORAHOME));
      System.exit(0);
    }
      System.out.println("The AgentFreshInstaller is starting now");
      String oraHome = args[0];
      String instHome = args[1];
      String agentBaseDir = args[2];

      System.out.println("Oraclehome : .." + oraHome);
      System.out.println("InstanceHome : " + instHome);
      System.out.println("Agent Base Directory : " + agentBaseDir);

      // These static fields are shared state that the AgentInstaller calls below read, so they
      // must be assigned before parseResponseFile runs.
      AgentInstaller.oracleHome = oraHome;
      AgentInstaller.agentInstHome = instHome;
      AgentInstaller.agentBaseDir = agentBaseDir;
      AgentInstaller.emctlLoc = instHome + FS + "bin" + FS + "emctl";
      // On Windows the batch file is launched through cmd with NEED_EXIT_CODE=1 set on the same
      // command line, replacing the Unix path just assigned.
      if (PlatformInterface.IS_WINDOWS) {
        AgentInstaller.emctlLoc =
            "cmd /c set NEED_EXIT_CODE=1&&"
                + instHome + FS + "bin" + FS + "emctl.bat";
      }
      AgentInstaller.parseResponseFile(args);
      AgentInstaller.setLogLocation();
      AgentInstaller.createRootScripts(oraHome, instHome);
      AgentInstaller.configAgent();
  }
}
