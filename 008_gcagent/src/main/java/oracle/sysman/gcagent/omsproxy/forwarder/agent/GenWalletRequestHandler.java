/*
 * Handles the gateway endpoint on which an agent behind the proxy asks the management server to
 * generate its wallet: the request goes on to the server like any other.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

public class GenWalletRequestHandler extends ForwarderHandlers.OmsRequestHandler {
}
