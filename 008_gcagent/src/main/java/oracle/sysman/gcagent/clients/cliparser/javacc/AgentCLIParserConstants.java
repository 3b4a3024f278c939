/*
 * Lists the token kinds the AgentCLIParser lexer assigns and the display text for each kind. Each
 * int constant is an index into tokenImage, so tokenImage[kind] gives the literal a token matches,
 * wrapped in quotes, or a pattern name in angle brackets. Kind 1 is the single-space literal and
 * has no named constant, which is why the keywords start at 2. DEFAULT counts lexical states, not
 * token kinds.
 */
package oracle.sysman.gcagent.clients.cliparser.javacc;

public interface AgentCLIParserConstants {

  /**
   * EOF is kind 0, matching tokenImage[0] "<EOF>"; kind 1 is the space entry with no name.
   */
  int EOF = 0;
  int STATUS = 2;
  int AGENT = 3;
  int STOP = 4;
  int JOBS = 5;
  int OCI = 6;
  int DBCONNECTIONS = 7;
  int URL = 8;
  int SCHEDULER = 9;
  int TARGET = 10;
  /**
   * The "-type" text is identical to CLIConstants.NVOPTION_TYPE.
   */
  int TYPE = 11;
  int MCACHE = 12;
  int VERIFY = 13;
  int CPU = 14;
  int DEPTH = 15;
  /**
   * Despite the name, this kind matches "-full_cpu_report", as tokenImage[16] shows.
   */
  int DEPTH_FULL = 16;
  int START = 17;
  int BLACKOUT = 18;
  int UNSUSPEND_METRIC = 19;
  int RUNCOLLECTION = 20;
  int RUNAUTOTUNE = 21;
  int STOPSCHEDULE = 22;
  int STARTSCHEDULE = 23;
  int DISABLE_RESPONSE = 24;
  int DISABLE_AGENT_SCHEDULE = 25;
  int GETMETRIC = 26;
  int PLUGIN = 27;
  int CONFIG = 28;
  int DECONFIG = 29;
  int PRECONFIG = 30;
  int POSTCONFIG = 31;
  int RMDISCOVERYROOT = 32;
  int SETDISCOVERYROOT = 33;
  int GETDISCOVERYROOT = 34;
  int RELOAD = 35;
  int UPLOAD = 36;
  int PINGOMS = 37;
  int CLEARSTATE = 38;
  int PURGESTATE = 39;
  int DUMPSTATE = 40;
  int DUMPFULLSTATE = 41;
  int INCRCONFIG = 42;
  int GENSUDOPROPS = 43;
  int CLEARSUDOPROPS = 44;
  int VERIFYKEY = 45;
  int VALIDATETZ = 46;
  int GETPROPERTY = 47;
  int SETPROPERTY = 48;
  int ALLOWNEW = 49;
  int CLEARPROPERTY = 50;
  int NAME = 51;
  int VALUE = 52;
  int CATEGORY = 53;
  int SET = 54;
  int CREDENTIALS = 55;
  int DISPATCH = 56;
  int UPDATEBLKOUTTS = 57;
  int HELP = 58;
  int SUMMARY = 59;
  int ALLOWJOBS = 60;
  int NODELEVEL = 61;
  int HOST = 62;
  int PATCHING = 63;
  int KILLSUBPROCS = 64;
  int DYNAMICPROPS = 65;
  int UPLOAD_TIMEOUT = 66;
  /**
   * DURATION matches the short text "-d".
   */
  int DURATION = 67;
  int UTIL = 68;
  int LINT = 69;
  int PLUGINID = 70;
  int METADATA = 71;
  int COLLECTION = 72;
  int ERRLEVEL = 73;
  int REFRESH_REMOTE_CACHE = 74;
  int LISTPLUGINS = 75;
  int LIST_TYPE_METAVERSIONS = 76;
  int SHOW_TARGET_TYPES = 77;
  int PAAS_STOP_PROXY = 78;
  int PAAS_PING_AGENT = 79;
  /**
   * TOKEN_DEBUG matches the bare word "debug".
   */
  int TOKEN_DEBUG = 80;
  int TEST_RUNOP = 81;
  int OPTION_SYNC = 82;
  int OPTION_USER = 83;
  /**
   * Matches "test_mbxtgtoperation", the entry at index 84 of tokenImage.
   */
  int TEST_MBXTGTOPER = 84;
  int TEST_COLLECTION = 85;
  int TEST_REFRESHKEYSTATE = 86;
  int ATTR = 87;
  int LAYER = 88;
  int KEY = 89;
  int RUN_COLL = 90;
  int EXEC = 91;
  int WAITFOR_COLL = 92;
  int COUNT = 93;
  int COUNT_DELTA = 94;
  int TIMEOUT = 95;
  int FORCE = 96;
  int FILE = 97;
  int TGTDELETE = 98;
  int TGTADDTARGETS = 99;
  int TGTADD = 100;
  int TGTREPOSURL = 101;
  int TGTAGENTSTATEDIR = 102;
  int TGTPROXYHOSTPORT = 103;
  int TGTAGENTVER = 104;
  int TGTREADTARGETS = 105;
  int TGTADDCENT = 106;
  int TGTUPGRADECENT = 107;
  int TGTDELETECENT = 108;
  int TGTEMDROOT = 109;
  int TGTEMHOME = 110;
  /**
   * These last six kinds are named patterns, so their tokenImage entries are pattern names in
   * angle brackets, not quoted text.
   */
  int URLSpec = 111;
  int DurationSpec = 112;
  int Literal = 113;
  int QuotedLiteral = 114;
  int Digit = 115;
  int Letter = 116;

