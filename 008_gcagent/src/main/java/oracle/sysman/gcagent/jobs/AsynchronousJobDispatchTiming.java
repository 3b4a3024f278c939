/*
 * How long the steps of dispatching asynchronous jobs take: the thread that dispatches a job makes
 * the job's breakdown current, and the steps record their durations (nanoseconds) in it.
 */
package oracle.sysman.gcagent.jobs;

public class AsynchronousJobDispatchTiming
{
  /** The durations of one job's dispatch. */
  public static class Breakdown
  {
    Breakdown(String jobId)
    {
      m_jobId = jobId;
    }

    public void setProcessSpawn(long processSpawn)
    {
      m_processSpawn = processSpawn;
    }

    private final String m_jobId;
    private long m_processSpawn;
  }

  public static AsynchronousJobDispatchTiming getInstance()
  {
    return s_instance;
  }

  public void setCurrentBreakdown(String jobId)
  {
    m_current.set(new Breakdown(jobId));
  }

  /** The breakdown of the job this thread dispatches, or null. */
  public Breakdown getCurrentBreakdown()
  {
    return m_current.get();
  }

  private final ThreadLocal<Breakdown> m_current = new ThreadLocal<Breakdown>();

  private static final AsynchronousJobDispatchTiming s_instance = new AsynchronousJobDispatchTiming();
}
