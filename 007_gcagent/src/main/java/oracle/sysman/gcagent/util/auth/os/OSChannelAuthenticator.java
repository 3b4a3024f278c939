/*
 * Launches an OS channel's command as the user of an auth scheme: set up with the command
 * (AuthProcess.AuthProcessConfigParameters), then authenticate() starts it.
 */
package oracle.sysman.gcagent.util.auth.os;

import oracle.sysman.gcagent.util.auth.AuthEntity;
import oracle.sysman.gcagent.util.auth.AuthException;
import oracle.sysman.gcagent.util.auth.AuthenticatorStats;

public abstract class OSChannelAuthenticator implements AuthEntity
{
    protected AuthProcess.AuthProcessConfigParameters params;
    private final AuthenticatorStats stats = new AuthenticatorStats(getClass().getSimpleName());

    public ConfigParameters getAuthConfigParameters()
    {
        return new AuthProcess.AuthProcessConfigParameters();
    }

    public void setup(ConfigParameters params) throws AuthException
    {
        if (!(params instanceof AuthProcess.AuthProcessConfigParameters))
            throw new AuthException("Invalid configuration parameters");
        this.params = (AuthProcess.AuthProcessConfigParameters) params;
    }

    /**
     * Starts the command set up before; the time it took and whether it worked go to the stats.
     */
    public AuthProcess authenticate() throws AuthException
    {
        if (params == null)
            throw new AuthException("Authenticator is not set up");
        long start = System.currentTimeMillis();
        boolean ok = false;
        try
        {
            AuthProcess process = launch();
            ok = true;
            return process;
        }
        finally
        {
            stats.record(System.currentTimeMillis() - start, ok);
        }
    }

    protected abstract AuthProcess launch() throws AuthException;

    public AuthenticatorStats getAuthenticatorStats()
    {
        return stats;
    }

    /** a marker to strip from the process output; none */
    public byte[] getInputStreamFilterPattern()
    {
        return null;
    }
}
