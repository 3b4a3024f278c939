/*
 * The action of a plain PerformOperationRequest: its command runs as a non-streamed job (NST), no
 * input is given to it, and its output and exit packet follow the response in the response's
 * attachment once started, as a synchronous streamed operation's do. Also what the agent's
 * operation actions share when they run a command as a job: whether the command is nmocat (the
 * agent's copy program), starting the job's process, the check of nmocat's result, and the wait of
 * a synchronous job whose exit code stays unknown.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.File;
import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.ExchangeErrorMsgID;
import oracle.sysman.emSDK.agent.client.exception.PerformOperationException;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.common.streams.Packet;
import oracle.sysman.gcagent.common.streams.PacketWriter;
import oracle.sysman.gcagent.cxl.PerformOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.dispatch.ProcessAbortableRequestAction;
import oracle.sysman.gcagent.jobs.JobRequestDriver;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.util.jobs.JobTypes;

public class PerformOperationAction extends ProcessAbortableRequestAction<PerformOperationRequest>
{
  @Override
  @SuppressWarnings("unchecked")
  protected boolean _call() throws IOException
  {
    // the response, or the failure to start the job, is reported here
    super._call();
    if (m_runningOperation != null)
    {
      TMAttachment<? extends Packet> attachment = getDispatchCoordinatorCallbacks().getAttachment(m_response);
      addStepProxy(m_runningOperation);
      m_runningOperation.getJobRequestDriver().syncStreamResults(null, attachment.getOutputStream(), (PacketWriter<JobTaskExitPacket>)attachment);
      m_runningOperation.onComplete();
    }
    return true;
  }

  @Override
  protected TMResponse satisfyRequest() throws TMExchangeException
  {
    // job type UNK: satisfyPerformOperationRequest makes a plain operation's job NST
    m_runningOperation = PerformStreamedOperationAction.satisfyPerformOperationRequest(getRequest(), JobTypes.UNK);
    m_response = new PerformStreamedOperationResponse();
    return m_response;
  }

  private PerformStreamedOperationAction.RunningOperation m_runningOperation;
  private TMResponse m_response;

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
