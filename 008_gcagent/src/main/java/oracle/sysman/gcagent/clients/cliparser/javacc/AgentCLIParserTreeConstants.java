/*
 * Numbers the parse-tree node types for the agent command grammar and gives each node its
 * printable name. Every JJT constant is an index into jjtNodeName, so a node id maps directly to
 * its name. Two roots share the numbering: RootEmdCtl at 0 heads the command nodes, and
 * RootEmTgtCtl at 85 heads the TgtCtl nodes after it. The option nodes in between keep names in
 * the same upper-case form as their constants.
 */
package oracle.sysman.gcagent.clients.cliparser.javacc;

public interface AgentCLIParserTreeConstants
{
  /**
   * Id 0, named "RootEmdCtl" at jjtNodeName[0]; the command nodes up to id 84 follow it.
   */
  public int JJTROOTEMDCTL = 0;
  public int JJTSTOPCOMMAND = 1;
  public int JJTSTOPAGENTCOMMAND = 2;
  public int JJTSTOPBLACKOUTCOMMAND = 3;
  public int JJTOPERATIONCOMMAND = 4;
  public int JJTAGENTOPERATIONHELPCOMMAND = 5;
  public int JJTGETMETRIC = 6;
  public int JJTRUNCOLLECTION = 7;
  public int JJTCLEARSTATE = 8;
  public int JJTPURGESTATE = 9;
  public int JJTDUMPSTATE = 10;
  public int JJTSCHEDULESTOPCOMMAND = 11;
  public int JJTSCHEDULESTARTCOMMAND = 12;
  public int JJTAUTOTUNING = 13;
  public int JJTRELOAD = 14;
  public int JJTUNSUSPENDMETRIC = 15;
  /**
   * Id 16 sits among the operation nodes and is named "void", not a command name.
   */
  public int JJTVOID = 16;
  public int JJTUPLOAD = 17;
  public int JJTPINGOMS = 18;
  public int JJTGENSUDOPROPS = 19;
  public int JJTCLEARSUDOPROPS = 20;
  public int JJTVERIFYKEY = 21;
  public int JJTVALIDATETZOPERATIONCOMMAND = 22;
  public int JJTUPDATEBLACKOUTTSOPERATIONCOMMAND = 23;
  public int JJTPROPERTYGETCOMMAND = 24;
  public int JJTPROPERTYSETCOMMAND = 25;
  public int JJTPROPERTYCLEARCOMMAND = 26;
  /**
   * The status nodes hold ids 27 through 39.
   */
  public int JJTSTATUSCOMMAND = 27;
  public int JJTSTATUSURLCOMMAND = 28;
  public int JJTSTATUSBLACKOUTCOMMAND = 29;
  public int JJTSTATUSAGENTCOMMAND = 30;
  public int JJTSTATUSAGENTHELP = 31;
  public int JJTSTATUSJOBSCOMMAND = 32;
  public int JJTSTATUSOCICOMMAND = 33;
  public int JJTSTATUSDBCONNECTIONSCOMMAND = 34;
  public int JJTSTATUSVERIFYCOMMAND = 35;
  public int JJTSTATUSSCHEDULERCOMMAND = 36;
  public int JJTSTATUSCPUCOMMAND = 37;
  public int JJTSTATUSTARGETCOMMAND = 38;
  public int JJTSTATUSMCACHECOMMAND = 39;
  /**
   * The blackout nodes take ids 40, 41 and 43, with ScheduleCommand at 42 between them.
   */
  public int JJTBLACKOUTSTARTCOMMAND = 40;
  public int JJTBLACKOUTCOMMAND = 41;
  public int JJTSCHEDULECOMMAND = 42;
  public int JJTBLACKOUTHELPCOMMAND = 43;
  public int JJTSETCOMMAND = 44;
  public int JJTUTILCOMMAND = 45;
  public int JJTUTILHELPCOMMAND = 46;
  public int JJTUTILREMOTECACHEREFRESHCOMMAND = 47;
  public int JJTUTILLISTTARGETTYPEMETAVERSCOMMAND = 48;
  public int JJTUTILLISTPLUGINSCOMMAND = 49;
  public int JJTUTILLINTCOMMAND = 50;
  /**
   * LintMetadata (51) and OPTION_LINT_METADATA (74) are separate ids with separate names.
   */
  public int JJTLINTMETADATA = 51;
  public int JJTPAASCOMMAND = 52;
  public int JJTPAASSTOPPROXYCOMMAND = 53;
  public int JJTPAASPINGAGENTCOMMAND = 54;
  public int JJTDISPATCHCOMMAND = 55;
  /**
   * The plugin nodes hold ids 56 through 64, starting with PluginCommand and PluginHelpCommand.
   */
  public int JJTPLUGINCOMMAND = 56;
  public int JJTPLUGINHELPCOMMAND = 57;
  public int JJTPLUGINSETDISCOVERYROOTCOMMAND = 58;
  public int JJTPLUGINGETDISCOVERYROOTCOMMAND = 59;
  public int JJTPLUGINREMOVEDISCOVERYROOTCOMMAND = 60;
  public int JJTPLUGINCONFIGCOMMAND = 61;
  public int JJTPLUGINDECONFIGCOMMAND = 62;
  public int JJTPLUGINPRECONFIGCOMMAND = 63;
  public int JJTPLUGINPOSTCONFIGCOMMAND = 64;
  public int JJTDEBUGCOMMAND = 65;
  /**
   * The test nodes hold ids 66 through 73.
   */
  public int JJTTESTHELPCOMMAND = 66;
  public int JJTTESTMAILBOXTARGETCOMMAND = 67;
  public int JJTTESTREFRESHKEYSTATE = 68;
  public int JJTTESTEXECCOMMAND = 69;
  public int JJTTESTRUNOPCOMMAND = 70;
  public int JJTTESTCOLLECTIONCOMMAND = 71;
  public int JJTTESTCOLLECTIONRUNCOMMAND = 72;
  public int JJTTESTCOLLECTIONWAITFORCOMMAND = 73;
  /**
   * Ids 74 through 84 are option nodes, whose names repeat the constant suffix in upper case
   * instead of the mixed-case command names.
   */
  public int JJTOPTION_LINT_METADATA = 74;
  public int JJTOPTION_LINT_COLLECTION = 75;
  public int JJTOPTION_FILEPATH = 76;
  public int JJTOPTION_DEPTH = 77;
  public int JJTOPTION_FULL_CPU_REPORT = 78;
  public int JJTOPTION_SUMMARY = 79;
  public int JJTOPTION_NODELEVEL = 80;
  public int JJTOPTION_HOST = 81;
  public int JJTOPTION_DUMPFULLSTATE = 82;
  public int JJTOPTION_HELP = 83;
  public int JJTOPTION_VALUE_DURATION = 84;
  /**
   * Id 85 is the second root, "RootEmTgtCtl"; every id after it belongs to that tree.
   */
  public int JJTROOTEMTGTCTL = 85;
  public int JJTTGTEMDROOTHOME = 86;
  public int JJTTGTCTLDELETE = 87;
  public int JJTTGTCTLADDTARGETS = 88;
  public int JJTTGTCTLGETREPOSURL = 89;
  public int JJTTGTCTLGETAGENTSTATEDIR = 90;
  public int JJTTGTCTLGETAGENTVER = 91;
  public int JJTTGTCTLREADTARGETS = 92;
  public int JJTTGTCTLGETPROXYHOSTPORT = 93;
  public int JJTTGTCTLADDCENTRALAGENT = 94;
  public int JJTTGTCTLUPGRADECENTRALAGENT = 95;
  /**
   * The name at this index is "TgtDeleteCentralAgent", without "Ctl", which matches the constant
   * but not its TgtCtl neighbors.
   */
  public int JJTTGTDELETECENTRALAGENT = 96;


