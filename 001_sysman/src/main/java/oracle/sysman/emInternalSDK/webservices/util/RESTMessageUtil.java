/*
 * Helpers for plain HTTP replies of REST services.
 */
package oracle.sysman.emInternalSDK.webservices.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTMessageUtil
{
  /** A reply read from an HTTP connection: content type, length and headers by name. */
  public static class HttpResponse
  {
    private final String contentType;
    private final int contentLength;
    private final Map<String, List<String>> headers;

    public HttpResponse(String contentType, int contentLength, Map<String, List<String>> headers)
    {
      this.contentType = contentType;
      this.contentLength = contentLength;
      this.headers = new HashMap<String, List<String>>(headers);
    }

    public String getContentType() { return contentType; }
    public int getContentLength() { return contentLength; }
    public Map<String, List<String>> getHeaders() { return headers; }
  }
}
