/*
 * Web session authentication: sends the login request of RequestMetadata (with its payload) to
 * the token service as the user, by the HTTP scheme given, and takes the session token named
 * tokenName from the response's header or cookie, or by a JSONPath over the body when a fetch
 * expression is given. The token goes back on each request by the same carrier.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.websession;

import com.jayway.jsonpath.JsonPath;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.Objects;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.HTTPAuthScheme;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Resource;
import oracle.sysman.emInternalSDK.webservices.rs.client.RESTClient;

public class WebTokenAssertion extends SecurityAssertion
{
  private final HTTPAuthScheme authScheme;
  private final String user;
  private final String password;
  private final String tokenName;
  private final TokenCarrier carrier;
  private final String fetchExpression;
  private final String requestMetadata;
  private final String payload;

  public WebTokenAssertion(HTTPAuthScheme authScheme, String user, String password, String tokenName,
                           TokenCarrier carrier, String fetchExpression, String requestMetadata, String payload)
  {
    this.authScheme = authScheme;
    this.user = user;
    this.password = password;
    this.tokenName = tokenName;
    this.carrier = carrier;
    this.fetchExpression = fetchExpression;
    this.requestMetadata = requestMetadata;
    this.payload = payload;
  }

  @Override
  public AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers) throws Exception
  {
    // through the passed client (its proxy, timeouts and SSL settings), wrapped so that the login's
    // own authentication is added to the wrapper alone
    RESTClient login = new RESTClient(tokenServiceURL) {
      @Override
      protected Client createClient()
      {
        Client loginClient = new Client(client);
        addAuthFilter(loginClient);
        return loginClient;
      }
    };
    if (authScheme != null)
      login.setAuthCredential(authScheme, user, password);
    Resource resource = RESTClient.getResourceFromString(requestMetadata);
    if (headers != null)
      resource.getParams().addAll(headers);
    ClientResponse response = checked(login.invoke(resource, payload));
    String token;
    if (fetchExpression != null)
      token = JsonPath.read(response.getEntity(String.class), fetchExpression).toString();
    else if (carrier == TokenCarrier.COOKIE)
      token = cookie(response, tokenName);
    else
      token = response.getHeaders().getFirst(tokenName);
    response.close();
    if (token == null)
      throw new IllegalStateException("No token " + tokenName + " in the login response");
    return new AccessToken(token, AccessTokenType.PLAIN, tokenName, carrier);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(getClass(), authScheme, user, password, tokenName, carrier, fetchExpression, requestMetadata, payload);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == null || other.getClass() != getClass())
      return false;
    WebTokenAssertion that = (WebTokenAssertion) other;
    return Objects.equals(authScheme, that.authScheme) && Objects.equals(user, that.user)
        && Objects.equals(password, that.password) && Objects.equals(tokenName, that.tokenName)
        && Objects.equals(carrier, that.carrier) && Objects.equals(fetchExpression, that.fetchExpression)
        && Objects.equals(requestMetadata, that.requestMetadata) && Objects.equals(payload, that.payload);
  }
}
