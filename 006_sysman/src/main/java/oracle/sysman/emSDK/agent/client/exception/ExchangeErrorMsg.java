/*
 * Supplies the English message templates for agent error codes as a Java resource bundle. Each row
 * pairs a decimal error code, held as a string key, with a template whose {0}, {1} placeholders
 * take per-error arguments. Lookups go through the standard ResourceBundle methods, which read the
 * table through getContents and then search it by key, so the order of the rows carries no
 * meaning.
 */
package oracle.sysman.emSDK.agent.client.exception;

import java.util.ListResourceBundle;

/**
 * Keys need not be sorted or contiguous: 153 comes before 152, 87 sits near the end, and codes
 * such as 57 or 121 have no row, so asking this bundle for them raises MissingResourceException
 * unless a parent bundle holds them. Each code must appear only once, because two rows with the
 * same key would leave only one of their messages reachable.
 */
public class ExchangeErrorMsg extends ListResourceBundle
{
	/**
	 * Example of a template in use: formatting row "20" with MessageFormat and the arguments cpu,
	 * host and h1 gives "No metric named cpu for host,h1", and any argument left out stays in the
	 * text as its literal placeholder, such as {2}.
	 */
	@Override
	protected Object[][] getContents ()
	{
		// Returns the shared static table itself rather than a copy. The bundle reads it when it
		// first builds its key table, so changes made to the array after that first read are not
		// picked up.
		return s_contents;
	}

	//$JL-STATIC$ // static contents are fine
	static final Object[][] s_contents = new Object[][]
	{
		// please make sure that the numbers of the ExchangeErrorMsg entries
		// reflect the errorcode of the corresponding exception entries
		{"10","the {0} target \"{1}\" does not exist"},
		{"11","No target type named {0}"},
		{"12","No target collection defined for {0},{1}"},
		{"13","The {0} target \"{1}\" is missing required properties."},
		{"14","The {0} target \"{1}\" has an invalid attribute."},
		{"15","The {0} target \"{1}\" has associations that are not valid."},
		{"20","No metric named {0} for {1},{2}"},
		{"21","No metric collection named {0} for {1},{2}"},
		{"30","Upload of some or all of the data failed"},
		{"31","The upload system initialization failed"},
		{"32","Metric evaluation failed : {0}"},
		{"40","Reloading of the agent subsystems failed"},
		{"41","Reload of agent subsystems failed, because of corrupted targets.xml"},
		{"50","Job system disabled"},
		{"51","Job system internal error"},
		{"52","Failed to launch process: {0}"},
		{"53","Failed to write input to process"},
		{"54","Failed to read output from process"},
		{"55","Failed to read stderr from process"},
		{"56","Remote Operation Succeeded"},
		{"59","ERROR: error reading params from stdin {0}"},
		{"60","ERROR: input param is too long for CORE stdin {0}"},
		{"61","ERROR: NMO not setuid-root (Unix-only) {0}"},
		{"62","ERROR: Invalid username and/or password {0}"},
		{"63","ERROR: Failed to impersonate user {0}"},
		{"64","ERROR: Failed to create command process {0}"},
		{"65","ERROR: Execution failed due to binary missing or permission issues {0}"},
		{"66","ERROR: Lost exit status of command process {0}"},
		{"67","ERROR: command process interrupted before exit {0}"},
		{"68","ERROR: Failed to redirect stderr to stdin {0}"},
		{"71","File does not exist or is inaccessible"},
		{"72","The agent has not contacted the repository - it cannot run an asynchronous remoteOp"},
		{"73","Asynchronous remoteOp has duplicate step id"},
		{"74","Failed to set up command stream"},
		{"75","Failed to establish input-streaming thread"},
		{"76","Failed to establish output-streaming thread"},
		{"77","Invalid URL for source node"},
		{"78","Source Agent could not be contacted"},
		{"79","Could not POST request to source agent"},
		{"80","IO Error in POST request to source agent"},
		{"81","IO Error in reading post response from source agent"},
		{"82","Remote operation stopped"},
		{"83","The agent is denying new operations at this time because it is aborting (cause: {0})."},
		{"85","Remote operation finished but process did not close its stdout/stderr"},
		{"86","Error executing nmocat: received start bytes {0}"},
		{"90","The character set name \"{0}\" is not valid"},
		{"100","The upload process has been timed out "},
		{"101","The upload process failed"},
		{"102","The specified target already exists"},
		{"103","The target could not be saved to targets.xml because of a prior error"},
		{"104","Error in saving collection"},
		{"105","The agent received a request for a time in the future - OMS and agent clocks are skewed"},
		{"106","Target {0},{1} requires further configuration"},
		{"107","Target is blacked out"},
		{"108","Computation of dynamic properties of target took longer than allowed"},
		{"109","There is a parse error in blackouts.xml"},
		{"110","There was an error in deleting the blackout"},
		{"111","Blackout does not exist"},
		{"112","Error retrieving or creating node level target"},
		{"113","There was an error in adding the blackout"},
		{"114","Upload was successful but collections currently disabled due to space issues in agent upload directory"},
		{"115","Collection manager currently disabled due to space issues in agent upload directory"},
		{"116","Could not create centralagents.lst file: {0}"},
		{"117","Could not execute emtgtctl"},
		{"118","Could not execute emtgtctl when unregistering central agent, UID not provided"},
		{"119","Error while unregistering with 904 home: {0}"},
		{"120","Error aborting request"},
		{"124","Could not execute emctl when registering central agent: {0}"},
		{"125","Ping Failure"},
		{"127","Switch OMS Failure"},
		{"129","Failed to save target on disk"},
		{"130","Quiesce attempt for {0} timed-out"},
		{"131","Command-line blackouts on agent-internal targets are not supported."},
		{"132","Command-line blackouts on targets spanning multiple agents are not supported."},
		{"150","This action is not supported against agents with version \"{0}\"."},
		{"151","This action is not supported against agents speaking the \"{0}\" client protocol."},
		{"153","The \"{0}\" feature has been disabled. Enable it before retrying."},
		{"152","This action is not supported against {0} agents."},
		{"87","Error occurred during PDP invocation: {0}"},
		{"170","The metric extension archive is missing."},
		{"171","The metric extension name and version supplied do not match those attributes found in the archive."},
		{"172","The metric extension contents are incomplete or otherwise invalid."},
		{"175","The metric extension \"{0}\" is already deployed."},
		{"176","The metric extension \"{0}\" is currently attached."},
		{"177","The metric extension \"{0}\" is not attached."},
		{"178","The metric extension \"{0}\" has not been deployed."},
		{"180","The \"{0}\" metric extension (version \"{1}\") does not exist."},
	};
}
