/*
 * Runs the ConvertAgentTimestampFile tool in a child JVM on text files in a temporary directory
 * and reads back what it writes. The first two input lines are positional, a timestamp and then
 * the agent URL, and they become the Timestamp and EMD_URL properties. Later key=value lines carry
 * over. Argument and length errors are checked through the child's exit code, its printed output
 * and whether an output file exists.
 */
package oracle.sysman.gcagent.util.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.sysman.clis.ChildJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertAgentTimestampFileTest
{
    @TempDir
    Path dir;

    @Test
    void convertsPositionalLinesToProperties() throws Exception
    {
        Path to = convert("2026-12-18 03:00:00\nhttps://host1:3872/emd/main/\nagentTZRegion=UTC\nbounceCtr=3\n");
        Properties p = new Properties();
        try (FileReader r = new FileReader(to.toFile()))
        {
            p.load(r);
        }
        assertEquals("2026-12-18 03:00:00", p.getProperty("Timestamp"));
        assertEquals("https://host1:3872/emd/main/", p.getProperty("EMD_URL"));
        // The input key agentTZRegion comes out as agentTzRegion, with a lower-case z, while
        // bounceCtr keeps its name.
        assertEquals("UTC", p.getProperty("agentTzRegion"));
        assertEquals("3", p.getProperty("bounceCtr"));
    }

    @Test
    void emptyTimeZoneValueIsKeptEmpty() throws Exception
    {
        Path to = convert("2026-12-18 03:00:00\nhttps://host1:3872/emd/main/\nagentTZRegion=\n");
        // An empty value still writes the key line rather than dropping the key.
        assertTrue(Files.readAllLines(to).contains("agentTzRegion="), Files.readString(to));
    }

    @Test
    void missingArgumentPrintsUsageAndExitsOne() throws Exception
    {
        // Only the input path is given, so the tool prints its usage and exits with 1.
        ChildJvm run = ChildJvm.run(ConvertAgentTimestampFile.class, dir.resolve("x").toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Usage: ConvertAgentTimestampFile"), run.output);
    }

    @Test
    void oneLineFileWritesNothing() throws Exception
    {
        Path from = dir.resolve("short.txt");
        Files.write(from, "2026-12-18 03:00:00\n".getBytes());
        Path to = dir.resolve("out.properties");
        ChildJvm run = ChildJvm.run(ConvertAgentTimestampFile.class, from.toString(), to.toString());
        // A one-line file is reported as too short and no output file is created. The exit code is
        // not checked here.
        assertTrue(run.output.contains("two or more lines"), run.output);
        assertFalse(Files.exists(to));
    }

    /** Converts a timestamp file of the text; the properties file written. */
    private Path convert(String text) throws Exception
    {
        Path from = dir.resolve("agntstmp.txt");
        Files.write(from, text.getBytes());
        Path to = dir.resolve("agntstmp.properties");
        // Fails the calling test, showing the child's output, unless the tool exits with 0.
        ChildJvm run = ChildJvm.run(ConvertAgentTimestampFile.class, from.toString(), to.toString());
        assertEquals(0, run.exitCode, run.output);
        return to;
    }
}