  /**
   * Indexed by node id, so entry order must match the constants: jjtNodeName[JJTSTATUSCPUCOMMAND]
   * is jjtNodeName[37], "StatusCPUCommand". There are 97 names, ids 0 through 96, and a new node
   * needs its constant and its name at the same position.
   */
  public String[] jjtNodeName = {
    "RootEmdCtl",
    "StopCommand",
    "StopAgentCommand",
    "StopBlackoutCommand",
    "OperationCommand",
    "AgentOperationHelpCommand",
    "GetMetric",
    "RunCollection",
    "ClearState",
    "PurgeState",
    "DumpState",
    "ScheduleStopCommand",
    "ScheduleStartCommand",
    "AutoTuning",
    "Reload",
    "UnsuspendMetric",
    "void",
    "Upload",
    "PingOMS",
    "GenSudoProps",
    "ClearSudoProps",
    "VerifyKey",
    "ValidateTZOperationCommand",
    "UpdateBlackoutTSOperationCommand",
    "PropertyGetCommand",
    "PropertySetCommand",
    "PropertyClearCommand",
    "StatusCommand",
    "StatusURLCommand",
    "StatusBlackoutCommand",
    "StatusAgentCommand",
    "StatusAgentHelp",
    "StatusJobsCommand",
    "StatusOCICommand",
    "StatusDBConnectionsCommand",
    "StatusVerifyCommand",
    "StatusSchedulerCommand",
    "StatusCPUCommand",
    "StatusTargetCommand",
    "StatusMCacheCommand",
    "BlackoutStartCommand",
    "BlackoutCommand",
    "ScheduleCommand",
    "BlackoutHelpCommand",
    "SetCommand",
    "UtilCommand",
    "UtilHelpCommand",
    "UtilRemoteCacheRefreshCommand",
    "UtilListTargetTypeMetaVersCommand",
    "UtilListPluginsCommand",
    "UtilLintCommand",
    "LintMetadata",
    "PaasCommand",
    "PaasStopProxyCommand",
    "PaasPingAgentCommand",
    "DispatchCommand",
    "PluginCommand",
    "PluginHelpCommand",
    "PluginSetDiscoveryRootCommand", 
    "PluginGetDiscoveryRootCommand",
    "PluginRemoveDiscoveryRootCommand",
    "PluginConfigCommand",
    "PluginDeconfigCommand",
    "PluginPreConfigCommand",
    "PluginPostConfigCommand",
    "DebugCommand",
    "TestHelpCommand",
    "TestMailboxTargetCommand",
    "TestRefreshKeyState",
    "TestExecCommand",
    "TestRunOpCommand",
    "TestCollectionCommand",
    "TestCollectionRunCommand",
    "TestCollectionWaitForCommand",
    "OPTION_LINT_METADATA",
    "OPTION_LINT_COLLECTION",
    "OPTION_FILEPATH",
    "OPTION_DEPTH",
    "OPTION_FULL_CPU_REPORT",
    "OPTION_SUMMARY",
    "OPTION_NODELEVEL",
    "OPTION_HOST",
    "OPTION_DUMPFULLSTATE",
    "OPTION_HELP",
    "OPTION_VALUE_DURATION",
    "RootEmTgtCtl",
    "TgtEmdRootHome",
    "TgtCtlDelete",
    "TgtCtlAddTargets",
    "TgtCtlGetReposUrl",
    "TgtCtlGetAgentStateDir",
    "TgtCtlGetAgentVer",
    "TgtCtlReadTargets",
    "TgtCtlGetProxyHostPort",
    "TgtCtlAddCentralAgent",
    "TgtCtlUpgradeCentralAgent",
    "TgtDeleteCentralAgent",
  };
}
