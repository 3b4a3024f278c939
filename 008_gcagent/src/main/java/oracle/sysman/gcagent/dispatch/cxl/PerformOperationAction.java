/*
 * What the agent's operation actions share when they run a command as a job: whether the command
 * is nmocat (the agent's copy program), starting the job's process, the check of nmocat's result,
 * and the wait of a synchronous job whose exit code stays unknown.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.File;

import oracle.sysman.emSDK.agent.client.exception.ExchangeErrorMsgID;
import oracle.sysman.emSDK.agent.client.exception.PerformOperationException;
import oracle.sysman.gcagent.jobs.JobRequestDriver;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;

public final class PerformOperationAction
{
  private PerformOperationAction()
  {
  }

  public static boolean isNmocatCommand(String command)
  {
    return command != null && "nmocat".equals(new File(command).getName());
  }

  /** Starts the job's process. */
  public static JobExecutionMgr.JobTask executeJobTask(JobRequestDriver jrd) throws Exception
  {
    return jrd.executeJobStep();
  }

  /** Throws when nmocat did not end with exit code 0. */
  public static void checkNmocatResult(JobTaskExitPacket packet) throws PerformOperationException
  {
    if (packet.getExitCode() != 0)
      throw new PerformOperationException(packet.getExitCode(), ExchangeErrorMsgID.Code.OK, packet.getErrorMsg());
  }

  /** Blocks until the thread is interrupted (the agent shuts down). */
  public static void waitForever() throws InterruptedException
  {
    Object never = new Object();
    synchronized (never)
    {
      while (true)
        never.wait();
    }
  }
}
