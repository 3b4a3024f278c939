/*
 * The agent's logger: a thin wrapper over a log4j category. Trace messages are written at
 * log4j's TRACE level, and only while LoggingManager has trace enabled.
 */
package oracle.sysman.gcagent.util.logging;

import org.apache.log4j.Level;

/**
 * Forwards each call to the wrapped log4j category. Only isTraceEnabled adds a condition of its
 * own, and both trace methods check it first, so the debug, info, warn, error and fatal levels are
 * filtered by log4j's settings alone.
 */
public class Logger implements oracle.sysman.emSDK.agent.logging.Logger
{
    private final org.apache.log4j.Logger m_log;

    /**
     * Package-private, so only code of this package can wrap a category.
     */
    Logger(org.apache.log4j.Logger log)
    {
        m_log = log;
    }

    public String getName()
    {
        return m_log.getName();
    }

    public boolean isTraceEnabled()
    {
        // LoggingManager's switch is checked first. When it is off, trace output is dropped even
        // for a category configured at TRACE.
        return LoggingManager.isTraceEnabled() && m_log.isTraceEnabled();
    }

    public boolean isDebugEnabled()
    {
        return m_log.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return m_log.isInfoEnabled();
    }

    /**
     * Asks log4j alone, so for Level.TRACE this can be true while isTraceEnabled is false.
     */
    public boolean isEnabledFor(Level level)
    {
        return m_log.isEnabledFor(level);
    }

    public void trace(String msg)
    {
        // Checked here rather than left to log4j, because log4j by itself would ignore
        // LoggingManager's switch.
        if (isTraceEnabled())
            m_log.trace(msg);
    }

    public void trace(String msg, Throwable t)
    {
        if (isTraceEnabled())
            m_log.trace(msg, t);
    }

    public void debug(String msg)
    {
        m_log.debug(msg);
    }

    public void debug(String msg, Throwable t)
    {
        m_log.debug(msg, t);
    }

    public void info(String msg)
    {
        m_log.info(msg);
    }

    public void info(String msg, Throwable t)
    {
        m_log.info(msg, t);
    }

    public void warn(String msg)
    {
        m_log.warn(msg);
    }

    public void warn(String msg, Throwable t)
    {
        m_log.warn(msg, t);
    }

    public void error(String msg)
    {
        m_log.error(msg);
    }

    public void error(String msg, Throwable t)
    {
        m_log.error(msg, t);
    }

    public void fatal(String msg)
    {
        m_log.fatal(msg);
    }

    public void fatal(String msg, Throwable t)
    {
        m_log.fatal(msg, t);
    }
}
