/*
 * Query properties of a web service metric's security: the policy (NONE, BASIC, DIGEST or a web
 * service policy), the credential set of the user, the SSL trust and key store credential sets and
 * whether to trust the server's certificate as it is.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security;

public interface FetchletSecurityQueryProperty
{
  public final static String PROPERTY_SECURITY_POLICY = "SecurityPolicy";
  public final static String PROPERTY_USER_CREDENTIAL = "UserCredential";
  public final static String PROPERTY_SSL_TRUST_STORE_CREDENTIAL = "SSLTrustStoreCredential";
  public final static String PROPERTY_SSL_KEY_STORE_CREDENTIAL = "SSLKeyStoreCredential";
  public final static String PROPERTY_TRUST_SERVER_CERT = "TrustServerCertForSSL";
}
