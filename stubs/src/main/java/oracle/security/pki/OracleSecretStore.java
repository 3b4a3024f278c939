/*
 * Stand-in for the vendor PKI library's secret store of a wallet: named secrets kept as password
 * entries of the JDK's PKCS12 key store that holds the wallet.
 */
package oracle.security.pki;

import java.security.KeyStore;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class OracleSecretStore
{
  private static final String SECRET_ALGORITHM = "PBE";

  private final KeyStore keyStore;
  private final KeyStore.ProtectionParameter protection;

  OracleSecretStore(KeyStore keyStore, char[] password)
  {
    this.keyStore = keyStore;
    this.protection = new KeyStore.PasswordProtection(password);
  }

  KeyStore getKeyStore()
  {
    return keyStore;
  }

  /** The secret of the alias, null when the store has none of that name. */
  public char[] getSecret(String alias) throws OracleSecretStoreException
  {
    try {
      KeyStore.Entry entry = keyStore.getEntry(alias, protection);
      if (!(entry instanceof KeyStore.SecretKeyEntry))
        return null;
      SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      PBEKeySpec spec = (PBEKeySpec) SecretKeyFactory.getInstance(SECRET_ALGORITHM).getKeySpec(key, PBEKeySpec.class);
      return spec.getPassword();
    } catch (Exception e) {
      throw new OracleSecretStoreException("Cannot read secret " + alias, e);
    }
  }

  public void setSecret(String alias, char[] secret) throws OracleSecretStoreException
  {
    try {
      SecretKey key = SecretKeyFactory.getInstance(SECRET_ALGORITHM).generateSecret(new PBEKeySpec(secret));
      keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), protection);
    } catch (Exception e) {
      throw new OracleSecretStoreException("Cannot keep secret " + alias, e);
    }
  }

  public Enumeration internalAliases() throws OracleSecretStoreException
  {
    try {
      return keyStore.aliases();
    } catch (Exception e) {
      throw new OracleSecretStoreException("Cannot list the secrets", e);
    }
  }
}
