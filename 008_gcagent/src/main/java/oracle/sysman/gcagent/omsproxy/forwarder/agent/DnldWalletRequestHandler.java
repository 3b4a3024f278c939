/*
 * Handles the gateway endpoint on which an agent behind the proxy downloads its wallet from the
 * management server: the request goes on to the server like any other.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

public class DnldWalletRequestHandler extends ForwarderHandlers.OmsRequestHandler {
}
