/*
 * OAuth2 JWT bearer grant: a JSON Web Token with the given claim set, signed with a private key
 * (RS256, ES256) or a shared secret (HS256), sent as the assertion of the grant.
 */
package oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.CryptographicAlgorithm;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;

/**
 * JWT bearer grant: sign builds and signs a compact JWT from the header fields and the claim set,
 * and requestAccessToken posts it as the form's assertion. For HmacSHA256, setSecretKey must be
 * called before signing; for any other algorithm, setPrivateKey must be called.
 */
public class JSONWebToken extends SecurityAssertion
{
  /**
   * The grant_type value of the JWT bearer grant.
   */
  private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

  private final String keyID;
  private final CryptographicAlgorithm algorithm;
  private final String type;
  private final String claimSet;
  /**
   * Set after construction through setPrivateKey; only the non-HMAC path of sign reads it.
   */
  private PrivateKey privateKey;
  /**
   * Read only when the algorithm is HmacSHA256; its UTF-8 bytes are the HMAC key.
   */
  private String secretKey;

  /**
   * @param keyID "kid" of the header, none when null
   * @param type "typ" of the header, JWT when null
   */
  public JSONWebToken(String keyID, CryptographicAlgorithm algorithm, String type, String claimSet)
  {
    this.keyID = keyID;
    this.algorithm = algorithm;
    this.type = type;
    this.claimSet = claimSet;
  }

  public void setPrivateKey(PrivateKey privateKey)
  {
    this.privateKey = privateKey;
  }

  public void setSecretKey(String secretKey)
  {
    this.secretKey = secretKey;
  }

  /** header.claims.signature, each part base64url encoded. */
  public String sign() throws Exception
  {
    // The URL-safe alphabet without '=' padding is used for all three parts of the token.
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    // The header JSON is built by concatenation: alg comes from the algorithm's JWS name, typ
    // defaults to JWT, and kid appears only when keyID is set. For example, keyID k1, a null type
    // and an algorithm whose JWS name is RS256 give {"alg":"RS256","typ":"JWT","kid":"k1"}.
    String header = "{\"alg\":\"" + algorithm.getJwsName() + "\",\"typ\":\"" + (type == null ? "JWT" : type) + "\""
        + (keyID == null ? "" : ",\"kid\":\"" + keyID + "\"") + "}";
    // The signing input is base64url(header) + "." + base64url(claims); a null claim set is signed
    // as the empty object {}.
    String signingInput = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString((claimSet == null ? "{}" : claimSet).getBytes(StandardCharsets.UTF_8));
    byte[] signature;
    // HMAC path: a Mac under the algorithm's JDK name, keyed with the secret key's UTF-8 bytes; a
    // null secretKey fails here.
    if (algorithm == CryptographicAlgorithm.HmacSHA256) {
      Mac mac = Mac.getInstance(algorithm.getJdkName());
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), algorithm.getJdkName()));
      signature = mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8));
    } else {
      // Signature path for every other algorithm, using the private key over the same signing
      // input bytes.
      Signature signer = Signature.getInstance(algorithm.getJdkName());
      signer.initSign(privateKey);
      signer.update(signingInput.getBytes(StandardCharsets.UTF_8));
      signature = signer.sign();
    }
    // The signature becomes the third dot-separated part.
    return signingInput + "." + encoder.encodeToString(signature);
  }

  @Override
  public AccessToken requestAccessToken(Client client, String tokenServiceURL, List<Param> headers) throws Exception
  {
    MultivaluedMap<String, String> form = new MultivaluedMapImpl();
    form.add("grant_type", JWT_BEARER_GRANT);
    // A new JWT is signed for each token request.
    form.add("assertion", sign());
    if (getScope() != null)
      form.add("scope", getScope());
    ClientResponse response = request(client, tokenServiceURL, headers)
        .type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
        .post(ClientResponse.class, form);
    return fromOAuth2Response(response);
  }

  @Override
  public int hashCode()
  {
    // The hash covers every field that equals compares, keys included, so hash and equality agree.
    return Objects.hash(keyID, algorithm, type, claimSet, privateKey, secretKey);
  }

  @Override
  public boolean equals(Object other)
  {
    // Two tokens are equal when every field matches, with the keys compared by their own equals.
    if (!(other instanceof JSONWebToken))
      return false;
    JSONWebToken that = (JSONWebToken) other;
    return Objects.equals(keyID, that.keyID) && Objects.equals(algorithm, that.algorithm)
        && Objects.equals(type, that.type) && Objects.equals(claimSet, that.claimSet)
        && Objects.equals(privateKey, that.privateKey) && Objects.equals(secretKey, that.secretKey);
  }
}
