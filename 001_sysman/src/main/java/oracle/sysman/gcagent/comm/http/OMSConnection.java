/*
 * The agent's HTTP connection to the management server at one URL (its REPOSITORY_URL). A
 * request is sent either from a ProtocolClient, which gives the method, headers, parameters and
 * content and takes the headers of the answer, or as a plain method with headers (the ping).
 * Headers that the protocol marks secure-only (the agent key) are sent over https only, which
 * takes the agent's TLS setting for the management server (ClientConfigComponent). The
 * answer tells whether the server is unavailable (503) or locked: a locked server takes only
 * secure agents and refuses (403) a request that came over plain http.
 */
package oracle.sysman.gcagent.comm.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.comm.protocol.ProtocolClient;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;

public class OMSConnection {

  private final URL m_url;

  public OMSConnection(URL url) {
    m_url = url;
  }

  public boolean isHTTPS() {
    return "https".equals(m_url.getProtocol());
  }

  /**
   * Sends the client's request and hands the headers of the answer that its protocol names back
   * to it. The parameters go into the URL (the body, if any, is the client's content).
   */
  public HTTPResponse send(ProtocolClient<HTTPMethod> client) throws IOException, ProtocolException {
    StringBuilder params = new StringBuilder();
    for (ProtocolParameter param : client.getRequestParameters()) {
      String value = client.getRequestParameterValue(param);
      if (value != null) {
        params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getParameterName(), "UTF-8"))
            .append('=').append(URLEncoder.encode(value, "UTF-8"));
      }
    }
    URL url = params.length() > 0 ? new URL(m_url + (m_url.getQuery() == null ? "?" : "&") + params) : m_url;
    HttpURLConnection conn = open(url);
    conn.setRequestMethod(client.getRequestMethod().name());
    for (ProtocolHeader header : client.getRequestHeaders()) {
      String value = (isHTTPS() || !header.isSecureOnly()) ? client.getRequestHeaderValue(header) : null;
      if (value != null && !value.isEmpty()) {
        conn.setRequestProperty(header.getHeaderName(), value);
      }
    }
    if (client.hasRequestContent()) {
      conn.setDoOutput(true);
      if (client.isRequestContentLengthKnown()) {
        conn.setFixedLengthStreamingMode(client.getRequestContentLength());
      } else {
        conn.setChunkedStreamingMode(0);
      }
      try (OutputStream out = conn.getOutputStream()) {
        client.getRequestContentInputStream().transferTo(out);
      }
    }
    HTTPResponse response = new HTTPResponse(conn);
    for (ProtocolHeader header : client.getResponseHeaders()) {
      String value = response.getHeaderValue(header.getHeaderName());
      if (value != null) {
        client.setResponseHeaderValue(header, value);
      }
    }
    drain(conn);
    return response;
  }

  /** Sends a request without content, with the given headers. */
  public HTTPResponse send(HTTPMethod method, Map<String, String> headers) throws IOException {
    HttpURLConnection conn = open(m_url);
    conn.setRequestMethod(method.name());
    for (Map.Entry<String, String> header : headers.entrySet()) {
      conn.setRequestProperty(header.getKey(), header.getValue());
    }
    HTTPResponse response = new HTTPResponse(conn);
    response.getStatusCode();
    drain(conn);
    return response;
  }

  /** Opens the connection; over https with the agent's TLS setting for the management server. */
  private static HttpURLConnection open(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    if (conn instanceof HttpsURLConnection) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(ClientConfigComponent.getInstance().getHttpsContext().getSocketFactory());
    }
    return conn;
  }

  /** Reads what body the answer has, so that the connection can be used again. */
  private static void drain(HttpURLConnection conn) throws IOException {
    InputStream body = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    if (body != null) {
      try {
        body.readAllBytes();
      } finally {
        body.close();
      }
    }
  }

  /** Whether the request failed because the server is overloaded or unavailable. */
  public static boolean isOMSUnavailable(HTTPResponse response) throws IOException {
    return response.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE;
  }

  /** Whether the server is locked to secure agents and refused this plain http connection. */
  public boolean isOMSLocked(HTTPResponse response) throws IOException {
    return !isHTTPS() && response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN;
  }
}
