/*
 * Sends a metric request to its web service and gives back the reply.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.List;

import oracle.sysman.emInternalSDK.muws.common.api.handler.MessageHandler;

public interface MessageDispatcher
{
  Response dispatch() throws MessageDispatchException;

  void setMessageCustomHandler(List<MessageHandler> handlerList);
}
