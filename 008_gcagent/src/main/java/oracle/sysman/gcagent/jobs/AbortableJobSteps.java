/*
 * The job tasks that a client may still abort, by job id: a task is inserted once it is launched
 * and removed when its reaper is done.
 */
package oracle.sysman.gcagent.jobs;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.target.interaction.execution.JobID;

public class AbortableJobSteps
{
  private static final AbortableJobSteps instance = new AbortableJobSteps();

  private final Map<JobID, JobExecutionMgr.JobTask> jobTasks = new HashMap<JobID, JobExecutionMgr.JobTask>();

  public static AbortableJobSteps getInstance()
  {
    return instance;
  }

  private AbortableJobSteps()
  {
  }

  public synchronized void insertJobTask(JobID id, JobExecutionMgr.JobTask jobTask)
  {
    jobTasks.put(id, jobTask);
  }

  public synchronized JobExecutionMgr.JobTask getJobTask(JobID id)
  {
    return jobTasks.get(id);
  }

  public synchronized void removeJobTask(JobID id)
  {
    jobTasks.remove(id);
  }
}
