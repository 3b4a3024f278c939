/*
 * A handler a web service dispatcher may run on the messages it sends and receives.
 */
package oracle.sysman.emInternalSDK.muws.common.api.handler;

public interface MessageHandler
{
}
