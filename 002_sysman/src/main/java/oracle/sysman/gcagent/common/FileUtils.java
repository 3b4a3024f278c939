/*
 * File helpers shared by the agent: path joining, reading a file whole, quiet closing.
 */
package oracle.sysman.gcagent.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils
{
    /**
     * Joins path elements with the file separator.
     */
    public static String connect(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
        {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar)
                sb.append(File.separatorChar);
            sb.append(part);
        }
        return sb.toString();
    }

    public static String getFileAsString(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void silentClose(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                // ignored
            }
        }
    }
}
