/*
 * Starts child processes for the agent: a ProcessBuilder whose start is serialized, so that
 * descriptors opened for one child are not inherited by another started at the same moment.
 */
package oracle.sysman.gcagent.common;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SafeProcessBuilder
{
    private static final Object START_LOCK = new Object();
    private final ProcessBuilder builder;

    public SafeProcessBuilder(List<String> command)
    {
        builder = new ProcessBuilder(command);
    }

    public Map<String, String> environment()
    {
        return builder.environment();
    }

    public SafeProcessBuilder redirectErrorStream(boolean redirect)
    {
        builder.redirectErrorStream(redirect);
        return this;
    }

    public Process start() throws IOException
    {
        synchronized (START_LOCK)
        {
            return builder.start();
        }
    }
}
