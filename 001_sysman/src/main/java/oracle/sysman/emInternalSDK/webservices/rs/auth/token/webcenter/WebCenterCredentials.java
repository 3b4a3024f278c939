/*
 * Content server (IDC) token authentication: logs in with basic authentication at the token
 * service; the session cookie the server sets is the token, sent back as that cookie.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.webcenter;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.NewCookie;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;

/**
 * Logs in with a Basic-authenticated GET to the token service. The first cookie of the response,
 * whatever its name, becomes a PLAIN token sent back as a cookie of that name.
 */
public class WebCenterCredentials extends SecurityAssertion
{
  private final String user;
  private final String password;

  public WebCenterCredentials(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  @Override
  public AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers) throws Exception
  {
    // The text user:password is encoded as UTF-8 bytes and then base64 for the Basic header.
    String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    // The response passes through checked before its cookies are read.
    ClientResponse response = checked(request(client, tokenServiceURL, headers)
        .header("Authorization", "Basic " + basic).get(ClientResponse.class));
    try
    {
      // The loop returns on its first cookie, so only the first cookie set counts and its name
      // becomes the token's name. The finally block closes the response either way.
      for (NewCookie cookie : response.getCookies())
        return new AccessToken(cookie.getValue(), AccessTokenType.PLAIN, cookie.getName(), TokenCarrier.COOKIE);
    }
    finally
    {
      response.close();
    }
    // Reached only when the response set no cookie, after the response has been closed.
    throw new IllegalStateException("No session cookie in the login response");
  }

  @Override
  public int hashCode()
  {
    // The class is part of the hash so that equals tells this type apart from other assertion
    // types holding the same strings.
    return Objects.hash(getClass(), user, password);
  }

  @Override
  public boolean equals(Object other)
  {
    // Equality is decided from the hash over the class, user and password.
    return other instanceof WebCenterCredentials && other.hashCode() == hashCode();
  }
}
