/*
 * The agent's action for one kind of request: the dispatch coordinator gives it the request and
 * its callbacks, the action satisfies the request and reports the response, or the exchange
 * failure, through the callbacks.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMResponse;

public abstract class ProcessAbortableRequestAction<R extends TMRequest>
{
  public boolean call(R request, DispatchCoordinator.Callback callbacks) throws IOException
  {
    m_request = request;
    m_callbacks = callbacks;
    return _call();
  }

  protected boolean _call() throws IOException
  {
    try {
      m_callbacks.reportResponse(m_request, satisfyRequest());
    }
    catch (TMExchangeException tmxx) {
      m_callbacks.reportException(m_request, tmxx);
    }
    return true;
  }

  protected abstract TMResponse satisfyRequest() throws TMExchangeException;

  protected R getRequest()
  {
    return m_request;
  }

  protected DispatchCoordinator.Callback getDispatchCoordinatorCallbacks()
  {
    return m_callbacks;
  }

  private R m_request;
  private DispatchCoordinator.Callback m_callbacks;
}
