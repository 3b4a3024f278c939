/*
 * Runs AgentPluginUtil in a child JVM to pack the stage directory plugins/db into a farb, which is
 * read back as a JarFile. The seven arguments are the plugin id, the type, the version, the stage
 * name, the plugins root, the output directory and the version again. The checks cover the
 * manifest, the content root named from the id, the type and the version, which files are left
 * out, and the dependency line that the plug-in type selects. Packing without a manifest, and the
 * converter called with an option missing, each exit with status 1.
 */
package oracle.sysman.agent.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarFile;

import oracle.sysman.clis.ChildJvm;
import oracle.sysman.extensibility.ngoui.ZipToFarbConvertor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentPluginUtilTest
{
    @TempDir
    Path dir;

    @Test
    void packsPluginHomeIntoFarb() throws Exception
    {
        Path stage = dir.resolve("plugins/db");
        Files.createDirectories(stage.resolve("bin"));
        Files.writeString(stage.resolve("bin/collect.sh"), "echo collect\n");
        // This file is staged only so the test can confirm that it is left out of the archive.
        Files.writeString(stage.resolve("oraInst.loc"), "inventory_loc=/x\n");
        try (JarFile farb = pack("agent"))
        {
            assertEquals("oracle.sysman.db", farb.getManifest().getMainAttributes().getValue("Plugin-Id"));
            // The entries sit under "<id>.<type>.plugin_<version>/", here
            // oracle.sysman.db.agent.plugin_13.5.0.0.0/.
            String root = "oracle.sysman.db.agent.plugin_13.5.0.0.0/";
            assertEquals("echo collect\n", new String(farb.getInputStream(farb.getEntry(root + "bin/collect.sh")).readAllBytes()));
            assertEquals(null, farb.getEntry(root + "oraInst.loc"));
            Properties fs = new Properties();
            fs.load(farb.getInputStream(farb.getEntry("META-INF/featureset.properties")));
            // The dependency has the form platform;version;range; the type "agent" gives em_agent,
            // and the range runs from 13.1.0.0.0 up to, but not including, 99.99.99.0.0.
            assertEquals("em_agent;13.5.0.0.0;[13.1.0.0.0,99.99.99.0.0)", fs.getProperty("dependencies"));
        }
    }

    @Test
    void omsTypeInCapitalsDependsOnTheOmsPlatform() throws Exception
    {
        // "OMS" in capitals still maps to em_oms, and pack looks for a file name that keeps the
        // capitals: oracle.sysman.db_13.5.0.0.0_OMSPlugin.farb.
        try (JarFile farb = pack("OMS"))
        {
            Properties fs = new Properties();
            fs.load(farb.getInputStream(farb.getEntry("META-INF/featureset.properties")));
            assertEquals("em_oms;13.5.0.0.0;[13.1.0.0.0,99.99.99.0.0)", fs.getProperty("dependencies"));
        }
    }

    @Test
    void stageWithoutManifestFailsWithStatusOne() throws Exception
    {
        // The stage exists but has no META-INF/MANIFEST.MF, unlike the stage that pack writes.
        Files.createDirectories(dir.resolve("plugins/db"));
        ChildJvm run = ChildJvm.run(AgentPluginUtil.class, "oracle.sysman.db", "agent", "13.5.0.0.0", "db",
            dir.resolve("plugins").toString(), dir.toString(), "13.5.0.0.0");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Plugin Farb Creation Failed"), run.output);
    }

    @Test
    void converterNamesMissingOption() throws Exception
    {
        // Only -pluginId is given, and the error must name -pluginVersion.
        ChildJvm run = ChildJvm.run(ZipToFarbConvertor.class, "-pluginId", "oracle.sysman.db");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Missing required option: -pluginVersion"), run.output);
    }

    /** Packs the stage plugins/db, with its manifest, as a plug-in of the type; the farb made. */
    private JarFile pack(String pluginType) throws Exception
    {
        Path stage = dir.resolve("plugins/db");
        Files.createDirectories(stage.resolve("META-INF"));
        // The manifest is written on every call, so each test starts from the same stage.
        Files.writeString(stage.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nPlugin-Id: oracle.sysman.db\n");
        Files.createDirectories(dir.resolve("out"));
        ChildJvm run = ChildJvm.run(AgentPluginUtil.class, "oracle.sysman.db", pluginType, "13.5.0.0.0", "db",
            dir.resolve("plugins").toString(), dir.resolve("out").toString(), "13.5.0.0.0");
        assertEquals(0, run.exitCode, run.output);
        // The output name is <id>_<version>_<type>Plugin.farb; callers close the JarFile through
        // try-with-resources.
        return new JarFile(dir.resolve("out/oracle.sysman.db_13.5.0.0.0_" + pluginType + "Plugin.farb").toFile());
    }
}
