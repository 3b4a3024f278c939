/*
 * What an authenticated launch reported about its authentication: the text, and whether trying
 * again may succeed.
 */
package oracle.sysman.emSDK.agent.auth;

public class AuthMessage
{
    private final String message;
    private final boolean retriable;

    public AuthMessage(String message, boolean retriable)
    {
        this.message = message;
        this.retriable = retriable;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isRetriable()
    {
        return retriable;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
