/*
 * The native agent's setuid helper (nmo) as an authentication process: the status codes it exits
 * (or, logging in, answers) with, and the message of each.
 */
package oracle.sysman.gcagent.util.auth.os.nativeagent;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;

public class NativeAgentAuthProcess
{
    public static enum NMOError
    {
        NMO_OK(0, AgentOperationMsgID.ID_AUTH_OK, "nmo is set up"),
        NMO_ERR_ROOT(2, AgentOperationMsgID.ID_AUTH_NMO_ROOT, "nmo is not owned by root or not setuid"),
        NMO_ERR_AUTH(3, AgentOperationMsgID.ID_AUTH_FAILURE, "Invalid username and/or password");

        private final int errCode;
        private final AgentOperationMsgID messageID;
        private final String message;

        private NMOError(int errCode, AgentOperationMsgID messageID, String message)
        {
            this.errCode = errCode;
            this.messageID = messageID;
            this.message = message;
        }

        public int getErrCode()
        {
            return errCode;
        }

        public AuthMessage toAuthMessage()
        {
            return new AuthMessage(messageID, message, false);
        }

        /** the status whose code is the given text, or null for a text that is no such code */
        public static NMOError fromStatus(String status)
        {
            for (NMOError error : values())
            {
                if (Integer.toString(error.errCode).equals(status))
                    return error;
            }
            return null;
        }
    }
}
