/*
 * What an authenticated launch reported about its authentication: the text, and whether trying
 * again may succeed. It travels with the exceptions that carry it back to the requester.
 */
package oracle.sysman.emSDK.agent.auth;

import java.io.Serializable;

import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;

public class AuthMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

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
