/*
 * A request that the agent is serving: the thread that runs it and the steps of its action that
 * have not ended. Aborting it cancels those steps and interrupts its thread; the action checks for
 * the abort between its steps.
 */
package oracle.sysman.gcagent.dispatch;

import java.util.ArrayList;
import java.util.List;

public class OngoingRequestEntry
{
  public synchronized void addStepProxy(RequestActionStepProxy stepProxy)
  {
    m_stepProxies.add(stepProxy);
    if (stepProxy instanceof RequestActionStepProxyImpl)
      ((RequestActionStepProxyImpl)stepProxy).setEntry(this);
  }

  synchronized void removeStepProxy(RequestActionStepProxy stepProxy)
  {
    m_stepProxies.remove(stepProxy);
  }

  synchronized void setThread(Thread thread)
  {
    m_thread = thread;
  }

  public synchronized boolean isAborted()
  {
    return m_aborted;
  }

  public void abort()
  {
    List<RequestActionStepProxy> stepProxies;
    synchronized (this)
    {
      m_aborted = true;
      stepProxies = new ArrayList<RequestActionStepProxy>(m_stepProxies);
      if (m_thread != null)
        m_thread.interrupt();
    }
    for (RequestActionStepProxy stepProxy : stepProxies)
      stepProxy.cancel();
  }

  private final List<RequestActionStepProxy> m_stepProxies = new ArrayList<RequestActionStepProxy>();
  private Thread m_thread = Thread.currentThread();
  private boolean m_aborted;
}
