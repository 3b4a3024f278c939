/*
 * Builds a plugin .farb archive from command-line arguments. main copies seven positional
 * arguments into static fields and passes them to createFarbFile. That method derives the output
 * file name, fills a ZipToFarbConvertor parameter object and maps any exception to return code 1.
 * main turns code 1 into a SEVERE log entry and exit status 1; on success it simply returns.
 */
package oracle.sysman.agent.installer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.extensibility.ngoui.ZipToFarbConvertor;

class AgentPluginUtil {
  private static String pluginID;

  private static String pluginType;

  private static String pluginVersion;

  private static String pluginName;

  private static String oldPluginHome;

  private static String farbFileLoc;

  private static String version;

  public static Logger logger = Logger.getLogger("AgentInstaller");

  public static void main(String args[]) {
    int retVal = 0;
    pluginID = args[0];
    pluginType = args[1];
    pluginVersion = args[2];
    pluginName = args[3];
    oldPluginHome = args[4];
    farbFileLoc = args[5];
    version = args[6];
    // The arguments are read by position with no length check, so fewer than seven makes main
    // throw before anything is built.
    retVal = createFarbFile(pluginID, pluginType, pluginVersion,
        pluginName, oldPluginHome, farbFileLoc, version);
    if(retVal == 1) {
      logger.log(Level.SEVERE, "Plugin Farb Creation Failed");
      System.exit(1);
    }
  }

  /**
   * Description : Creates Farb File for a plugin
   *
   * @param pluginID
   * @param pluginType
   * @param pluginVersion
   * @param pluginName
   * @param oldPluginHome
   * @param farbFileLoc
   * @param version
   * @return 0 on success, 1 on failure
   */
  public static int createFarbFile(String pluginID, String pluginType,
      String pluginVersion, String pluginName, String oldPluginHome,
      String farbFileLoc, String version) {
    int retVal = 0;
    // For pluginID "a", pluginVersion "1.0" and pluginType "x" the name is "a_1.0_xPlugin.farb",
    // written directly under farbFileLoc.
    String fileName = pluginID + "_" + pluginVersion + "_" + pluginType
        + "Plugin" + ".farb";
    String farbfile = farbFileLoc + File.separator + fileName;
    ZipToFarbConvertor.ZipToFarbParam param = new ZipToFarbConvertor.ZipToFarbParam().pluginId(pluginID).pluginVersion(pluginVersion).pluginType(pluginType)
        .displayName(pluginName).platformVersion(version).destinationFile(farbfile).unzipPlugin(false);
    // The plugin content is taken from a pluginName folder under oldPluginHome, and
    // unzipPlugin(false) is set on the same parameters.
    param.stageDir(oldPluginHome + "/" + pluginName);
    try {
      ZipToFarbConvertor convertor = new ZipToFarbConvertor();
      convertor.createFarb(param);
    } catch (Exception e) {
      retVal = 1;
      e.printStackTrace();
      logger.log(Level.SEVERE, e.getMessage());
    }
    return retVal;
  }
}
