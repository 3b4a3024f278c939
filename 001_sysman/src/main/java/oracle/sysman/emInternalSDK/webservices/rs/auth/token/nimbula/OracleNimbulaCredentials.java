/*
 * Nimbula-style cloud authentication: the user and password posted as JSON to the authenticate
 * endpoint; the session cookie it sets is the token, sent back as that cookie.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.nimbula;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.NewCookie;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;

/**
 * Authenticates by posting the user and password as a JSON object to the token service. The cookie
 * named by NIMBULA_COOKIE in the response becomes a PLAIN access token, which later requests send
 * back as that same cookie.
 */
public class OracleNimbulaCredentials extends SecurityAssertion
{
  /**
   * This name is both the cookie looked for in the login response and the token's name, so later
   * requests send the token under the same cookie.
   */
  private static final String NIMBULA_COOKIE = "nimbula";

  private final String user;
  private final String password;

  public OracleNimbulaCredentials(String user, String password)
  {
    this.user = user;
    this.password = password;
  }

  @Override
  public AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers) throws Exception
  {
    // Backslashes are escaped before quotes so that the backslashes added for quotes are not
    // doubled; for example, a password a"b becomes a\"b inside the JSON string. A null user or
    // password fails here.
    String body = "{\"user\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"password\":\""
        + password.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    // The response passes through checked before any cookie is read.
    ClientResponse response = checked(request(client, tokenServiceURL, headers)
        .type("application/oracle-compute-v3+json").post(ClientResponse.class, body));
    try
    {
      // Only the first cookie with exactly this name is used. If none matches, the
      // IllegalStateException is thrown, and in both cases the finally block closes the response.
      for (NewCookie cookie : response.getCookies())
        if (cookie.getName().equals(NIMBULA_COOKIE))
          return new AccessToken(cookie.getValue(), AccessTokenType.PLAIN, NIMBULA_COOKIE, TokenCarrier.COOKIE);
      throw new IllegalStateException("No " + NIMBULA_COOKIE + " cookie in the authentication response");
    }
    finally
    {
      response.close();
    }
  }

  @Override
  public int hashCode()
  {
    // The class is part of the hash so that equals, which compares hashes, tells this type apart
    // from other assertion types holding the same strings.
    return Objects.hash(getClass(), user, password);
  }

  @Override
  public boolean equals(Object other)
  {
    // Equality is decided from the hash, which covers the class, user and password.
    return other instanceof OracleNimbulaCredentials && other.hashCode() == hashCode();
  }
}
