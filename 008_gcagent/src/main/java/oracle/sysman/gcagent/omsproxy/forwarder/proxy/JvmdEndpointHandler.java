/*
 * Forwards a JVM diagnostics request to the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;

public class JvmdEndpointHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.JVMD;
	}
}
