/*
 * Holds a fixed catalogue of Unix command lines keyed by macro name and hands them out as
 * NmrCommand objects. The static block fills NMR_COMMAND_MAP once, at class load. getNmrCommand
 * looks a macro up by exact key. getIpmitoolNmrCommand builds a command prefix from a scheme and
 * an ipmitool path, then returns the first catalogue entry, in insertion order, whose text starts
 * with that prefix. Unknown macros raise NmrException, and dumpAllMacros and main print the
 * catalogue.
 */
package oracle.sysman.si.core.utils.agent.pojo.osutils;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo.NmrCommand;
import oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo.NmrException;

/**
 * Wraps possible commands and provides a way to query for an aliased command by
 * key.
 */
public class UnixNmrCommands 
{			
	/**
	 * LinkedHashMap keeps the insertion order of the static block. getIpmitoolNmrCommand scans the
	 * values in that order and stops at the first prefix match, so reordering entries changes
	 * which command is chosen.
	 */
	private static final Map<String,NmrCommand> NMR_COMMAND_MAP = new LinkedHashMap<String,NmrCommand>();
	
	/* 
	 * Paths for SNMPConfig
	 */
	public static final String SNMPD_CONF_PATH_SOLARIS11 = "/etc/net-snmp/snmp/snmpd.conf";
	/**
	 * These paths are also written into the GET_SNMPCONFIG_* entries below, so a change must be
	 * made in both places.
	 */
	public static final String SNMPD_CONF_PATH_SOLARIS10 = "/etc/sma/snmp/snmpd.conf";

	private static final String SCHEME_HMP = "hmp";
	
	private static final String SCHEME_LOCAL = "local";
	
