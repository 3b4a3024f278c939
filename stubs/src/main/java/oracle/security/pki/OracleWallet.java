/*
 * Stand-in for the vendor PKI library's wallet: a JDK PKCS12 key store read from and written to a
 * byte array. An auto-login (SSO) wallet has an empty password, so it opens without one.
 */
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;

public class OracleWallet
{
  private static final char[] AUTO_LOGIN = new char[0];

  private KeyStore keyStore;
  private char[] password = AUTO_LOGIN;

  /** A wallet with no content yet; the location is not used. */
  public static OracleWallet getInstance(String location)
  {
    return new OracleWallet();
  }

  /** Starts a new, empty auto-login wallet. */
  public void createSSO() throws IOException
  {
    try {
      keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, AUTO_LOGIN);
      password = AUTO_LOGIN;
    } catch (Exception e) {
      throw new IOException("Cannot create the wallet", e);
    }
  }

  /** Reads the wallet from its bytes; a null password opens an auto-login wallet. */
  public void setWalletArray(byte[] content, char[] password) throws IOException
  {
    try {
      this.password = password == null ? AUTO_LOGIN : password;
      keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(new ByteArrayInputStream(content), this.password);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read the wallet", e);
    }
  }

  public OracleSecretStore getSecretStore()
  {
    return new OracleSecretStore(keyStore, password);
  }

  public void setSecretStore(OracleSecretStore secretStore)
  {
    keyStore = secretStore.getKeyStore();
  }

  /** The wallet's bytes; the flag (auto-login form) is kept for the callers' sake. */
  public byte[] getWalletArrayB(boolean autoLogin) throws IOException
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      keyStore.store(out, password);
      return out.toByteArray();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot write the wallet", e);
    }
  }
}
