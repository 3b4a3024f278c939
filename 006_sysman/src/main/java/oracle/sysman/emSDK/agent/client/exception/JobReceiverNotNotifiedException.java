/*
 * An asynchronous operation was refused because the agent has not yet told the job receiver of the
 * management server that its job system started (see JobStartupNotifier).
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.gcagent.common.TranslatedMessage;

public class JobReceiverNotNotifiedException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public JobReceiverNotNotifiedException()
  {
    super(new TranslatedMessage(ExchangeErrorMsgID.Code.JOB_RECEIVER_NOT_NOTIFIED).getMessage());
  }
}
