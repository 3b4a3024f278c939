/*
 * An access token got from a token service: its value, how it is written (Bearer or plain), the
 * header or cookie name it travels under and which of the two carries it.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

import com.sun.jersey.api.client.WebResource;

public class AccessToken
{
  private final String value;
  private final AccessTokenType type;
  private final String name;
  private final TokenCarrier carrier;

  public AccessToken(String value, AccessTokenType type, String name, TokenCarrier carrier)
  {
    this.value = value;
    this.type = type == null ? AccessTokenType.BEARER : type;
    this.name = name == null ? "Authorization" : name;
    this.carrier = carrier == null ? TokenCarrier.HEADER : carrier;
  }

  public String getValue() { return value; }
  public String getName() { return name; }
  public TokenCarrier getCarrier() { return carrier; }

  /** Puts the token on a request. */
  public WebResource.Builder apply(WebResource.Builder builder)
  {
    if (carrier == TokenCarrier.COOKIE)
      return builder.cookie(new javax.ws.rs.core.Cookie(name, value));
    return builder.header(name, type == AccessTokenType.BEARER ? "Bearer " + value : value);
  }
}
