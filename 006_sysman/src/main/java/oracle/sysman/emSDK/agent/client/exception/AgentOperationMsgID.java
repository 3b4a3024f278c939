/*
 * The ids of the messages with which the agent reports how an operation it ran (a job, a remote
 * command) went: authentication through, failed, the nmo helper not set up as root, the policy
 * decision point failing, the operation aborted, its stream threads blocked, an internal error.
 * The id travels as a number in a job's exit packet.
 */
package oracle.sysman.emSDK.agent.client.exception;

public enum AgentOperationMsgID
{
  ID_AUTH_OK(0),
  ID_AUTH_FAILURE(1),
  ID_AUTH_NMO_ROOT(2),
  ID_PDP_INVOCATION_FAILURE(3),
  ID_REMOTEOP_ABORT(4),
  ID_REMOTEOP_THREADS_BLOCKED(5),
  ID_OP_INTERNAL(6);

  private final int id;

  private AgentOperationMsgID(int id)
  {
    this.id = id;
  }

  public int getID()
  {
    return id;
  }

  /**
   * The message id whose number is the given text, or null for a text that is no such number.
   */
  public static AgentOperationMsgID getAgentOperationMsgID(String id)
  {
    for (AgentOperationMsgID msgID : values())
    {
      if (Integer.toString(msgID.id).equals(id))
        return msgID;
    }
    return null;
  }
}