	/**
	 * This is a prefix test, so any scheme beginning with "hmp" or "local" counts as local; a null
	 * scheme counts as remote.
	 */
	private static boolean isLocalContext(String scheme) 
	{
		if (scheme != null && (scheme.startsWith(SCHEME_HMP)||scheme.startsWith(SCHEME_LOCAL))) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Entries whose text contains %s expect arguments when their commands are made, and
	 * PERFQUERY_X_LINUX has two. The ipmitool variants of each operation differ only in install
	 * path, and their order here decides which one the prefix search finds first.
	 */
	static 
	{	
		// Macros with OS specific paths to tools
	    NMR_COMMAND_MAP.put("POWERTOP_SOLARIS11", new NmrCommand("/usr/bin/powertop -d 1 -t 1", "POWERTOP_SOLARIS11"));
		NMR_COMMAND_MAP.put("DLADM_SHOWLINK_SOLARIS", new NmrCommand("/usr/sbin/dladm show-link", "DLADM_SHOWLINK_SOLARIS"));
		NMR_COMMAND_MAP.put("DLADM_SHOWDEV_SOLARIS", new NmrCommand("/usr/sbin/dladm show-dev", "DLADM_SHOWDEV_SOLARIS"));
		NMR_COMMAND_MAP.put("DLADM_SHOWAGGR_SOLARIS", new NmrCommand("/usr/sbin/dladm show-aggr %s", "DLADM_SHOWAGGR_SOLARIS"));
		NMR_COMMAND_MAP.put("DLADM_SHOW_AGGR_OPTS", new NmrCommand("/usr/sbin/dladm show-aggr -p -x -o LINK,PORT,ADDRESS", "DLADM_SHOW_AGGR_OPTS"));
		NMR_COMMAND_MAP.put("DLADM_SHOW_AGGR_P", new NmrCommand("/usr/sbin/dladm show-aggr -p -P -o LINK,POLICY,LACPACTIVITY,LACPTIMER,ADDRPOLICY", "DLADM_SHOW_AGGR_P"));
		NMR_COMMAND_MAP.put("DLADM_SHOW_AGGR_P_MODE", new NmrCommand("/usr/sbin/dladm show-aggr -p -P -o LINK,MODE,POLICY,LACPACTIVITY,LACPTIMER,ADDRPOLICY", "DLADM_SHOW_AGGR_P_MODE"));
		NMR_COMMAND_MAP.put("DLADM_SHOW_AGGR_P_SOL10", new NmrCommand("/usr/sbin/dladm show-aggr -p", "DLADM_SHOW_AGGR_P_SOL10"));
		NMR_COMMAND_MAP.put("DLADM_SHOW_AGGR_L_IDX", new NmrCommand("/usr/sbin/dladm show-aggr -L %s", "DLADM_SHOW_AGGR_L_IDX"));		
		NMR_COMMAND_MAP.put("IFCONFIG_A_SOLARIS", new NmrCommand("/usr/sbin/ifconfig -a", "IFCONFIG_A_SOLARIS"));		
		NMR_COMMAND_MAP.put("PKGCHK_IPMITOOL_SOLARIS10", new NmrCommand("/usr/sbin/pkgchk -l SUNWipmi ipmitool", "PKGCHK_IPMITOOL_SOLARIS10"));		
		NMR_COMMAND_MAP.put("WHICH_IPMITOOL_SOLARIS10", new NmrCommand("/usr/bin/which ipmitool", "WHICH_IPMITOOL_SOLARIS10"));		
		NMR_COMMAND_MAP.put("GET_SNMPCONFIG_SOLARIS10", new NmrCommand("/usr/bin/grep %s /etc/sma/snmp/snmpd.conf", "GET_SNMPCONFIG_SOLARIS10"));		
		NMR_COMMAND_MAP.put("GET_SNMPCONFIG_SOLARIS11", new NmrCommand("/usr/bin/grep %s /etc/net-snmp/snmp/snmpd.conf", "GET_SNMPCONFIG_SOLARIS11"));		
		NMR_COMMAND_MAP.put("FMADM_FAULTY_SOLARIS", new NmrCommand("/usr/sbin/fmadm faulty", "FMADM_FAULTY_SOLARIS"));		
		NMR_COMMAND_MAP.put("SERVICE_STATUS_LINUX", new NmrCommand("/sbin/service --status-all", "SERVICE_STATUS_LINUX"));
		NMR_COMMAND_MAP.put("SERVICE_LIST_LINUX", new NmrCommand("/sbin/initctl list", "SERVICE_LIST_LINUX"));
		NMR_COMMAND_MAP.put("SVCS_X_SOLARIS", new NmrCommand("/usr/bin/svcs -x %s", "SVCS_X_SOLARIS"));		
		NMR_COMMAND_MAP.put("SVCS_LP_SOLARIS", new NmrCommand("/usr/bin/svcs -l -p %s", "SVCS_LP_SOLARIS"));		
		NMR_COMMAND_MAP.put("SVCS_STATE_SOLARIS", new NmrCommand("/usr/bin/svcs -Ho state %s", "SVCS_STATE_SOLARIS"));
		NMR_COMMAND_MAP.put("SVCS_STATUS_SOLARIS", new NmrCommand("/usr/bin/svcs -a -o STATE,FMRI", "SVCS_STATUS_SOLARIS"));
		NMR_COMMAND_MAP.put("SVCPROP_SOLARIS", new NmrCommand("/usr/bin/svcprop %s", "SVCPROP_SOLARIS"));
		NMR_COMMAND_MAP.put("HMP_CLI_SHOW_SOLARIS", new NmrCommand("/opt/ipmitool/bin/ipmitool sunoem cli \"show %s\"", "HMP_CLI_SHOW_SOLARIS"));		
		NMR_COMMAND_MAP.put("HMP_CLI_SHOW_SOLARIS_SBIN", new NmrCommand("/opt/ipmitool/sbin/ipmitool sunoem cli \"show %s\"", "HMP_CLI_SHOW_SOLARIS_SBIN"));		
 		NMR_COMMAND_MAP.put("HMP_CLI_SHOW_LINUX", new NmrCommand("/usr/bin/ipmitool sunoem cli \"show %s\"", "HMP_CLI_SHOW_LINUX"));		
		NMR_COMMAND_MAP.put("HMP23_CLI_SHOW_SOLARIS", new NmrCommand("/usr/sbin/ipmitool sunoem cli \"show %s\"", "HMP23_CLI_SHOW_SOLARIS"));		
		
		// The quoted version text has spaces around it; getIpmitoolNmrCommand collapses whitespace
		// before comparing, so these entries still match a normalized lookup.
		NMR_COMMAND_MAP.put("HMP_CLI_VERSION_SOLARIS", new NmrCommand("/opt/ipmitool/bin/ipmitool sunoem cli \" version \" ", "HMP_CLI_VERSION_SOLARIS"));		
		NMR_COMMAND_MAP.put("HMP_CLI_VERSION_SOLARIS_SBIN", new NmrCommand("/opt/ipmitool/sbin/ipmitool sunoem cli \" version \" ", "HMP_CLI_VERSION_SOLARIS_SBIN"));		
 		NMR_COMMAND_MAP.put("HMP_CLI_VERSION_LINUX", new NmrCommand("/usr/bin/ipmitool sunoem cli \" version \" ", "HMP_CLI_VERSION_LINUX"));		
		NMR_COMMAND_MAP.put("HMP23_CLI_VERSION_SOLARIS", new NmrCommand("/usr/sbin/ipmitool sunoem cli \" version \" ", "HMP23_CLI_VERSION_SOLARIS"));		

		NMR_COMMAND_MAP.put("HMP_SBLED_GET_SOLARIS", new NmrCommand("/opt/ipmitool/bin/ipmitool sunoem sbled get", "HMP_SBLED_GET_SOLARIS"));		
		NMR_COMMAND_MAP.put("HMP_SBLED_GET_SOLARIS_SBIN", new NmrCommand("/opt/ipmitool/sbin/ipmitool sunoem sbled get", "HMP_SBLED_GET_SOLARIS_SBIN"));		
		NMR_COMMAND_MAP.put("HMP_SBLED_GET_LINUX", new NmrCommand("/usr/bin/ipmitool sunoem sbled get", "HMP_SBLED_GET_LINUX"));		
		NMR_COMMAND_MAP.put("HMP23_SBLED_GET_SOLARIS", new NmrCommand("/usr/sbin/ipmitool sunoem sbled get", "HMP23_SBLED_GET_SOLARIS"));		
		NMR_COMMAND_MAP.put("IPMITOOL_FRU_LINUX", new NmrCommand("/usr/bin/ipmitool fru print", "IPMITOOL_FRU_LINUX"));		
		NMR_COMMAND_MAP.put("IPMITOOL_FRU_SOLARIS", new NmrCommand("/usr/sbin/ipmitool fru print", "IPMITOOL_FRU_SOLARIS"));	
		NMR_COMMAND_MAP.put("PERFQUERY_X_LINUX", new NmrCommand("/usr/sbin/perfquery -x %s %s", "PERFQUERY_X_LINUX"));	
		NMR_COMMAND_MAP.put("IBLINKINFO_LINUX", new NmrCommand("/usr/sbin/iblinkinfo -l", "IBLINKINFO_LINUX"));	
		NMR_COMMAND_MAP.put("HALERT_SNMP_SUBSCRIBER", new NmrCommand("/opt/oracle.cellos/compmon/exadata_mon_hw_asr.pl -get_snmp_subscribers -type=asr", "HALERT_SNMP_SUBSCRIBER"));	
		NMR_COMMAND_MAP.put("DBMCLI_SNMP_SUBSCRIBER", new NmrCommand("/usr/sbin/dbmcli -e list dbserver attributes snmpSubscriber", "DBMCLI_SNMP_SUBSCRIBER"));	

		
	}

	/**
	 * Exact, case-sensitive key lookup. A null name throws IllegalArgumentException and an unknown
	 * one throws NmrException, which is unchecked because no throws clause is declared.
	 */
	public static NmrCommand getNmrCommand(String macroName)
	{

		NmrCommand cmd;
		if (macroName == null) 
		{

			throw new IllegalArgumentException(
					"null macroName not allowed");
		}
		cmd = NMR_COMMAND_MAP.get(macroName.toString());
		if (null != cmd)
		{
			return cmd;
		}
		else 
		{
			throw new NmrException("Unable to find NMR macro " + macroName);
		}
	}

	public static String[] getIpmitoolNmrCommand(String scheme, String ipmiCmd, String args)
	{

		if (ipmiCmd == null)
		{

			throw new IllegalArgumentException(
					"must specify cmd");
		}
		// For a non-local scheme, element 0 is ipmiCmd followed by a space and args when args is
		// non-null, and element 1 is null; the catalogue is not consulted.
		if (!isLocalContext(scheme))
		{ // ipmiCmd+args will be sent remotely as is -no need for macro
			String[] cmds = new String[2];
			cmds[0] = ipmiCmd + (args!=null ? ( " "+args ) : "");
			cmds[1] = null;
			return cmds;
		}
		// The lookup is ipmiCmd plus, for hmp schemes other than sbled calls, the sunoem cli
		// opening quote. For local schemes it is ipmiCmd alone once trimmed.
		StringBuilder fullIpmiCmd = new StringBuilder(ipmiCmd + (" "));
		if (scheme.startsWith(SCHEME_HMP) && !ipmiCmd.contains("sbled"))
			fullIpmiCmd.append(" sunoem cli \"");
		if (args != null) {
			if (!scheme.startsWith(SCHEME_HMP)) {
				// For non-hmp schemes, the first word of args is removed wherever it occurs, with
				// replaceAll treating it as a regex; e.g. "fru print" becomes " print".
				String subCmd=args.split(" ")[0];
				args = args.replaceAll(subCmd, "");
			}
		}
		// Whitespace runs are collapsed on both sides, so the double space from the builder and
		// the spaced catalogue entries compare equal.
		String normalizedLookup = fullIpmiCmd.toString().replaceAll("\\s+", " ").trim();
		for (NmrCommand entry : NMR_COMMAND_MAP.values()) 
		{
			String normalizedEntry = entry.getCmd().replaceAll("\\s+", " ");
			// Example: scheme "hmp", ipmiCmd "/opt/ipmitool/bin/ipmitool" and args "show /SYS"
			// give the lookup "/opt/ipmitool/bin/ipmitool sunoem cli \"". The first match is
			// HMP_CLI_SHOW_SOLARIS, and "/SYS" is passed on without the show prefix.
			if (normalizedEntry.startsWith(normalizedLookup))
			{
				// If there are arguments, substitute them into the command
				if (args != null && !args.isEmpty())
				{
					if (args.startsWith("show ")){
						String showArgs = args;
						showArgs = showArgs.replaceFirst("show ","");
						return entry.makeCommands(new String[] {showArgs});
					}
					// A version request skips entries that lack "version" in their text. With args
					// "version", the search passes HMP_CLI_SHOW_SOLARIS and goes on to
					// HMP_CLI_VERSION_SOLARIS.
					if(args.contains("version")){
						if(entry.getCmd().contains("version")){
							return entry.makeCommands(new String[]{args});
						}
						continue;
					}
					
					return entry.makeCommands(new String[]{args});
				}
				// When args is null or empty, the command is made with no arguments.
				return entry.makeCommands(null);						
			}
		}
		// Reached when no entry matches; the message shows args after any first-word removal.
		throw new NmrException("Cannot find NMR macro for "+ipmiCmd+" "+args);
	}

	public static void dumpAllMacros()
	{
		// Prints each entry's toString to standard output in catalogue order.
		for (NmrCommand cmd : NMR_COMMAND_MAP.values())
		{
			System.out.println(cmd);
		}
	}

	public static void main(String[] args) 	
	{
		dumpAllMacros();
	}	
}
