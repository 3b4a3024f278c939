/*
 * OAuth2 resource owner password credentials grant: the client's id and secret plus the resource
 * owner's user name and password.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2;

import java.util.Objects;

import javax.ws.rs.core.MultivaluedMap;

public class ResourceOwnerPasswordCredentials extends ClientCredentials
{
  private final String username;
  private final String password;

  public ResourceOwnerPasswordCredentials(String clientID, String clientSecret, String username, String password)
  {
    super(clientID, clientSecret);
    this.username = username;
    this.password = password;
  }

  @Override
  protected MultivaluedMap<String, String> getForm()
  {
    MultivaluedMap<String, String> form = super.getForm();
    form.putSingle("grant_type", "password");
    form.add("username", username);
    form.add("password", password);
    return form;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(super.hashCode(), username, password);
  }
}
