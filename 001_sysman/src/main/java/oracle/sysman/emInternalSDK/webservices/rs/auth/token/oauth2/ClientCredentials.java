/*
 * OAuth2 client credentials grant: the client id and secret, sent by basic authentication with a
 * grant_type=client_credentials form to the token endpoint.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;

/**
 * Client credentials grant. Subclasses change the grant by overriding getForm, while the Basic
 * header, the scope and the response handling stay in requestAccessToken.
 */
public class ClientCredentials extends SecurityAssertion
{
  private final String clientID;
  private final String clientSecret;

  public ClientCredentials(String clientID, String clientSecret)
  {
    this.clientID = clientID;
    this.clientSecret = clientSecret;
  }

  /** The form fields of the grant. */
  protected MultivaluedMap<String, String> getForm()
  {
    // A new map is built on each call, so requestAccessToken can add the scope and subclasses can
    // add fields without affecting earlier requests.
    MultivaluedMap<String, String> form = new MultivaluedMapImpl();
    form.add("grant_type", "client_credentials");
    return form;
  }

  @Override
  public AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers) throws Exception
  {
    MultivaluedMap<String, String> form = getForm();
    // The scope is sent only when set; a null scope leaves the form with just the grant fields.
    if (getScope() != null)
      form.add("scope", getScope());
    // The id and secret are joined with a colon, for example "app:s", and that text's UTF-8 bytes
    // are base64 encoded for the Basic header.
    String basic = Base64.getEncoder().encodeToString((clientID + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    ClientResponse response = request(client, tokenServiceURL, headers).header("Authorization", "Basic " + basic)
        .type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
        .post(ClientResponse.class, form);
    // fromOAuth2Response, inherited from SecurityAssertion, turns the token endpoint's reply into
    // the AccessToken.
    return fromOAuth2Response(response);
  }

  @Override
  public int hashCode()
  {
    // Scope is part of the hash, so the same client with a different scope is a different
    // assertion; subclasses add their own fields on top of this hash.
    return Objects.hash(getClass(), clientID, clientSecret, getScope());
  }

  @Override
  public boolean equals(Object other)
  {
    // Requires exactly the same class and then compares hashes, so a subclass instance never
    // equals an instance of this class with the same id and secret.
    return other != null && other.getClass() == getClass() && other.hashCode() == hashCode();
  }
}