  /**
   * Counts lexical states, not token kinds, so sharing the value 0 with EOF has no effect on token
   * numbering.
   */
  int DEFAULT = 0;

  /**
   * Position equals token kind, so entries must stay in the same order as the constants above:
   * tokenImage[STATUS] is tokenImage[2], "\"status\"". There are 117 entries, 0 through Letter at
   * 116. The escaped quotes are part of each string, so a message built from an entry shows the
   * literal in quotes.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"status\"",
    "\"agent\"",
    "\"stop\"",
    "\"jobs\"",
    "\"oci\"",
    "\"dbconnections\"",
    "\"url\"",
    "\"scheduler\"",
    "\"target\"",
    "\"-type\"",
    "\"mcache\"",
    "\"verify\"",
    "\"cpu\"",
    "\"-depth\"",
    "\"-full_cpu_report\"",
    "\"start\"",
    "\"blackout\"",
    "\"unsuspend_metric\"",
    "\"runCollection\"",
    "\"run_autotune\"",
    "\"stopschedule\"",
    "\"startschedule\"",
    "\"-disable_response\"",
    "\"-disable_agent_schedule\"",
    "\"getmetric\"",
    "\"plugin\"",
    "\"config\"",
    "\"deconfig\"",
    "\"preconfig\"",
    "\"postconfig\"",
    "\"remove_discovery_root\"",
    "\"set_discovery_root\"",
    "\"get_discovery_root\"",
    "\"reload\"",
    "\"upload\"",
    "\"pingOMS\"",
    "\"clearstate\"",
    "\"purgestate\"",
    "\"dumpstate\"",
    "\"-dump_full_state\"",
    "\"-incrementalconfig\"",
    "\"gensudoprops\"",
    "\"clearsudoprops\"",
    "\"verifykey\"",
    "\"validateTZ\"",
    "\"getproperty\"",
    "\"setproperty\"",
    "\"-allow_new\"",
    "\"clear_property\"",
    "\"-name\"",
    "\"-value\"",
    "\"-category\"",
    "\"set\"",
    "\"credentials\"",
    "\"dispatch\"",
    "\"updateBlkoutTS\"",
    "\"-help\"",
    "\"-summary\"",
    "\"-allow_jobs\"",
    "\"-nodeLevel\"",
    "\"-host\"",
    "\"-patching\"",
    "\"-killsubprocs\"",
    "\"dynamicproperties\"",
    "\"-upload_timeout\"",
    "\"-d\"",
    "\"util\"",
    "\"lint\"",
    "\"-plugin_id\"",
    "\"-metadata\"",
    "\"-collection\"",
    "\"-err_level\"",
    "\"refresh_remote_cache\"",
    "\"listplugins\"",
    "\"list_type_metaversions\"",
    "\"-showtt\"",
    "\"paas_stop_proxy\"",
    "\"paas_ping_agent\"",
    "\"debug\"",
    "\"runop\"",
    "\"-sync\"",
    "\"-user\"",
    "\"test_mbxtgtoperation\"",
    "\"test_collection\"",
    "\"refreshKeyState\"",
    "\"-state_attribute\"",
    "\"-layer\"",
    "\"-key\"",
    "\"run\"",
    "\"exec\"",
    "\"wait_for\"",
    "\"-count\"",
    "\"-count_delta\"",
    "\"-timeout\"",
    "\"-force\"",
    "\"-file\"",
    "\"-delete\"",
    "\"-addtargets\"",
    "\"-add\"",
    "\"-getreposurl\"",
    "\"-getagentstatedir\"",
    "\"-getproxyhostport\"",
    "\"-getagentver\"",
    "\"-readtargets\"",
    "\"-addcentralagent\"",
    "\"-upgradecentralagent\"",
    "\"-deletecentralagent\"",
    "\"-EMDROOT\"",
    "\"-EMHOME\"",
    "<URLSpec>",
    "<DurationSpec>",
    "<Literal>",
    "<QuotedLiteral>",
    "<Digit>",
    "<Letter>",
  };

}
