/*
 * The native agent's setuid helper (nmo) as an authentication process: the status codes it exits
 * with, and the message of each.
 */
package oracle.sysman.gcagent.util.auth.os.nativeagent;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;

public class NativeAgentAuthProcess
{
    public static enum NMOError
    {
        NMO_OK(0, AgentOperationMsgID.ID_AUTH_OK, "nmo is set up"),
        NMO_ERR_ROOT(2, AgentOperationMsgID.ID_AUTH_NMO_ROOT, "nmo is not owned by root or not setuid");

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
    }
}
