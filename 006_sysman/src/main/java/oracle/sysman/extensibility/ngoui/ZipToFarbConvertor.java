/*
 * Packages a plug-in's staged files into a farb archive using FarbCreator. main turns the
 * command-line options into a ZipToFarbParam and hands it to createFarb. createFarb validates the
 * values and, if an archive was given, unpacks it into the stage directory. It then builds one
 * FeatureSetBean holding a single ComponentBean that lists the stage contents, and adds the stage
 * manifest's main attributes. After FarbCreator runs, the farb is looked up in the stage directory
 * by its expected name and moved if a destination was given, and any failure reaches the caller as
 * a RuntimeException.
 */
package oracle.sysman.extensibility.ngoui;

import com.oracle.cie.osp.farbs.ComponentBean;
import com.oracle.cie.osp.farbs.FarbCreator;
import com.oracle.cie.osp.farbs.FeatureSetBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZipToFarbConvertor {
    /**
     * Shared by the static printParams and by createManifestFile, which receives it as a
     * parameter.
     */
    private static Logger logger = Logger.getLogger(ZipToFarbConvertor.class.getName());

    // Top-level stage entries that are not packaged into the farb
    private final static List<String> ignoreList = Arrays.asList("install", "inventory", "oraInst.loc");

    public static void main(String[] args) throws IOException {
        printParams(args);

        CommandLineParser parser = new CommandLineParser();
        parser.addOption(Argument.PLUGIN_ID, true, true);
        parser.addOption(Argument.PLUGIN_VERSION, true, true);
        parser.addOption(Argument.PLUGIN_TYPE, true, true);
        parser.addOption(Argument.DISPLAY_NAME, true, true);
        parser.addOption(Argument.PLATFORM_VERSION, true, true);
        parser.addOption(Argument.STAGE_DIR, true, true);
        parser.addOption(Argument.PLUGIN_ARCHIVE_LOCATION, false, false);
        parser.addOption(Argument.DESTINATION_FILE, false, false);
        parser.addOption(Argument.OLD_PLUGIN_HOME, false, true);

        parser.parse(args);
        // unzipPlugin is derived from the archive option: with no archive location it is false,
        // and the existing stage directory is packaged as it stands.
        ZipToFarbParam param = new ZipToFarbParam()
                .pluginId(parser.getString(Argument.PLUGIN_ID))
                .pluginVersion(parser.getString(Argument.PLUGIN_VERSION))
                .pluginType(parser.getString(Argument.PLUGIN_TYPE))
                .displayName(parser.getString(Argument.DISPLAY_NAME))
                .platformVersion(parser.getString(Argument.PLATFORM_VERSION))
                .stageDir(parser.getString(Argument.STAGE_DIR))
                .destinationFile(parser.getString(Argument.DESTINATION_FILE))
                .unzipPlugin(!ValidationUtil.isBlank(parser.getString(Argument.PLUGIN_ARCHIVE_LOCATION)))
                .sourceZipFile(parser.getString(Argument.PLUGIN_ARCHIVE_LOCATION))
                .oldPluginHome(parser.getString(Argument.OLD_PLUGIN_HOME));
        ZipToFarbConvertor convertor = new ZipToFarbConvertor();

        convertor.createFarb(param);
    }

    /**
     * Checks only the six caller-supplied required values, plus the archive path when unzipping;
     * the min and max versions are constants and need no check.
     */
    private void validateArgs(ZipToFarbParam param) {
        ValidationUtil.notEmpty(Argument.PLUGIN_ID.getArgName(), param.getPluginId());
        ValidationUtil.notEmpty(Argument.PLUGIN_VERSION.getArgName(), param.getPluginVersion());
        ValidationUtil.notEmpty(Argument.PLUGIN_TYPE.getArgName(), param.getPluginType());
        ValidationUtil.notEmpty(Argument.DISPLAY_NAME.getArgName(), param.getDisplayName());
        ValidationUtil.notEmpty(Argument.STAGE_DIR.getArgName(), param.getStageDir());
        ValidationUtil.notEmpty(Argument.PLATFORM_VERSION.getArgName(), param.getPlatformVersion());
        if (param.isUnzipPlugin()) {
            ValidationUtil.validateFile(Argument.PLUGIN_ARCHIVE_LOCATION.getArgName(), param.getSourceZipFile());
        }
    }

    /**
     * The stage directory is removed before uncompressing, so addData later lists only what came
     * from this archive and no leftovers from an earlier run.
     */
    private void unzip(String strZipFile, String strDestDir) throws IOException {
        ValidationUtil.deleteDir(strDestDir);

        File zipFile = new File(strZipFile);
        File destDir = new File(strDestDir);
        ValidationUtil.uncompress(zipFile, destDir);
    }

    public void createFarb(ZipToFarbParam param) {
        try {
            // Validation runs first so that nothing on disk is deleted or unpacked for an
            // incomplete request.
            validateArgs(param);

            if (param.isUnzipPlugin()) {
                unzip(param.getSourceZipFile(), param.getStageDir());
            }

            String pluginId = param.getPluginId();
            String pluginVersion = param.getPluginVersion();
            // Only the type is lowercased here, so plugin id "a.b" with type "Agent" gives
            // component name "a.b.agent.plugin".
            String pluginType = param.getPluginType().toLowerCase();

            String compName = pluginId + "." + pluginType + ".plugin";
            File stageDir = new File(param.getStageDir());

            FeatureSetBean featureSetBean = new FeatureSetBean(compName, pluginVersion);
            featureSetBean.setType("EM Plug-in");
            // The subtype also lowercases the plugin id, using the default locale; for id "A.b" it
            // is "a.b.agent.plugin" while compName stays "A.b.agent.plugin".
            featureSetBean.setSubType(compName.toLowerCase(Locale.getDefault()));
            featureSetBean.setDisplayName(param.getDisplayName());
            featureSetBean.setStageLocation(stageDir.getPath());

            addPluginDependencies(param, featureSetBean);

            // The compatibility range runs from the fixed minimum 12.1.0.0.0 up to this plugin's
            // own version.
            featureSetBean.addCompatibilityRange(
                    compName,
                    pluginVersion,
                    param.getMinCompatibleVersion(),
                    param.getPluginVersion(),
                    true, true, false);
            featureSetBean.setPomGen(false);

            // set component Bean
            String farbDir = compName + "_" + pluginVersion;
            ComponentBean componentBean = new ComponentBean(compName, pluginVersion);
            componentBean.setSymbol("em.plugin.common.symbol");
            addData(stageDir, componentBean, farbDir);
            componentBean.addPermission("644", ".*");
            componentBean.setPomGen(false);
            featureSetBean.addComponent(componentBean);

            // Requires META-INF/MANIFEST.MF under the stage directory; if it is absent,
            // createManifestFile throws and the catch below reports the whole conversion as
            // failed.
            HashMap<String, String> manifestEntries = createManifestFile(stageDir, logger);
            //save the data in featureBean
            featureSetBean.setManifestEntries(manifestEntries);

            //Invoke farb creator with bean
            if (ValidationUtil.isBlank(param.getOldPluginHome())) {
                FarbCreator.createFarb(featureSetBean);
            } else {
                FarbCreator.createFarb(featureSetBean, new File(param.getOldPluginHome()));
            }

            //Move the generated farb to the destination file, if one was given
            String fileName = compName + "-" + pluginVersion + ".farb";
            // The move expects FarbCreator to have written the farb into the stage directory under
            // this name, e.g. "a.b.agent.plugin-13.2.0.0.0.farb"; with no destination the file
            // stays there.
            File source = new File(stageDir, fileName);
            if (!ValidationUtil.isBlank(param.getDestinationFile())) {
                File destination = new File(param.getDestinationFile());
                // An existing file at the destination is overwritten.
                Files.move(source.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Validation, unzip, manifest and move failures all end here, so callers see only a
            // RuntimeException that wraps the cause.
            logger.log(Level.SEVERE, "Exception while converting zip to farb", e);
            throw new RuntimeException("Exception while converting zip to farb", e);
        }
    }

    private void addPluginDependencies(ZipToFarbParam param, FeatureSetBean featureSetBean) {
        // The type is compared ignoring case, matching the lowercased component name, so "oms" and
        // "OMS" select em_oms and every other value selects em_agent.
        String compName = "oms".equalsIgnoreCase(param.getPluginType()) ? "em_oms" : "em_agent";
        //Add generic EM dependency
        featureSetBean.addDependencyRange(
                compName,
                param.getPlatformVersion(),
                param.getMinPlatformVersion(),
                param.getMaxPlatformVersion(),
                true, false);
    }

    private void addData(File stageDir, ComponentBean componentBean, String farbDir)
            throws IOException {
        // listFiles returns null when stageDir is not a readable directory, which surfaces as a
        // NullPointerException wrapped by createFarb. Only top-level names are matched against
        // ignoreList, so META-INF is packaged, while a top-level "inventory" is skipped.
        for (File file : stageDir.listFiles()) {
            if (!ignoreList.contains(file.getName())) {
                if (file.isDirectory()) {
                    componentBean.addDirectory(file.getAbsolutePath(), farbDir + File.separator + file.getName());
                } else {
                    componentBean.addFile(file.getAbsolutePath(), farbDir + File.separator + file.getName());
                }
            }
        }
    }

    /**
     * The three fixed entries are written first, so a manifest attribute with exactly the same key
     * replaces them; keys are case-sensitive, so "Name" and "NAME" stay separate.
     */
    private HashMap<String, String> createManifestFile(File stageDir, Logger logger) {
        HashMap<String, String> manifestEntries = new HashMap<String, String>();

        manifestEntries.put("NAME", "FarbCreator");
        manifestEntries.put("SPECIFICATION-TITLE", "Oracle Farb Creator");
        manifestEntries.put("SPECIFICATION-VERSION", "13.1.0.0.0");

        try {
            File mf = new File(stageDir, "META-INF/MANIFEST.MF");
            logger.log(Level.INFO, "Manifest file : " + mf);

            Manifest manifestFile;
            try (FileInputStream in = new FileInputStream(mf)) {
                manifestFile = new Manifest(in);
            }
            Attributes mainAttribs = manifestFile.getMainAttributes();
            // Each key is an attribute name whose toString gives its text, e.g. a manifest with
            // "Manifest-Version: 1.0" and "Created-By: X" contributes only Created-By.
            for (Object key : mainAttribs.keySet()) {
                String attr = key.toString();
                if (!attr.equals("Manifest-Version")) {
                    manifestEntries.put(attr, mainAttribs.getValue(attr));
                }
            }
            return manifestEntries;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Create manifiest file failed", e);
        }
    }

    /**
     * Quotes each argument so blanks and empty values stay visible, e.g. args {"-a", ""} log as
     * "params passed:'-a' '' ".
     */
    private static void printParams(String[] args) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            builder.append("\'" + args[i] + "\' ");
        }

        logger.info("params passed:" + builder.toString());
    }

    /**
     * Fluent setters return this so main can chain them; the three version bounds are static
     * constants with getters only, identical for every instance.
     */
    public static class ZipToFarbParam {
        private String pluginId;
        private String pluginVersion;
        private String pluginType;
        private String displayName;
        private String platformVersion;
        private String stageDir;
        private String destinationFile;
        private String sourceZipFile;
        /**
         * Defaults to true, so a param built without calling unzipPlugin must carry a valid
         * sourceZipFile and will have its stage directory replaced; main always sets it
         * explicitly.
         */
        private boolean unzipPlugin = true;
        private String oldPluginHome;

        private final static String minCompatibleVersion = "12.1.0.0.0";
        private final static String minPlatformVersion = "13.1.0.0.0";
        private final static String maxPlatformVersion = "99.99.99.0.0";

        public ZipToFarbParam pluginId(String pluginId) {
            this.pluginId = pluginId;
            return this;
        }

        public String getPluginId() {
            return pluginId;
        }

        public ZipToFarbParam oldPluginHome(String oldPluginHome) {
            this.oldPluginHome = oldPluginHome;
            return this;
        }

        public String getOldPluginHome() {
            return oldPluginHome;
        }

        public ZipToFarbParam pluginVersion(String pluginVersion) {
            this.pluginVersion = pluginVersion;
            return this;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        public ZipToFarbParam pluginType(String pluginType) {
            this.pluginType = pluginType;
            return this;
        }

        public String getPluginType() {
            return pluginType;
        }

        public ZipToFarbParam displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ZipToFarbParam platformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
            return this;
        }

        public String getPlatformVersion() {
            return platformVersion;
        }

        public ZipToFarbParam stageDir(String stageDir) {
            this.stageDir = stageDir;
            return this;
        }

        public String getStageDir() {
            return stageDir;
        }

        public ZipToFarbParam destinationFile(String destinationFile) {
            this.destinationFile = destinationFile;
            return this;
        }

        public String getDestinationFile() {
            return destinationFile;
        }

        public ZipToFarbParam sourceZipFile(String sourceZipFile) {
            this.sourceZipFile = sourceZipFile;
            return this;
        }

        public String getSourceZipFile() {
            return sourceZipFile;
        }

        public ZipToFarbParam unzipPlugin(boolean unzipPlugin) {
            this.unzipPlugin = unzipPlugin;
            return this;
        }

        public boolean isUnzipPlugin() {
            return unzipPlugin;
        }

        public String getMinCompatibleVersion() {
            return minCompatibleVersion;
        }

        public String getMinPlatformVersion() {
            return minPlatformVersion;
        }

        public String getMaxPlatformVersion() {
            return maxPlatformVersion;
        }
    }
}
