/*
 * Port choice for the agent: the default port 3872 first, then 1830 to 1849, the first that is
 * free on every host given. With forceDefaultPort only 3872 is tried. A port is free when a
 * listening socket can be bound to it on each host's address (on all addresses when the host name
 * does not resolve).
 */
package oracle.sysman.agent.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Level;

import oracle.sysman.agent.exception.PortHandlerException;
import oracle.sysman.emCfg.logger.CfmLogger;

public class AgentPortHandler implements PortHandler
{
	public static final int DEFAULT_PORT = 3872;
	public static final int RANGE_START = 1830;
	public static final int RANGE_END = 1849;

	private final String oracleHome;
	private final String[] hosts;
	private final CfmLogger logger;
	private final boolean forceDefaultPort;

	public AgentPortHandler(String oracleHome, String[] hosts, CfmLogger logger, boolean forceDefaultPort)
	{
		this.oracleHome = oracleHome;
		this.hosts = hosts;
		this.logger = logger;
		this.forceDefaultPort = forceDefaultPort;
	}

	public boolean isPortFree(String port) throws PortHandlerException
	{
		int number;
		try
		{
			number = Integer.parseInt(port.trim());
		}
		catch(NumberFormatException e)
		{
			throw new PortHandlerException("Not a port number: " + port);
		}
		if(number < 1 || number > 65535)
			return false;
		for(String host : hosts)
		{
			InetSocketAddress address;
			try
			{
				address = new InetSocketAddress(InetAddress.getByName(host), number);
			}
			catch(IOException e)
			{
				address = new InetSocketAddress(number);
			}
			try(ServerSocket socket = new ServerSocket())
			{
				socket.bind(address);
			}
			catch(IOException e)
			{
				logger.log(Level.INFO, "Port " + number + " is busy on " + host + ": " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	public String getFreePort() throws PortHandlerException
	{
		if(isPortFree(String.valueOf(DEFAULT_PORT)))
			return String.valueOf(DEFAULT_PORT);
		if(!forceDefaultPort)
		{
			for(int port = RANGE_START; port <= RANGE_END; port++)
			{
				if(isPortFree(String.valueOf(port)))
					return String.valueOf(port);
			}
		}
		throw new PortHandlerException("No free port for the agent of " + oracleHome + ": " + DEFAULT_PORT
				+ (forceDefaultPort ? "" : " and " + RANGE_START + "-" + RANGE_END) + " are in use");
	}

	public String toString()
	{
		return "AgentPortHandler[" + oracleHome + ", default " + DEFAULT_PORT + (forceDefaultPort ? " only" : ", then " + RANGE_START + "-" + RANGE_END) + "]";
	}
}
