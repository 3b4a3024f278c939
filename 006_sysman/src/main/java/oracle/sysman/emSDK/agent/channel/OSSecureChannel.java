/*
 * An OS channel that runs its command as the user of an auth scheme (on this host or, for an
 * SSH scheme, on the scheme's host).
 */
package oracle.sysman.emSDK.agent.channel;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public interface OSSecureChannel extends OSChannel
{
    /** must be called before the command is run */
    public void setAuthScheme(TMAuthScheme scheme);

    /** stops the running command as the given scheme's user; returns the stop's exit code */
    public int terminate(TMAuthScheme scheme) throws InvalidAuthSchemeException;

    /** the launched command's process ID on this host, 0 when unknown */
    public int getChildPID();

    /** what the authentication reported, or null */
    public AuthMessage getAuthErrorMsg();
}
