/*
 * What a job that ran to its end gave back: its stdout and stderr text, its exit value and the
 * message id that says how the agent saw the run.
 */
package oracle.sysman.gcagent.jobs;

import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;

public class JobResult
{
  private String              strStdout = "";

  private String              strStderr = "";

  private int                 exitValue = -1;

  private AgentOperationMsgID msgID     = null;

  public JobResult()
  {
  }

  public JobResult(String strStdout, String strStderr, int exitValue, AgentOperationMsgID msgID)
  {
    this.strStdout = strStdout;
    this.strStderr = strStderr;
    this.exitValue = exitValue;
    this.msgID = msgID;
  }

  public String getStrStdout()
  {
    return strStdout;
  }

  public void setStrStdout(String strStdout)
  {
    this.strStdout = strStdout;
  }

  public String getStrStderr()
  {
    return strStderr;
  }

  public void setStrStderr(String strStderr)
  {
    this.strStderr = strStderr;
  }

  public int getExitValue()
  {
    return exitValue;
  }

  public void setExitValue(int exitValue)
  {
    this.exitValue = exitValue;
  }

  public AgentOperationMsgID getMsgID()
  {
    return msgID;
  }

  public void setMsgID(AgentOperationMsgID msgID)
  {
    this.msgID = msgID;
  }
}
