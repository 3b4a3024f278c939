/*
 * Holds the shared vocabulary of the agent command-line parser: integer bit flags for on/off
 * options, the flag strings that take a value, the accepted value words, and the COMMANDID enum
 * that names every command the parser can recognize. The boolean flags are distinct powers of two,
 * so any set of them fits in one int mask. The option and value strings are compared as written,
 * so their case and leading dash are part of the match. COMMANDID groups its constants by
 * subcommand prefix, each group starting with a help entry except the PAAS pair.
 */
package oracle.sysman.gcagent.clients.cliparser;

/**
 * Constants for the CLI.
 */
public class CLIConstants
{
	// BooleanOption identifiers
	public static final int BOOLEANOPTION_SUMMARY 				    = 0x01;
	/**
	 * Like SUMMARY above, each flag owns exactly one bit, so flags combine with | and are tested
	 * with &; for example SUMMARY | HELP is 0x21, and 0x21 & HELP is nonzero while 0x21 &
	 * NODELEVEL is zero.
	 */
	public static final int BOOLEANOPTION_NODELEVEL 			    = 0x02;
	public static final int BOOLEANOPTION_INCREMENTALCONFIG         = 0x04;
	public static final int BOOLEANOPTION_DYNAMICPROPS              = 0x08;
	public static final int BOOLEANOPTION_ALLOWJOBS 			    = 0x10;
	public static final int BOOLEANOPTION_HELP      			    = 0x20;
	public static final int BOOLEANOPTION_KILLSUBPROCS              = 0x40;
	public static final int BOOLEANOPTION_ALLOWNEW                  = 0x80;
	public static final int BOOLEANOPTION_DUMPFULLSTATE             = 0x100;
	public static final int BOOLEANOPTION_DEPTH_FULL 			    = 0x200;
	public static final int BOOLEANOPTION_SYNC                      = 0x400;
	public static final int BOOLEANOPTION_FORCE                     = 0x800;
	public static final int BOOLEANOPTION_COUNTDELTA                = 0x1000;
	public static final int BOOLEANOPTION_SHOW_TARGET_TYPES         = 0x2000;
	public static final int BOOLEANOPTION_TARGET                    = 0x4000;
	public static final int BOOLEANOPTION_DISABLE_RESPONSE          = 0x8000;
	public static final int BOOLEANOPTION_DISABLE_AGENT_SCHEDULE    = 0x10000;
	/**
	 * PATCHING uses bit 17, the highest so far; a new flag must take the next unused power of two,
	 * 0x40000, and bit 31 (0x80000000) would make the int mask negative.
	 */
	public static final int BOOLEANOPTION_PATCHING                  = 0x20000;

	// NVOption identifiers

	// NVOptions for Blackout and schedule subcommands
	public static final String NVOPTION_BLACKOUT_NAME               = "-name";
	public static final String NVOPTION_BLACKOUT_DURATION_DAY       = "-day";
	public static final String NVOPTION_BLACKOUT_DURATION_HHMM      = "-hhmm";

	/**
	 * These three flags are not tied to one subcommand group in this class.
	 */
	public static final String NVOPTION_TIMEOUT                     = "-timeout";
	public static final String NVOPTION_FILE                        = "-file";
	public static final String NVOPTION_TARGET                      = "-target";

	/**
	 * Same text as NVOPTION_BLACKOUT_NAME, so any string comparison matches both constants for the
	 * same argument and cannot tell them apart.
	 */
	public static final String NVOPTION_NAME                        = "-name";

	public static final String NVOPTION_VALUE 			            = "-value";
	public static final String NVOPTION_LAYER 			            = "-layer";
	public static final String NVOPTION_KEY 				        = "-key";
	public static final String NVOPTION_CATEGORY 			        = "-category";
	public static final String NVOPTION_PLUGINID 			        = "-plugin_id";
	public static final String NVOPTION_COLLECTION                  = "-collection";
	public static final String NVOPTION_METADATA                    = "-metadata";
	public static final String NVOPTION_ERRLEVEL                    = "-err_level";
	public static final String NVOPTION_DEPTH                       = "-depth";
	public static final String NVOPTION_UPLOAD_TIMEOUT              = "-upload_timeout";
	/**
	 * Upper case is part of the value, and String.equals is case-sensitive, so "-emdroot" would
	 * not equal either of these two constants.
	 */
	public static final String NVOPTION_EMDROOT                     = "-EMDROOT";
	public static final String NVOPTION_EMHOME                      = "-EMHOME";
	public static final String NVOPTION_TYPE                        = "-type";
	/**
	 * Same text as NVOPTION_TYPE; the two names are interchangeable wherever only the string is
	 * compared.
	 */
	public static final String NVOPTION_TGTTYPE                     = "-type";

	/**
	 * The flag text is "-state_attribute" even though the field is named ATTR.
	 */
	public static final String NVOPTION_ATTR                        = "-state_attribute";
	public static final String NVOPTION_USER                        = "-user";
	public static final String NVOPTION_REPEAT                      = "-repeat";
	public static final String NVOPTION_HOST                        = "-host";

	// -------------------------- VALUES --------------------------

