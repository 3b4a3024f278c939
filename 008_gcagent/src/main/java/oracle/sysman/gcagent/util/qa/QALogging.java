/*
 * Loggers for events that tests of the agent look for (a retry, a timeout, a value cut short).
 * Each is an agent logger in the "QA." category of its name, so these lines can be switched on
 * and read apart from the rest of the log.
 */
package oracle.sysman.gcagent.util.qa;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class QALogging
{
    public static Logger getQALogger(String name)
    {
        return LoggingManager.getLogger("QA." + name);
    }
}
