/*
 * Sets up the agent's logging over log4j 1.x and hands out loggers. Until init is called,
 * messages go to the console; init(props) writes them to <logDir>/gcagent.log.
 */
package oracle.sysman.gcagent.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.gcagent.util.config.SystemProperties;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class LoggingManager
{
    public static final String LOG_FILE_NAME = "gcagent.log";
    public static final String AJTS_FILE_NAME = "gcagent_ajts.log";
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %p - %m%n";

    private static final LoggingManager s_instance = new LoggingManager();
    private static volatile boolean s_traceEnabled = false;

    private File m_logDir = new File(System.getProperty("java.io.tmpdir"));
    private boolean m_initialized = false;

    static
    {
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements())
        {
            root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_ERR));
            root.setLevel(Level.INFO);
        }
    }

    public static LoggingManager getInstance()
    {
        return s_instance;
    }

    public static Logger getLogger(Class<?> cls)
    {
        return getLogger(cls.getName());
    }

    public static Logger getLogger(String name)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public static void setEnableTrace(boolean enable)
    {
        s_traceEnabled = enable;
    }

    public static boolean isTraceEnabled()
    {
        return s_traceEnabled;
    }

    public synchronized File getLoggingDirectory()
    {
        return m_logDir;
    }

    public synchronized void setLoggingDirectory(File dir)
    {
        m_logDir = dir;
    }

    /**
     * The log of asynchronous job task statistics (ajts) in the logging directory, or null when
     * the logging has no such log.
     */
    public synchronized File getAjtsFile()
    {
        File ajts = new File(m_logDir, AJTS_FILE_NAME);
        return ajts.isFile() ? ajts : null;
    }

    /**
     * Logs the asynchronous job task statistics (AsynchronousJobTaskStatistics' lines) also to the
     * ajts log of the logging directory, as "<date> CSV[<line>]" (what the JobSystemTaskMessages
     * metric reads back); the ajts log of an earlier directory is closed.
     */
    public synchronized void openAjtsLog() throws IOException
    {
        org.apache.log4j.Logger statistics =
            org.apache.log4j.Logger.getLogger("oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics");
        Appender old = statistics.getAppender("ajts");
        if (old != null)
        {
            statistics.removeAppender(old);
            old.close();
        }
        FileAppender ajts =
            new FileAppender(new PatternLayout("%d{ISO8601} CSV[%m]%n"), new File(m_logDir, AJTS_FILE_NAME).getPath());
        ajts.setName("ajts");
        statistics.addAppender(ajts);
    }

    public synchronized boolean isInitialized()
    {
        return m_initialized;
    }

    /** Logs to <logDir>/gcagent.log at INFO, or at the level of the Logger.level property. */
    public synchronized void init(Properties props)
    {
        m_logDir.mkdirs();
        Properties p = new Properties();
        p.setProperty("log4j.rootLogger", props.getProperty("Logger.level", "INFO") + ", file");
        p.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        p.setProperty("log4j.appender.file.File", new File(m_logDir, LOG_FILE_NAME).getPath());
        p.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.file.layout.ConversionPattern", PATTERN);
        org.apache.log4j.LogManager.resetConfiguration();
        PropertyConfigurator.configure(p);
        m_initialized = true;
    }

    /** As init(props), in <stateDir>/sysman/log once the state directory is known (the forwarder proxy). */
    public void init()
    {
        String stateDir = SystemProperties.getStateDir();
        if (stateDir != null)
            setLoggingDirectory(new File(stateDir, "sysman/log"));
        init(new Properties());
    }

    /** Console logging at INFO, for the command-line tools. */
    public synchronized void initDefault()
    {
        org.apache.log4j.LogManager.resetConfiguration();
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_ERR));
        root.setLevel(Level.INFO);
        m_initialized = true;
    }
}
