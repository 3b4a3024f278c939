/*
 * A step of a request's action: it ends once, by completing, failing or being cancelled; the first
 * end counts, a later one is ignored. Its entry drops it when it ends. Subclasses stop the step in
 * doCancel.
 */
package oracle.sysman.gcagent.dispatch;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public abstract class RequestActionStepProxyImpl implements RequestActionStepProxy
{
  /** Makes the current thread the one that runs the entry's request from now on. */
  public static void handoff(OngoingRequestEntry entry)
  {
    entry.setThread(Thread.currentThread());
  }

  public void onComplete()
  {
    end();
  }

  public void onException(Exception x)
  {
    if (end())
      s_log.warn("step " + getId() + " failed: " + x);
  }

  public boolean cancel()
  {
    if (!end())
      return false;
    try
    {
      return doCancel(new CancellationContext<RequestActionStepProxy>(this));
    }
    catch (Exception x)
    {
      s_log.warn("unable to cancel step " + getId(), x);
      return false;
    }
  }

  protected abstract boolean doCancel(CancellationContext<?> context) throws Exception;

  void setEntry(OngoingRequestEntry entry)
  {
    m_entry = entry;
  }

  /** True for the first end of the step. */
  private synchronized boolean end()
  {
    if (m_ended)
      return false;
    m_ended = true;
    if (m_entry != null)
      m_entry.removeStepProxy(this);
    return true;
  }

  private boolean m_ended;
  private OngoingRequestEntry m_entry;

  private static final Logger s_log = LoggingManager.getLogger(RequestActionStepProxyImpl.class);
}
