/*
 * Takes a control command for the proxy's connection (?command=STOP or BOUNCE) and hands it to the
 * agent that runs the proxy, which stops or restarts the connection.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;

public class ControlEndpointHandler extends BaseEndpointHandler
{
	@Override
	protected EndPoint getEndPoint()
	{
		return EndPoint.CONTROL;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String command = req.getParameter("command");
		try
		{
			if (Information.COMMAND.STOP.name().equalsIgnoreCase(command))
				MultiplexPipe.getInstance().submitStopCommand();
			else if (Information.COMMAND.BOUNCE.name().equalsIgnoreCase(command))
				MultiplexPipe.getInstance().submitBounceCommand();
			else
			{
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command: " + command);
				return;
			}
		}
		catch (InterruptedException e)
		{
			throw new ServletException(e);
		}
		resp.getWriter().println("Command " + command.toUpperCase() + " sent");
	}
}
