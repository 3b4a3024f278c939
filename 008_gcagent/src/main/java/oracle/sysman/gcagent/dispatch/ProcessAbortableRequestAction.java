/*
 * The agent's action for one kind of request: the dispatch coordinator gives it the request and
 * its callbacks, the action satisfies the request and reports the response, or the exchange
 * failure, through the callbacks. Its ongoing request entry holds the steps that run on their own
 * (a started process, ...); once the entry is aborted, the action stops between its steps.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.jobs.InternalCommandType;
import oracle.sysman.gcagent.cxl.LaunchCommandRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.util.jobs.InternalCommand;
import oracle.sysman.gcagent.util.jobs.InternalCommands;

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

  /** The agent's command line of the launch request's internal command, or null for none. */
  protected static InternalCommand getInternalCommand(LaunchCommandRequest request, InternalCommandType type)
  {
    return (type == null) ? null : InternalCommands.getInstance().getInternalCommand(type);
  }

  /** Throws when the request was aborted. */
  protected void checkAborted() throws TMExchangeException
  {
    if (m_entry.isAborted())
      throw new TMExchangeException("the request was aborted");
  }

  protected void addStepProxy(RequestActionStepProxy stepProxy)
  {
    m_entry.addStepProxy(stepProxy);
  }

  protected OngoingRequestEntry getOngoingRequestEntry()
  {
    return m_entry;
  }

  private R m_request;
  private DispatchCoordinator.Callback m_callbacks;
  private final OngoingRequestEntry m_entry = new OngoingRequestEntry();
}
