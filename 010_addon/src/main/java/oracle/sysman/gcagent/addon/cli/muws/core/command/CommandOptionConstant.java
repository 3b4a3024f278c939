/*
 * Names of the command-line options of the metric tools, as typed (-name=value).
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

public interface CommandOptionConstant
{
  public static final String OPTION_WADL = "-wadl";
  public static final String OPTION_SCHEMA = "-schema";
  public static final String OPTION_DIR = "-dir";
  public static final String OPTION_USER = "-user";
  public static final String OPTION_PROXY_HOST = "-proxy_host";
  public static final String OPTION_PROXY_PORT = "-proxy_port";
}
