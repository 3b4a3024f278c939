/*
 * Forwards one HTTP request of an endpoint to the agent through the multiplex pipe and writes the
 * agent's response back. The request goes with its headers, plus its method, query string and URI
 * in the X-EM-HTTP-* headers, and its body; channels of the endpoint are taken in turn. A response
 * with the X-EM-ERROR-RESPONSE header is an error (500), a terminated request a 503.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;

public abstract class BaseEndpointHandler extends HttpServlet
{
	public static final String HEADER_HTTP_METHOD = "X-EM-HTTP-METHOD";
	public static final String HEADER_HTTP_QRYSTR = "X-EM-HTTP-QRYSTR";
	public static final String HEADER_HTTP_REQURI = "X-EM-HTTP-REQURI";
	public static final String HEADER_ERROR_RESPONSE = "X-EM-ERROR-RESPONSE";

	/**
	 * A new handler serves each request, so the turn of the channels is kept per class.
	 */
	private static final Map<EndPoint, AtomicInteger> nextChannel = new HashMap<EndPoint, AtomicInteger>();
	static
	{
		for (EndPoint endPoint : EndPoint.values())
			nextChannel.put(endPoint, new AtomicInteger());
	}

	protected abstract EndPoint getEndPoint();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		EndPoint endPoint = getEndPoint();
		Map<String, String> headers = new HashMap<String, String>();
		for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			headers.put(name, req.getHeader(name));
		}
		headers.put(HEADER_HTTP_METHOD, req.getMethod());
		if (req.getQueryString() != null)
			headers.put(HEADER_HTTP_QRYSTR, req.getQueryString());
		headers.put(HEADER_HTTP_REQURI, req.getRequestURI());
		int channel = 0;
		if (endPoint.getNumOfChannels() > 0)
			channel = Math.floorMod(nextChannel.get(endPoint).getAndIncrement(), endPoint.getNumOfChannels());
		Request request = new Request(endPoint, channel, headers, req.getInputStream().readAllBytes());
		try
		{
			writeResponse(resp, MultiplexPipe.getInstance().submit(request));
		}
		catch (MultiplexPipe.TerminatedException e)
		{
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
		}
		catch (InterruptedException e)
		{
			throw new ServletException(e);
		}
	}

	private static void writeResponse(HttpServletResponse resp, Response response) throws IOException
	{
		Map<String, String> headers = response.getHeaders();
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				String name = header.getKey();
				if (name != null && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")
						&& !name.equalsIgnoreCase("Connection"))
					resp.setHeader(name, header.getValue());
			}
			if (headers.containsKey(HEADER_ERROR_RESPONSE))
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		byte[] body = response.getBody();
		if (body != null)
		{
			resp.setContentLength(body.length);
			resp.getOutputStream().write(body);
		}
	}
}
