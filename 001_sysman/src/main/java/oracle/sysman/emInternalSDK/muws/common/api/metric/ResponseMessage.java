/*
 * The reply a web service metric query got: status, media type, length, body, cookies and
 * headers.
 */
package oracle.sysman.emInternalSDK.muws.common.api.metric;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface ResponseMessage
{
  List<String> getCookies();

  MultivaluedMap<String, String> getHeaders();

  int getContentLength();

  String getMediaType();

  String getMessageBody();

  int getHttpStatusCode();
}
