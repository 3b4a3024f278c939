/*
 * Parser of a host's ifconfig output for the network interface collection; each platform has its
 * own variant, chosen by the platform's interface delegate.
 */
package oracle.sysman.si.core.utils.agent.pojo.parsers;

import java.util.Properties;

public abstract class IfconfigParser
{
    protected final Properties requestEnv;

    protected IfconfigParser(Properties requestEnv)
    {
        this.requestEnv = requestEnv;
    }

    /** The AIX variant. */
    public static class Aix extends IfconfigParser
    {
        public Aix(Properties requestEnv)
        {
            super(requestEnv);
        }
    }
}
