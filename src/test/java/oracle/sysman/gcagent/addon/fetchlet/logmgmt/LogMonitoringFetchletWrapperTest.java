/*
 * Collects a log file's matches twice through the log monitoring fetchlet while the file grows:
 * the first collection only marks where the file ends, the second counts the new matching lines
 * (the ignore pattern dropping one), also in a CRLF file ending in a short line. A log directory
 * that does not exist is a usage error.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogMonitoringFetchletWrapperTest
{
    /**
     * Holds the log file and the "state" directory. The state directory lasts across the collect
     * calls of one test, which is how a later collection knows where the previous one stopped.
     */
    @TempDir
    File tmp;

    /**
     * Builds one condition context from "&"-separated parts: the file name, an ERROR match pattern
     * and a "harmless" ignore pattern. The result has eight columns, and only "count" is numeric.
     */
    private CollectionResult collect(String logPath) throws FetchletException
    {
        Properties request = new Properties();
        request.setProperty("_collInterval", "60");
        request.setProperty("NumConditionContext", "1");
        request.setProperty("ConditionContext_0", "log_file_match_count;0;1;;log_file_name&0&" + logPath
            + ";log_file_match_pattern&1&ERROR;log_file_ignore_pattern&1&harmless");
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        for (String name : new String[] { "file", "match", "ignore", "ts", "count", "msg", "ts2", "ts3" })
            cols.add(new Fetchlet.ColumnDesc(name,
                name.equals("count") ? Fetchlet.ColumnType.NUMERIC : Fetchlet.ColumnType.STRING,
                false));
        // The state directory is the same File on every call in a test, so the fetchlet's saved
        // position carries over from one collection to the next.
        return AgentFetchletRun.collect("LogMonitoringFetchlet", new File(tmp, "state"), "LogFileMonitoring",
            request, cols, TargetID.generateID("host", "h"), null);
    }

    /**
     * Reads column 4 ("count") of the first row. It expects a row even when nothing matched, and
     * the first collection's "0" shows that one is returned.
     */
    private static String count(CollectionResult result)
    {
        CollectionRow row = result.getCollectionRow().next();
        return String.valueOf(row.getCollectionValueIdx(4));
    }

    @Test
    public void countsOnlyMatchesWrittenSinceLastCollection() throws Exception
    {
        File log = new File(tmp, "app.log");
        Files.writeString(log.toPath(), "ERROR old one\ninfo fine\nERROR old two\n");
        // The file already has two ERROR lines, but the first collection only records where the
        // file ends, so it counts 0.
        assertEquals("0", count(collect(log.getPath())));

        // Of the appended lines, "ERROR new one" matches, "info" does not, "ERROR harmless" is
        // dropped by the ignore pattern, and "warn ERROR new two" matches mid-line. That makes 2.
        Files.writeString(log.toPath(), "ERROR new one\ninfo\nERROR harmless\nwarn ERROR new two\n",
            StandardOpenOption.APPEND);
        // Moves the modification time forward, so it differs from the one seen at the previous
        // collection.
        log.setLastModified(System.currentTimeMillis() + 2000);
        CollectionResult second = collect(log.getPath());
        assertEquals("2", count(second));
        // Column 0 gives back the log path that was monitored.
        assertEquals(log.getPath(), String.valueOf(second.getCollectionRow().next().getCollectionValueIdx(0)));

        // A newer time but no new bytes gives 0, so lines already counted are not counted again.
        log.setLastModified(System.currentTimeMillis() + 4000);
        assertEquals("0", count(collect(log.getPath())));
    }

    @Test
    public void crlfLogEndingInAShortLineCountsNoLineTwice() throws Exception
    {
        File log = new File(tmp, "app.log");
        // CRLF endings, with a short "ok" line last.
        Files.writeString(log.toPath(), "ERROR old one\r\nok\r\n");
        assertEquals("0", count(collect(log.getPath())));

        Files.writeString(log.toPath(), "ERROR new one\r\nok\r\n", StandardOpenOption.APPEND);
        log.setLastModified(System.currentTimeMillis() + 2000);
        // Only "ERROR new one" was added, so the count is 1. The next collection's 0 shows that
        // the trailing short line does not make anything be read twice.
        assertEquals("1", count(collect(log.getPath())));

        log.setLastModified(System.currentTimeMillis() + 4000);
        assertEquals("0", count(collect(log.getPath())));
    }

    @Test
    public void missingLogDirectoryIsAUsageError()
    {
        // The parent directory "nodir" was never created.
        FetchletException e = assertThrows(FetchletException.class,
            () -> collect(new File(tmp, "nodir/app.log").getPath()));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
    }
}
