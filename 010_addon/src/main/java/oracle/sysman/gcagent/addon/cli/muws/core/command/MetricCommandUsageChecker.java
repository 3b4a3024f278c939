/*
 * Usage tables of the metric tool (emctl metricgen): its commands, each command's options with
 * their value placeholders and mandatory flags, and the descriptions the usage text shows.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

/**
 * Supplies the metricgen tool's usage data to CommandUsageChecker as parallel arrays indexed by
 * command position: entry 0 of each table belongs to createMetricExtension and entry 1 to
 * createWsmMetadata. The command list, option, placeholder, flag and description tables must
 * therefore keep the same order. Each command's options sit in a single inner group, and within
 * that group the option names, value placeholders and flags line up by index.
 */
public class MetricCommandUsageChecker extends CommandUsageChecker
{
  public static final String CMD_CREATE_METRIC_EXTENSION = "createMetricExtension";
  public static final String CMD_CREATE_WSM_METADATA = "createWsmMetadata";

  public MetricCommandUsageChecker(String[] args)
  {
    super(args);
  }

  public String getCLIName()
  {
    return "metricgen";
  }

  public String[] getCommandMap()
  {
    // The order here fixes the index that every other table uses, so a new command needs an entry
    // at the same position in each of them.
    return new String[] { CMD_CREATE_METRIC_EXTENSION, CMD_CREATE_WSM_METADATA };
  }

  public String[][][] getCommandOptionMap()
  {
    return new String[][][] {
      { { OPTION_WADL, OPTION_DIR, OPTION_USER, OPTION_PROXY_HOST, OPTION_PROXY_PORT } },
      { { OPTION_SCHEMA, OPTION_USER } } };
  }

  public String[][][] getOptionValueMap()
  {
    // Placeholders pair with the options of getCommandOptionMap by position, for example
    // -proxy_port is shown with "proxy port".
    return new String[][][] {
      { { "wadl location", "archive directory", "user name", "proxy host", "proxy port" } },
      { { "schema location", "user name" } } };
  }

  public boolean[][][] getOptionOptionalMap()
  {
    // Flags pair with the options by position: for createMetricExtension, -wadl and -dir get true
    // and the user and proxy options get false; for createWsmMetadata, -schema gets true and -user
    // gets false.
    return new boolean[][][] {
      { { true, true, false, false, false } },
      { { true, false } } };
  }

  public String[] getCommandDescription()
  {
    return new String[] {
      "Defines REST metrics on the resources of the WADL at -wadl (URL or file, read as -user through "
      + "the proxy -proxy_host:-proxy_port) and writes a metric extension (mea.xml, collection and "
      + "metadata) for each into -dir, and target metadata and collection files.",
      "Defines WS-Management metrics on the resource properties of the XML schema at -schema (URL or "
      + "file, read as -user) and writes target metadata and collection files." };
  }

  public String[][] getCommandOptionDescription()
  {
    // Holds one description per command, used for all of that command's options.
    return new String[][] {
      { "(see the command)" },
      { "(see the command)" } };
  }

  public String getToolDescription()
  {
    return "Metric definition tool for REST and WS-Management resources";
  }

  public String getCommandFormatString()
  {
    return "Usage: %s %s\n%s";
  }

  public String getInvalidCommandMsgID()
  {
    return "INVALID_COMMAND";
  }
}
