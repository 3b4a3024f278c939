/*
 * The command-line options of the plug-in archive tools. Each is given as -<argName> <value>.
 */
package oracle.sysman.extensibility.ngoui;

public enum Argument {
  PLUGIN_ID("pluginId"),
  PLUGIN_VERSION("pluginVersion"),
  PLUGIN_TYPE("pluginType"),
  DISPLAY_NAME("displayName"),
  PLATFORM_VERSION("platformVersion"),
  STAGE_DIR("stageDir"),
  PLUGIN_ARCHIVE_LOCATION("pluginArchiveLocation"),
  DESTINATION_FILE("destinationFile"),
  OLD_PLUGIN_HOME("oldPluginHome");

  private final String argName;

  Argument(String argName) {
    this.argName = argName;
  }

  public String getArgName() {
    return argName;
  }
}
