/*
 * The step of a request that a started job is: it completes when the job's output was streamed;
 * cancelling it aborts the job (its process is terminated). A kept-alive job is left running when
 * its request ends.
 */
package oracle.sysman.gcagent.jobs;

import oracle.sysman.gcagent.dispatch.CancellationContext;
import oracle.sysman.gcagent.dispatch.RequestActionStepProxyImpl;
import oracle.sysman.gcagent.target.interaction.execution.JobID;

public class JobTaskProxy extends RequestActionStepProxyImpl
{
  public JobTaskProxy(JobRequestDriver jobRequestDriver, JobID jobId)
  {
    m_jobRequestDriver = jobRequestDriver;
    m_jobId = jobId;
  }

  public String getId()
  {
    return m_jobId.getJobID();
  }

  public void setKeptAlive(boolean keptAlive)
  {
    if (keptAlive)
      m_jobRequestDriver.setKeptAlive();
  }

  protected boolean doCancel(CancellationContext<?> context) throws Exception
  {
    m_jobRequestDriver.abortJobStep(m_jobId, null, true);
    return true;
  }

  protected final JobRequestDriver m_jobRequestDriver;
  private final JobID m_jobId;
}
