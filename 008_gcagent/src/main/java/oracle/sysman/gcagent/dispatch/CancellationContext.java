/*
 * Why a step of a request is cancelled: what asked for it (e.g. the ongoing request entry that is
 * aborted).
 */
package oracle.sysman.gcagent.dispatch;

public class CancellationContext<T>
{
  public CancellationContext(T requester)
  {
    m_requester = requester;
  }

  private final T m_requester;
}
