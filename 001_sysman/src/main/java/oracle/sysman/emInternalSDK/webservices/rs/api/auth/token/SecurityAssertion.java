/*
 * What a client proves to a token service to get an access token (client credentials, a user's
 * password, a signed JWT, ...). Each kind sends its own token request; two assertions with the
 * same credentials have the same hashCode, which tells a cached token's owner apart.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

import com.jayway.jsonpath.JsonPath;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.ws.rs.core.NewCookie;

import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;

public abstract class SecurityAssertion
{
  private String scope;

  public void setScope(String scope)
  {
    this.scope = scope;
  }

  public String getScope()
  {
    return scope;
  }

  /** Asks the token service for a token, sending the custom headers along. */
  public abstract AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers)
    throws Exception;

  protected static WebResource.Builder request(Client client, String url, List<Param> headers)
  {
    WebResource.Builder builder = client.resource(url).getRequestBuilder();
    if (headers != null)
      for (Param header : headers)
        builder = builder.header(header.getName(), header.getValue());
    return builder;
  }

  /** Fails on an error status, naming the status the token service gave. */
  protected static ClientResponse checked(ClientResponse response)
  {
    if (response.getStatus() >= 400) {
      int status = response.getStatus();
      response.close();
      throw new IllegalStateException("Token request failed with HTTP response code [" + status + "]");
    }
    return response;
  }

  /** The access_token (and token_type) of an OAuth2 token response. */
  protected static AccessToken fromOAuth2Response(ClientResponse response) throws Exception
  {
    String body = checked(response).getEntity(String.class);
    String token = JsonPath.read(body, "$.access_token");
    String type = null;
    try {
      type = JsonPath.read(body, "$.token_type");
    } catch (Exception e) {
      // no token_type: bearer
    }
    return new AccessToken(token, AccessTokenType.get(type), null, TokenCarrier.HEADER);
  }

  /** The value of the named cookie the response sets, null when it sets none of that name. */
  protected static String cookie(ClientResponse response, String name)
  {
    for (NewCookie cookie : response.getCookies())
      if (name == null || cookie.getName().equals(name))
        return cookie.getValue();
    return null;
  }
}
