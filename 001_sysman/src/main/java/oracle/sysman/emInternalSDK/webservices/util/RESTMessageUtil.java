/*
 * Helpers for plain HTTP replies of REST services.
 */
package oracle.sysman.emInternalSDK.webservices.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTMessageUtil
{
  /** A reply read from an HTTP connection: status code, content type, length and headers by name. */
  public static class HttpResponse
  {
    private final int statusCode;
    private final String contentType;
    private final int contentLength;
    private final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, String contentType, int contentLength, Map<String, List<String>> headers)
    {
      this.statusCode = statusCode;
      this.contentType = contentType;
      this.contentLength = contentLength;
      this.headers = new HashMap<String, List<String>>(headers);
    }

    public int getStatusCode() { return statusCode; }
    public String getContentType() { return contentType; }
    public int getContentLength() { return contentLength; }
    public Map<String, List<String>> getHeaders() { return headers; }
  }
}
