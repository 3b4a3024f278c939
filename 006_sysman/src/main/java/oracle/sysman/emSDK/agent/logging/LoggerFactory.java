/*
 * Hands plug-ins a logger by class or name; the agent's logging manager makes it.
 */
package oracle.sysman.emSDK.agent.logging;

import oracle.sysman.gcagent.util.logging.LoggingManager;

public class LoggerFactory
{
    public static Logger getLogger(Class<?> cls)
    {
        return LoggingManager.getLogger(cls);
    }

    public static Logger getLogger(String name)
    {
        return LoggingManager.getLogger(name);
    }
}
