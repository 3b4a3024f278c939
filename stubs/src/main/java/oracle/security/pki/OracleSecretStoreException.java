/*
 * Stand-in for the vendor PKI library's secret store error: a secret that cannot be read or kept
 * in the JDK key store behind the wallet.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception
{
  public OracleSecretStoreException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
