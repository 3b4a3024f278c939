/*
 * Stand-in for the vendor's pool manager (oracle.ucp.admin), which no public registry serves:
 * one manager; the stand-in pools publish no JMX beans, so the JMX switch is only kept.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolException;

public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager
{
    private static final UniversalConnectionPoolManagerImpl instance = new UniversalConnectionPoolManagerImpl();
    private volatile boolean jmxEnabled;

    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() throws UniversalConnectionPoolException
    {
        return instance;
    }

    public void setJmxEnabled(boolean enabled)
    {
        this.jmxEnabled = enabled;
    }

    public boolean isJmxEnabled()
    {
        return jmxEnabled;
    }
}
