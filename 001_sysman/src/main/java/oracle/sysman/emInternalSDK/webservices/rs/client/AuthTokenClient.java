/*
 * A REST client that sends an access token with each request. The token comes from the token
 * service through the security assertion when there is none yet, and again once when the
 * resource answers 401 (expired). With refreshTokenFromResponse, a new token the resource
 * returns under the token's name replaces the one held.
 */
package oracle.sysman.emInternalSDK.webservices.rs.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Resource;

/**
 * Adds token handling to RESTClient. invoke fetches a token when none is held, retries once with a
 * new token after a 401, and can take a renewed token from the response; prepare puts the custom
 * headers and the token on each request.
 */
public class AuthTokenClient extends RESTClient
{
  private final String tokenServiceURL;
  private final SecurityAssertion assertion;
  /**
   * Null until the first invoke unless one is given; invoke replaces it on a 401 retry or when the
   * response carries a renewed token.
   */
  private AccessToken accessToken;
  private final boolean refreshTokenFromResponse;
  /**
   * Sent on the token request and on each resource request; prepare iterates it, so it must not be
   * null.
   */
  private final List<Param> customHeaders;

  public AuthTokenClient(String baseURI, String tokenServiceURL, SecurityAssertion assertion,
                         AccessToken accessToken, boolean refreshTokenFromResponse, List<Param> customHeaders)
  {
    super(baseURI);
    this.tokenServiceURL = tokenServiceURL;
    this.assertion = assertion;
    this.accessToken = accessToken;
    this.refreshTokenFromResponse = refreshTokenFromResponse;
    this.customHeaders = customHeaders;
  }

  public AccessToken getAccessToken()
  {
    return accessToken;
  }

  @Override
  protected WebResource.Builder prepare(WebResource.Builder builder)
  {
    // The custom headers go on first, and then accessToken.apply adds the token by its carrier.
    for (Param header : customHeaders)
      builder = builder.header(header.getName(), header.getValue());
    // accessToken is set here because invoke fills it before the first request.
    return accessToken.apply(builder);
  }

  @Override
  public ClientResponse invoke(Resource resource, String payload) throws Exception
  {
    // One client serves both the token request and the resource requests of this call, so the
    // timeout, proxy and SSL settings apply to both.
    Client client = createClient();
    // fresh marks a token just obtained; a 401 with such a token is returned as is, without
    // fetching another token.
    boolean fresh = accessToken == null;
    if (fresh)
      accessToken = assertion.requestAccessToken(client, tokenServiceURL, customHeaders);
    ClientResponse response = invoke(client, resource, payload);
    // There is only one retry: if a stored, expired token gives 401, a new token is requested and
    // the request is sent again. A second 401 is returned to the caller.
    if (response.getStatus() == 401 && !fresh)
    {
      // The first response is closed before the retry because its body is dropped.
      response.close();
      accessToken = assertion.requestAccessToken(client, tokenServiceURL, customHeaders);
      response = invoke(client, resource, payload);
    }
    if (refreshTokenFromResponse)
    {
      // Unless the carrier is COOKIE, the response header with the token's name is checked first.
      // A cookie of the same name, if present, wins because the loop runs afterwards; for a COOKIE
      // carrier only cookies count.
      String renewed = accessToken.getCarrier() == TokenCarrier.COOKIE ? null
          : response.getHeaders().getFirst(accessToken.getName());
      for (javax.ws.rs.core.NewCookie cookie : response.getCookies())
        if (cookie.getName().equals(accessToken.getName()))
          renewed = cookie.getValue();
      // A "Bearer " prefix is removed and the token is typed BEARER, so "Bearer abc" gives abc;
      // other values stay PLAIN. The token's name and carrier are kept.
      if (renewed != null)
        accessToken = new AccessToken(renewed.startsWith("Bearer ") ? renewed.substring(7) : renewed,
                                      renewed.startsWith("Bearer ") ? AccessTokenType.BEARER : AccessTokenType.PLAIN,
                                      accessToken.getName(), accessToken.getCarrier());
    }
    return response;
  }
}
