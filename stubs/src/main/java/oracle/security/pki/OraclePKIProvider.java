/*
 * Stand-in for the vendor PKI library's security provider: its PKCS12 key store hands on to the
 * JDK's PKCS12 key store.
 */
package oracle.security.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class OraclePKIProvider extends Provider
{
  public OraclePKIProvider()
  {
    super("OraclePKI", "1.0", "Stand-in PKI provider over the JDK's PKCS12 key store");
    // Only a PKCS12 key store is offered, and it is backed by the JDK's own. Asking this provider
    // for any other store type finds no service, such as the SSO type that the vendor's provider
    // serves for auto-login wallets.
    putService(new Service(this, "KeyStore", "PKCS12", JdkKeyStore.class.getName(), null, null)
    {
      @Override
      public Object newInstance(Object constructorParameter)
          throws NoSuchAlgorithmException
      {
        try
        {
          return new JdkKeyStore(KeyStore.getInstance("PKCS12"));
        }
        catch (KeyStoreException e)
        {
          throw new NoSuchAlgorithmException(e);
        }
      }
    });
  }

  private static class JdkKeyStore extends KeyStoreSpi
  {
    private final KeyStore store;

    JdkKeyStore(KeyStore store)
    {
      this.store = store;
    }

    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
      try
      {
        return store.getKey(alias, password);
      }
      catch (KeyStoreException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
      return call(() -> store.getCertificateChain(alias));
    }

    public Certificate engineGetCertificate(String alias)
    {
      return call(() -> store.getCertificate(alias));
    }

    public Date engineGetCreationDate(String alias)
    {
      return call(() -> store.getCreationDate(alias));
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException
    {
      store.setKeyEntry(alias, key, password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException
    {
      store.setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
      store.setCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
      store.deleteEntry(alias);
    }

    public Enumeration<String> engineAliases()
    {
      return call(() -> store.aliases());
    }

    public boolean engineContainsAlias(String alias)
    {
      return call(() -> store.containsAlias(alias));
    }

    public int engineSize()
    {
      return call(() -> store.size());
    }

    public boolean engineIsKeyEntry(String alias)
    {
      return call(() -> store.isKeyEntry(alias));
    }

    public boolean engineIsCertificateEntry(String alias)
    {
      return call(() -> store.isCertificateEntry(alias));
    }

    public String engineGetCertificateAlias(Certificate cert)
    {
      return call(() -> store.getCertificateAlias(cert));
    }

    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
      try
      {
        store.store(stream, password);
      }
      catch (KeyStoreException e)
      {
        throw new IOException(e);
      }
    }

    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
      store.load(stream, password);
    }

    private interface StoreCall<T>
    {
      T call() throws KeyStoreException;
    }

    private static <T> T call(StoreCall<T> storeCall)
    {
      try
      {
        return storeCall.call();
      }
      catch (KeyStoreException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }
}
