/*
 * Forwards an agent's wallet download to the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;

public class DnldWalletHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.DOWNLOAD_WALLET;
	}
}
