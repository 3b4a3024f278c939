/*
 * Key material helpers of the web service fetchlets.
 */
package oracle.sysman.emInternalSDK.muws.common.util;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;

public class CryptoUtil
{
  /** The private key under the alias of a key store file of the given type (type from the file when null). */
  public static PrivateKey getPrivateKey(String location, String type, String alias, String password) throws Exception
  {
    char[] secret = password == null ? null : password.toCharArray();
    KeyStore keyStore;
    if (type == null || type.length() == 0)
      keyStore = KeyStore.getInstance(new File(location), secret);
    else
    {
      keyStore = KeyStore.getInstance(type);
      try (java.io.FileInputStream in = new java.io.FileInputStream(location)) {
        keyStore.load(in, secret);
      }
    }
    PrivateKey key = (PrivateKey) keyStore.getKey(alias, secret);
    if (key == null)
      throw new IllegalArgumentException("No private key " + alias + " in " + location);
    return key;
  }
}
