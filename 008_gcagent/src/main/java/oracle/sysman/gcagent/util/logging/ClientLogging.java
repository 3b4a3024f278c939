/*
 * Logging setup of the agent's command-line tools. A tool's log settings are the properties of
 * <stateDir>/sysman/config/emd.properties that start with its own prefix; they are handed back
 * renamed to the agent's logger prefix, and the tool logs to <stateDir>/sysman/log.
 */
package oracle.sysman.gcagent.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ClientLogging
{
    /**
     * For example, with prefix "CollectionMergeLogger." and loggerPrefix "Logger",
     * CollectionMergeLogger.level=DEBUG is returned as Logger.level=DEBUG. A state directory
     * without emd.properties is an IOException.
     */
    public static Properties loadLoggingPropertiesFromFile(String prefix, String stateDir, String loggerPrefix)
        throws IOException
    {
        Properties all = new Properties();
        InputStream in = new FileInputStream(new File(stateDir, "sysman/config/emd.properties"));
        try
        {
            all.load(in);
        }
        finally
        {
            in.close();
        }
        Properties props = new Properties();
        for (String name : all.stringPropertyNames())
        {
            if (name.startsWith(prefix))
                props.setProperty(loggerPrefix + "." + name.substring(prefix.length()), all.getProperty(name));
        }
        LoggingManager.getInstance().setLoggingDirectory(new File(stateDir, "sysman/log"));
        return props;
    }
}
