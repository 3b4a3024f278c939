/*
 * HTTP helpers of the forwarder's relays: opening a connection with the relayed request headers,
 * sending a body and reading the reply with its headers, the Adler-32 checksum header that guards
 * a body on its way, and the SSL socket factory for an engine that wants TLS (protocol from
 * _jvmdSslProtocol).
 */
package oracle.sysman.gcagent.omsproxy.forwarder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class WebUtils
{
	/** The header that carries the Adler-32 checksum (decimal) of a body. */
	public static final String CHECKSUM_HEADER = "X-EM-CHECKSUM";

	private static final ConfigProperty<String> jvmdSslProtocolProp = Config.newStringProperty("_jvmdSslProtocol", "TLSv1.2");

	/**
	 * "[time] LEVEL [thread name] ", the start of the relay's log lines.
	 */
	public static String logPrefix(String level, Thread thread)
	{
		return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "] " + level + " ["
				+ thread.getName() + "] ";
	}

	/**
	 * Opens a connection to the URL with the headers as request properties; an https connection
	 * uses the socket factory when one is given.
	 */
	public static URLConnection getConnection(String url, Map<String, String> headers, SSLSocketFactory sslSocketFactory)
			throws IOException
	{
		URLConnection conn = new URL(url).openConnection();
		if (sslSocketFactory != null && conn instanceof HttpsURLConnection)
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				if (header.getKey() != null && header.getValue() != null)
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/**
	 * Sends the body with the method (POST when none is given and there is a body) and returns the
	 * reply's body.
	 */
	public static byte[] fetchUrl(URLConnection conn, byte[] body, String method) throws IOException
	{
		if (conn instanceof HttpURLConnection)
		{
			String m = method != null && !method.isEmpty() ? method : (body != null && body.length > 0 ? "POST" : "GET");
			((HttpURLConnection) conn).setRequestMethod(m.toUpperCase());
		}
		if (body != null && body.length > 0)
		{
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try
			{
				out.write(body);
			}
			finally
			{
				out.close();
			}
		}
		return fetchUrl(conn);
	}

	/** Returns the reply's body. */
	public static byte[] fetchUrl(URLConnection conn) throws IOException
	{
		InputStream in = conn.getInputStream();
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	/** The reply's headers, the first value of each; the status line is left out. */
	public static Map<String, String> getResponseHeaders(URLConnection conn)
	{
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
		{
			if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty())
				headers.put(header.getKey(), header.getValue().get(0));
		}
		return headers;
	}

	public static long getAdler32(byte[] data)
	{
		Adler32 adler = new Adler32();
		adler.update(data);
		return adler.getValue();
	}

	public static void addChecksumHeader(Map<String, String> headers, byte[] data)
	{
		headers.put(CHECKSUM_HEADER, Long.toString(getAdler32(data)));
	}

	/** The checksum the headers carry, or "" when they carry none. */
	public static String getChecksumHeader(Map<String, String> headers)
	{
		String checksum = headers.get(CHECKSUM_HEADER);
		return checksum == null ? "" : checksum;
	}

	public static String[] getJvmdSslParams()
	{
		return new String[] { jvmdSslProtocolProp.get() };
	}

	public static SSLSocketFactory getJvmdSSLSocketFactory() throws GeneralSecurityException
	{
		SSLContext ctx = SSLContext.getInstance(getJvmdSslParams()[0]);
		ctx.init(null, null, null);
		return ctx.getSocketFactory();
	}
}
