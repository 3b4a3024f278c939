/*
 * Chooses and checks the port a component of the agent home listens on.
 */
package oracle.sysman.agent.util;

import oracle.sysman.agent.exception.PortHandlerException;

public interface PortHandler
{
	/** Whether the port can be bound on every host the handler checks. */
	boolean isPortFree(String port) throws PortHandlerException;

	/** The first free port of the handler's candidates. */
	String getFreePort() throws PortHandlerException;
}
