/*
 * Reader of a host's routing table for the network interface collection; each platform family has
 * its own variant, chosen by the platform's interface delegate.
 */
package oracle.sysman.si.core.utils.agent.pojo.network;

import java.util.Properties;

public abstract class RouteUtils
{
    protected final Properties requestEnv;

    protected RouteUtils(Properties requestEnv)
    {
        this.requestEnv = requestEnv;
    }

    /** The Solaris variant, whose netstat output AIX shares. */
    public static class Solaris extends RouteUtils
    {
        public Solaris(Properties requestEnv)
        {
            super(requestEnv);
        }
    }
}
