/*
 * Signature algorithms of a JSON Web Token: the JDK algorithm that signs and the JWS "alg" name.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public enum CryptographicAlgorithm
{
  SHA256withRSA("SHA256withRSA", "RS256"),
  SHA256withECDSA("SHA256withECDSAinP1363Format", "ES256"),
  HmacSHA256("HmacSHA256", "HS256");

  private final String jdkName;
  private final String jwsName;

  CryptographicAlgorithm(String jdkName, String jwsName)
  {
    this.jdkName = jdkName;
    this.jwsName = jwsName;
  }

  public String getName()
  {
    return name();
  }

  public String getJdkName()
  {
    return jdkName;
  }

  public String getJwsName()
  {
    return jwsName;
  }

  /** By name in any case; null when unknown. */
  public static CryptographicAlgorithm get(String name)
  {
    for (CryptographicAlgorithm alg : values())
      if (alg.name().equalsIgnoreCase(name) || alg.jwsName.equalsIgnoreCase(name))
        return alg;
    return null;
  }
}
