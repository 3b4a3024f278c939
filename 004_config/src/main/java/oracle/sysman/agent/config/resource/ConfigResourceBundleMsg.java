/*
 * Provides the English texts of the agent configuration messages as a ListResourceBundle, the base
 * of the ConfigResourceBundleMsg family whose locale classes translate the same keys. The static
 * getResBundle loads the family for the default locale, retrying with English, and keeps the
 * result in the ms_rbBundle field so later calls skip the search.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigResourceBundleMsg extends ListResourceBundle
{
  // ~ Static fields/initializers -----------------------------------------------------------------

	static ResourceBundle ms_rbBundle = null;
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

	  /**
	   * Apostrophes follow java.text.MessageFormat quoting: texts with placeholders double them,
	   * texts without placeholders keep a single one.
	   */
	  static final Object[][] resources =
	  {
	    { "WARN", "AgentPlugIn:abort:posted to die: trying to interrupt the running commands..." },
	    { "GEN_INFO", "AgentConfiguration: agent configuration has started" },
	    { "GEN_INFO1", "Validating OMS_HOST and EM_UPLOAD_PORT" },
	    { "CONFIG_ERROR", "OMS_HOST cannot be NULL." },
	    { "CONFIG_ERROR1", "EM_UPLOAD_PORT cannot be NULL." },
	    { "CONFIG_ERROR2", "The connection details given as OMS_HOST and EM_UPLOAD_PORT are not active" },
	    { "CONFIG_ERROR3", "The EM_UPLOAD_PORT passed is secure, so AGENT_REGISTRATION_PASSWORD or s_encrSecurePwd must be passed" },
	    { "GEN_INFO2", "EM protocol switch determined: {0}" },
	    { "GEN_INFO3", "Detecting free ports..." },
	    { "CONFIG_ERROR4", "Invalid agent port. It must be less than 65536." },
	    { "GEN_INFO4", "The check that the agent port is free has failed." },
	    { "CONFIG_ERROR5", "The agent port passed in the staticports.ini file is busy, so the configuration cannot continue. Pass a free port and run the configuration again." },
	    { "GEN_INFO5", "Instantiating the emctl.template file #DEFAULT_EMSTATE# with {0}" },
	    { "GEN_INFO6", "Running the emctl deploy agent command..." },
	    { "GEN_INFO7", "AgentConfiguration: running the emctl deploy agent command..." },
	    { "GEN_INFO8", "Running the command: {0}" },
	    { "CONFIG_ERROR6", "The agent secure step will be skipped for the following reasons: \n1. The agent registration password was not passed.\n2. b_secureAgent was passed as False\n3. The -forceConfigure flag was passed from agentDeploy.sh" },
	    { "CONFIG_ERROR7", "Follow the steps below to secure the agent and add the host and agent targets manually:\n1. Run the command: {0} \n2. Start the agent by running the command: {1}emctl start agent \n 3. Add the targets by running the command: {2}emctl config agent addinternaltargets" },
	    { "CONFIG_ERROR8", "Error: the plug-in configuration has failed." },
	    { "CONFIG_ERROR9", "Error: the management agent configuration has failed. The configuration of the oracle.sysman.oh monitoring plug-in may have failed, or that plug-in may be missing from the management agent software. Check that the management agent software has the oracle.sysman.oh monitoring plug-in, and if it does not, retry the operation. If the agent software has the oracle.sysman.oh monitoring plug-in, see the plug-in deployment log {0} to check whether the configuration of the oracle.sysman.oh monitoring plug-in failed." },
	    { "CONFIG_ERROR10", "Error: the management agent configuration has failed. The configuration of the oracle.sysman.oh discovery plug-in may have failed, or that plug-in may be missing from the management agent software. Check that the management agent software has the oracle.sysman.oh discovery plug-in, and if it does not, retry the operation. If the agent software has the oracle.sysman.oh discovery plug-in, see the plug-in deployment log {0} to check whether the configuration of the oracle.sysman.oh discovery plug-in failed." },
	    { "GEN_INFO9", "AgentConfiguration: running the emctl config agent command..." },
	    { "GEN_INFO10", "AgentConfiguration: agent configuration completed with status = True" },
	    { "GEN_INFO11", "AgentConfiguration: agent configuration completed with status = False" }
	  };


  //~ Methods ------------------------------------------------------------------------------------

  protected Object[][] getContents()
  {
    return resources;
  }

  /**
   * Returns the family bundle for the default locale, or for English if that lookup throws, or
   * null if both throw. A non-null result is cached.
   */
  public static ResourceBundle getResBundle() {
	if (ms_rbBundle != null)
	  return ms_rbBundle;
	try {
	  ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale
		  .getDefault());
	} catch (Exception e) {
	  try {
		ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS,
			Locale.ENGLISH);
	  } catch (Exception e2) {
		ms_rbBundle = null;
	  }
	}
	return ms_rbBundle;
  }
}
