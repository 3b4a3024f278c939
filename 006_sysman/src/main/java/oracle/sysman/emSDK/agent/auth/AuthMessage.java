/*
 * What an authenticated launch reported about its authentication: the text, and whether trying
 * again may succeed.
 */
package oracle.sysman.emSDK.agent.auth;

import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;

public class AuthMessage
{
    private final String message;
    private final boolean retriable;
    private final AgentOperationMsgID messageID;

    public AuthMessage(String message, boolean retriable)
    {
        this(AgentOperationMsgID.ID_AUTH_FAILURE, message, retriable);
    }

    public AuthMessage(AgentOperationMsgID messageID, String message, boolean retriable)
    {
        this.messageID = messageID;
        this.message = message;
        this.retriable = retriable;
    }

    public AgentOperationMsgID getMessageID()
    {
        return messageID;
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
