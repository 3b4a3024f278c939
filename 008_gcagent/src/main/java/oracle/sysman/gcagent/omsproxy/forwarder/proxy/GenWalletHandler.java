/*
 * Forwards an agent's wallet generation request to the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;

public class GenWalletHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.GENWALLET;
	}
}