	// error levels and verbosity levels
	public static final String  VALUE_INFO = "info";
	/**
	 * All four level words are lower case, so a case-sensitive match needs the user to type them
	 * exactly that way.
	 */
	public static final String  VALUE_WARN = "warn";
	public static final String  VALUE_ERROR = "error";
	public static final String  VALUE_ALL = "all";

	public static final String  VALUE_DISCOVERY 	= "discovery";
	public static final String  VALUE_MONITORING 	= "monitoring";
	public static final String  VALUE_PLUGINS 		= "plugins";
	public static final String  VALUE_AGENTLIB 		= "agentlib";

	/**
	 * Unlike the other VALUE_ constants this one begins with a dash, so it has the same form as an
	 * option flag.
	 */
	public static final String  VALUE_RESTART 		= "-restart";

    //-------------------------- CONSTANTS FOR Commands -------------------

    //Constants to represent the commands in the CLI
    public static enum COMMANDID
	{
        // Unknown Command
        UNKNOWN,
        // Constants for Agent Help and Agent Operations Command
        AGENT_HELP,
        /**
         * Enum ordinals follow declaration order, with UNKNOWN at 0 and AGENT_HELP at 1; inserting
         * a constant in the middle shifts the ordinal of every constant after it.
         */
        AGENT_STOP,
        AGENT_STATUS,
        AGENT_UPLOAD,
        AGENT_PINGOMS,
        AGENT_CLEARSTATE,
        AGENT_GENSUDOPROPS,
        AGENT_CLEARSUDOPROPS,
        AGENT_VERIFYKEY,
        AGENT_RELOAD,
        AGENT_RUNCOLLECTION,
        AGENT_VALIDATETZ,
        AGENT_GETPROPERTY,
        AGENT_SETPROPERTY,
        AGENT_CLEARPROPERTY,
        AGENT_SET_CREDENTIALS,
        AGENT_GETMETRIC,
        AGENT_DUMPSTATE,
        AGENT_AUTOTUNE,
        AGENT_STARTSCHEDULE,
        AGENT_STOPSCHEDULE,
        AGENT_UNSUSPEND_METRIC,
        AGENT_PURGESTATE,
        AGENT_DISPATCH,

        // Status Command Constants
        STATUS_HELP,
        /**
         * The status group runs from STATUS_HELP through STATUS_CPU.
         */
        STATUS_SCHEDULER,
        STATUS_TARGET,
        STATUS_URL,
        STATUS_MCACHE,
        STATUS_JOBS,
        STATUS_DBCONNECTIONS,
        STATUS_OCI,
        STATUS_VERIFY,
        STATUS_CPU,

        //Blackout Command Constants
        BLACKOUT_HELP,
        /**
         * The blackout group ends with BLACKOUT_UPDATEBLKOUTTS, which the group's own comment
         * marks as part of the blackout commands.
         */
        BLACKOUT_STOP,
        BLACKOUT_START,
        BLACKOUT_STATUS,
        BLACKOUT_UPDATEBLKOUTTS,

        /**
         * The plugin group starts here with PLUGIN_HELP but has no group comment of its own.
         */
        PLUGIN_HELP,
        PLUGIN_CONFIGURE,
        PLUGIN_DECONFIGURE,
        PLUGIN_PRECONFIGURE,
        PLUGIN_POSTCONFIGURE,
        PLUGIN_SETDISCOVERYROOT,
        PLUGIN_GETDISCOVERYROOT,
        PLUGIN_RMDISCOVERYROOT,

        // Test command Constants
        TEST_HELP,
        TEST_MBLTARGETOPERATIONS,
        TEST_COLLECTION_RUN,
        TEST_COLLECTION_WAITFOR,
        TEST_REFRESHKEYSTATE,
        TEST_EXEC,
        TEST_RUNOP,

        // util command constants
        UTIL_HELP,
        UTIL_LINT,
        UTIL_LISTPLUGINS,
        UTIL_LIST_TYPE_METAVERSIONS,
        UTIL_REFRESH_REMOTE_CACHE,

        /**
         * The PAAS pair is the only group with no HELP constant.
         */
        PAAS_STOP_PROXY,
        PAAS_PING_AGENT,

        // emtgtctl sub command constants
        EMTGTCTL_HELP,
        /**
         * The emtgtctl group runs from EMTGTCTL_HELP to EMTGTCTL_UPGRADECENTRALAGENT.
         */
        EMTGTCTL_GETAGENTSTATEDIR,
        EMTGTCTL_GETPROXYHOSTPORT,
        EMTGTCTL_GETREPOSURL,
        EMTGTCTL_GETAGENTVER,
        EMTGTCTL_ADDTARGET,
        EMTGTCTL_ADDTARGETS,        
        EMTGTCTL_READTARGETS,
        EMTGTCTL_DELETETARGET,
        EMTGTCTL_ADDCENTRALAGENT,
        EMTGTCTL_DELETECENTRALAGENT,
        /**
         * As the last constant, a new entry appended after this one leaves every existing ordinal
         * unchanged.
         */
        EMTGTCTL_UPGRADECENTRALAGENT
	}
}
