/*
 * Raised when a fetchlet could not run its work for want of a permission (e.g. the privilege
 * delegation of a root credential failed); the agent raises the authentication message it carries
 * as an agent alert.
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

import oracle.sysman.emSDK.agent.auth.AuthMessage;

public class FetchletPermissionException extends FetchletException
{
    private static final long serialVersionUID = 1L;

    private final transient AuthMessage authMessage;

    public FetchletPermissionException(FetchletExceptionType type, AuthMessage authMessage)
    {
        super(type, String.valueOf(authMessage));
        this.authMessage = authMessage;
    }

    public AuthMessage getAuthMessage()
    {
        return authMessage;
    }
}
