/*
 * The authenticator could not launch the process; carries the message for the user.
 */
package oracle.sysman.gcagent.util.auth;

import oracle.sysman.emSDK.agent.auth.AuthMessage;

public class AuthenticatorInvocationException extends AuthException
{
    private static final long serialVersionUID = 1L;

    private final AuthMessage authMessage;

    public AuthenticatorInvocationException(AuthMessage authMessage, Throwable cause)
    {
        super(authMessage.getMessage(), cause);
        this.authMessage = authMessage;
    }

    public AuthMessage getAuthMessage()
    {
        return authMessage;
    }
}
