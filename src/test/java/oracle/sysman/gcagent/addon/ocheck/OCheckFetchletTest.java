/*
 * Runs diagnostic checks through the OCheck fetchlet as the agent's fetchlet manager loads it: a
 * check file in the scripts directory runs a Jython script through the manager's ExecuteFetchlet,
 * a check for another platform is skipped, a file under the exclude directory is not read; no
 * scripts directory is an error.
 */
package oracle.sysman.gcagent.addon.ocheck;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each collection points the agent configuration's emdRoot at the temporary directory for one
 * OCheck run and removes it afterwards, whether the run returns or throws. The matching test
 * writes a checks file holding two checks: one that runs a Jython script, and one restricted to a
 * platform that cannot match. It also puts an unparsable file in an excluded subdirectory, then
 * flattens the result rows into strings. The error test sends an empty request and expects an
 * internal error that names the missing scripts directory.
 */
public class OCheckFetchletTest
{
    /**
     * JUnit supplies a fresh temporary directory per test; it serves as emdRoot and as the parent
     * of the checks directory.
     */
    @TempDir
    File tmp;

    private CollectionResult check(Properties request) throws Exception
    {
        // emdRoot must be set before collect runs. The finally block below removes it even when
        // collect throws, as it does in the error test.
        ConfigManager.getInstance().setProperty("emdRoot", tmp.getPath(), false, false);
        try
        {
            // The run uses an empty column list, a host target h1 and no credentials.
            return AgentFetchletRun.collect("OCheck", tmp, "DiagChecks", request,
                new ArrayList<Fetchlet.ColumnDesc>(), TargetID.generateID("host", "h1"), null);
        }
        finally
        {
            ConfigManager.getInstance().removeProperties(List.of("emdRoot"));
        }
    }

    @Test
    public void runsMatchingChecksOfTheScriptsDirectory() throws Exception
    {
        File checks = new File(tmp, "checks");
        File excluded = new File(checks, "old");
        // mkdirs on the excluded directory also creates the checks directory, so both file writes
        // below find their parent.
        excluded.mkdirs();
        // The script appends the Level argument and its length. argLevel high gives ["high", 4],
        // and the result row puts the check name target in front of these.
        Files.writeString(new File(checks, "host.xml").toPath(),
            "<DiagnosticChecks>\n"
            + " <DiagnosticCheck NAME=\"target\">\n"
            + "  <QueryDescriptor FETCHLET_ID=\"Jython\">\n"
            + "   <Property NAME=\"SCRIPT\">resultlists.append([ARGS['Level'], len(ARGS['Level'])])</Property>\n"
            + "   <Property NAME=\"argLevel\">high</Property>\n"
            + "  </QueryDescriptor>\n"
            + " </DiagnosticCheck>\n"
            + " <DiagnosticCheck NAME=\"elsewhere\">\n"
            + "  <PlatformCheck><PlatformChoice NAME=\"NoSuchOS\"/></PlatformCheck>\n"
            + "  <QueryDescriptor FETCHLET_ID=\"Jython\"><Property NAME=\"SCRIPT\">x</Property></QueryDescriptor>\n"
            + " </DiagnosticCheck>\n"
            + "</DiagnosticChecks>\n");
        // This file is not XML at all. The test passes only if the fetchlet never parses files
        // under DiagExcludeDir.
        Files.writeString(new File(excluded, "broken.xml").toPath(), "not xml");
        Properties request = new Properties();
        request.setProperty("DiagScriptsDir", checks.getPath());
        request.setProperty("DiagExcludeDir", excluded.getPath());

        List<List<String>> rows = new ArrayList<List<String>>();
        for (Iterator<CollectionRow> it = check(request).getCollectionRow(); it.hasNext();)
        {
            List<String> row = new ArrayList<String>();
            // String.valueOf turns each value into text, and turns a null value into "null".
            for (Iterator<CollectionValue> v = it.next().getCollectionValueIterator(); v.hasNext();)
                row.add(String.valueOf(v.next()));
            rows.add(row);
        }
        // Exactly one row is expected, so the check for NoSuchOS must contribute nothing.
        assertEquals(List.of(List.of("target", "high", "4")), rows);
    }

    @Test
    public void missingScriptsDirectoryIsAnError()
    {
        // The empty request has no DiagScriptsDir, and the failure must be INTERNAL_EXCEPTION
        // rather than a usage error.
        FetchletException e = assertThrows(FetchletException.class, () -> check(new Properties()));
        assertEquals(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getExceptionType());
        assertTrue(e.getMessage().contains("No diagnostic scripts directory"), e.getMessage());
    }
}
