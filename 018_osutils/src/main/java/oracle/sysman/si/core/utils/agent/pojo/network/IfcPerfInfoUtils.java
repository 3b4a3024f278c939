/*
 * Reader of network interface performance counters for the request environment's host; each
 * platform has its own variant, chosen by the platform's interface delegate.
 */
package oracle.sysman.si.core.utils.agent.pojo.network;

import java.util.Properties;

public abstract class IfcPerfInfoUtils
{
    protected final Properties requestEnv;

    protected IfcPerfInfoUtils(Properties requestEnv)
    {
        this.requestEnv = requestEnv;
    }

    /** The AIX variant. */
    public static class Aix extends IfcPerfInfoUtils
    {
        public Aix(Properties requestEnv)
        {
            super(requestEnv);
        }
    }
}
