/*
 * A channel that reports how its last authenticated launch went.
 */
package oracle.sysman.gcagent.util.channel;

import oracle.sysman.gcagent.util.auth.AuthenticatorStats;

public interface OSSecureChannelStats
{
    public AuthenticatorStats getAuthenticatorStats();
}
