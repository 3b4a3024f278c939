/*
 * Offers the client keys of one key store file (JKS or PKCS12, found from the file) to the
 * servers that ask for a client certificate.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security.ssl;

import java.io.File;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Every X509KeyManager call is passed to the platform key manager built from one store file, so
 * the connection can present only the keys held in that file.
 */
public class SSLKeyManager implements X509KeyManager
{
  private X509KeyManager keyManager;

  public SSLKeyManager(String keyStoreLocation, String password) throws Exception
  {
    // A null password becomes an empty array. The same array opens the store and, in factory.init,
    // unlocks its private keys, so the store password and key passwords have to be the same.
    char[] secret = password == null ? new char[0] : password.toCharArray();
    // KeyStore.getInstance(File, char[]) detects JKS or PKCS12 from the file contents. A missing
    // file, an unreadable file or a wrong password throws out of this constructor.
    KeyStore keyStore = KeyStore.getInstance(new File(keyStoreLocation), secret);
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore, secret);
    // When several X509 key managers are returned, the last one in the array is the one kept.
    for (KeyManager km : factory.getKeyManagers())
      if (km instanceof X509KeyManager)
        keyManager = (X509KeyManager) km;
  }

  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return keyManager.getClientAliases(keyType, issuers);
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
  {
    return keyManager.chooseClientAlias(keyType, issuers, socket);
  }

  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return keyManager.getServerAliases(keyType, issuers);
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    return keyManager.chooseServerAlias(keyType, issuers, socket);
  }

  public X509Certificate[] getCertificateChain(String alias)
  {
    return keyManager.getCertificateChain(alias);
  }

  public PrivateKey getPrivateKey(String alias)
  {
    // The alias passed in is expected to be one that chooseClientAlias returned for this same
    // store.
    return keyManager.getPrivateKey(alias);
  }
}
