/*
 * Forwards an agent's heartbeat to the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;

public class PingEndpointHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.PING;
	}
}
