/*
 * Runs the MergePlugin tool in a child JVM to merge a host collection a user edited onto a new
 * plugin's default collection. The old defaults come either from the old plugin's plugin.xml or
 * from an older agent home. layOut builds the state directory and both plugin versions before each
 * test. assertMerged holds the one result both merge paths must produce.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.clis.ChildJvm;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergePluginTest
{
    @TempDir
    Path dir;

    /**
     * The agent state directory inside the temporary folder, reset before each test.
     */
    Path state;

    /**
     * Builds a host TargetCollection with one Load item on an interval in minutes. A null name
     * leaves out the NAME attribute, as in the default files, while instance files name h1.
     */
    private static String collection(String name, String interval, String conditions)
    {
        return "<TargetCollection TYPE=\"host\"" + (name == null ? "" : " NAME=\"" + name + "\"") + ">"
            + "<CollectionItem NAME=\"Load\"><Schedule><IntervalSchedule INTERVAL=\"" + interval + "\" TIME_UNIT=\"Min\"/></Schedule>"
            + "<MetricColl NAME=\"Load\">" + conditions + "</MetricColl></CollectionItem></TargetCollection>\n";
    }

    /**
     * The user's edits: cpuUtil critical lowered to 70 with warning 80, the same as the old
     * default, plus a diskUtil condition keyed on disk sda that neither default has.
     */
    private static final String USER_CONDITIONS = "<Condition COLUMN_NAME=\"cpuUtil\" CRITICAL=\"70\" WARNING=\"80\"/>"
        + "<Condition COLUMN_NAME=\"diskUtil\" CRITICAL=\"97\"><KeyColumn COLUMN_NAME=\"disk\">sda</KeyColumn></Condition>";

    @BeforeEach
    void layOut() throws Exception
    {
        state = dir.resolve("state");
        Files.createDirectories(state.resolve("sysman/config"));
        // Turns on debug logging for the merge through the state's emd.properties.
        Files.writeString(state.resolve("sysman/config/emd.properties"), "CollectionMergeLogger.level=DEBUG\n");
        for (String v : new String[] { "old", "new" })
        {
            Files.createDirectories(dir.resolve(v + "/default_collection"));
            Files.writeString(dir.resolve(v + "/plugin.xml"),
                "<PlugIn><TargetCollections><FileLocation>default_collection/host.xml</FileLocation></TargetCollections></PlugIn>");
        }
        // The old default has cpuUtil at 90 and 80. The new one moves it to 95 and 85 and adds
        // memUtil; both keep a 5-minute interval.
        Files.writeString(dir.resolve("old/default_collection/host.xml"),
            collection(null, "5", "<Condition COLUMN_NAME=\"cpuUtil\" CRITICAL=\"90\" WARNING=\"80\"/>"));
        Files.writeString(dir.resolve("new/default_collection/host.xml"), collection(null, "5",
            "<Condition COLUMN_NAME=\"cpuUtil\" CRITICAL=\"95\" WARNING=\"85\"/><Condition COLUMN_NAME=\"memUtil\" CRITICAL=\"99\"/>"));
    }

    /**
     * Drops whitespace between tags so the contains checks do not depend on the tool's formatting.
     */
    private static String normalized(Path file) throws Exception
    {
        return Files.readString(file).replaceAll(">\\s+<", "><");
    }

    /**
     * Traced through the inputs: the user's interval 15 beats the default 5. cpuUtil critical 70
     * differs from the old default 90 and is kept, while warning 80 equals the old default and so
     * takes the new 85. memUtil arrives from the new defaults, and the user's keyed diskUtil
     * condition survives.
     */
    private static void assertMerged(String merged)
    {
        assertTrue(merged.contains("NAME=\"h1\""), merged);
        assertTrue(merged.contains("<IntervalSchedule INTERVAL=\"15\""), merged);
        assertTrue(merged.contains("<Condition COLUMN_NAME=\"cpuUtil\" CRITICAL=\"70\" WARNING=\"85\"/>"), merged);
        assertTrue(merged.contains("<Condition COLUMN_NAME=\"memUtil\" CRITICAL=\"99\"/>"), merged);
        assertTrue(merged.contains("<KeyColumn COLUMN_NAME=\"disk\">sda</KeyColumn>"), merged);
    }

    @Test
    void mergesInstanceEditsOntoNewPluginDefaults() throws Exception
    {
        Files.createDirectories(state.resolve("sysman/emd/collection"));
        // The instance file is listed in the registry of the state directory passed with
        // -emStateDir, and the merge must rewrite it in place.
        Files.writeString(state.resolve("sysman/registry.xml"),
            "<AgentRegistry><TargetCollections><FileLocation>emd/collection/host_h1.xml</FileLocation></TargetCollections></AgentRegistry>");
        Files.writeString(state.resolve("sysman/emd/collection/host_h1.xml"), collection("h1", "15", USER_CONDITIONS));
        ChildJvm run = ChildJvm.run(MergePlugin.class, "-emStateDir", state.toString(), "-newPluginXml",
            dir.resolve("new/plugin.xml").toString(), "-oldPluginXml", dir.resolve("old/plugin.xml").toString());
        assertEquals(0, run.exitCode, run.output);
        assertMerged(normalized(state.resolve("sysman/emd/collection/host_h1.xml")));
    }

    @Test
    void mergesCollectionsOfPre12cHomeIntoStateDirectory() throws Exception
    {
        // The older home keeps defaults under sysman/admin/default_collection and the edited file
        // under sysman/emd/collection. The merged result must land in the new state directory,
        // which has no collection folder beforehand.
        Path oldHome = dir.resolve("oldhome");
        Files.createDirectories(oldHome.resolve("sysman/admin/default_collection"));
        Files.copy(dir.resolve("old/default_collection/host.xml"), oldHome.resolve("sysman/admin/default_collection/host.xml"));
        Files.createDirectories(oldHome.resolve("sysman/emd/collection"));
        Files.writeString(oldHome.resolve("sysman/emd/collection/host_h1.xml"), collection("h1", "15", USER_CONDITIONS));
        ChildJvm run = ChildJvm.run(MergePlugin.class, "-emStateDir", state.toString(), "-newPluginXml",
            dir.resolve("new/plugin.xml").toString(), "-oldAgentHome", oldHome.toString());
        assertEquals(0, run.exitCode, run.output);
        assertMerged(normalized(state.resolve("sysman/emd/collection/host_h1.xml")));
    }

    @Test
    void bothOldSourcesPrintUsage() throws Exception
    {
        // Giving both -oldPluginXml and -oldAgentHome is a usage error: usage is printed and the
        // exit code is 1.
        ChildJvm run = ChildJvm.run(MergePlugin.class, "-emStateDir", state.toString(), "-newPluginXml", "n.xml",
            "-oldPluginXml", "o.xml", "-oldAgentHome", "h");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Usage:"), run.output);
    }
}
