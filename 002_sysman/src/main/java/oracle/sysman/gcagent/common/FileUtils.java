/*
 * File helpers of the agent's common code. getFileByLines reads a whole text file into its lines,
 * without line terminators.
 */
package oracle.sysman.gcagent.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class FileUtils
{
    public static String[] getFileByLines(File file) throws IOException
    {
        List<String> lines = Files.readAllLines(file.toPath());
        return lines.toArray(new String[lines.size()]);
    }
}
