/*
 * The answer of the management server to one request the agent sent over an OMSConnection: its
 * status code and reason, and its headers by name. Reading any of them waits for the answer.
 */
package oracle.sysman.gcagent.comm.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class HTTPResponse {

  private final HttpURLConnection m_conn;

  HTTPResponse(HttpURLConnection conn) {
    m_conn = conn;
  }

  public int getStatusCode() throws IOException {
    return m_conn.getResponseCode();
  }

  public String getStatusReason() throws IOException {
    return m_conn.getResponseMessage();
  }

  /** The value of the header, or null when the answer has none. */
  public String getHeaderValue(String headerName) throws IOException {
    m_conn.getResponseCode();
    return m_conn.getHeaderField(headerName);
  }

  /** The names of the headers of the answer (the status line has none). */
  public List<String> getHeaderNames() {
    List<String> names = new ArrayList<String>();
    for (String name : m_conn.getHeaderFields().keySet()) {
      if (name != null) {
        names.add(name);
      }
    }
    return names;
  }
}
