/*
 * Forwards an agent's job request to the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;

public class JobEndpointHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.JOB;
	}
}
