/*
 * Sends one REST request over Jersey: the base URI, then the path of each nested Resource of the
 * request metadata, their query, template and header parameters, and the innermost method with its
 * Accept and content types and an optional payload. Timeouts, basic or digest authentication, a
 * proxy and the SSL key and trust managers are set before invoke.
 */
package oracle.sysman.emInternalSDK.webservices.rs.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.client.filter.HTTPDigestAuthFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.sysman.emInternalSDK.webservices.rs.api.ParameterStyle;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.HTTPAuthScheme;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Method;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Resource;

/**
 * Holds the connection settings given to the setters and builds a new Jersey client from them for
 * each invoke. Subclasses hook in through createClient, addAuthFilter and prepare.
 */
public class RESTClient
{
  protected final String baseURI;
  /**
   * -1 means unset; createClient applies only values of zero or more.
   */
  private int connectTimeout = -1;
  private int readTimeout = -1;
  private HTTPAuthScheme authScheme;
  private String username;
  private String password;
  /**
   * Defaults to NO_PROXY, so connections go direct until setProxy is called.
   */
  private Proxy proxy = Proxy.NO_PROXY;
  /**
   * Null until setSSLProperties is called; after that it is used for HTTPS connections.
   */
  private SSLContext sslContext;

  public RESTClient(String baseURI)
  {
    this.baseURI = baseURI;
  }

  /** Reads request metadata XML; none means a GET of the base URI. */
  public static Resource getResourceFromString(String requestMetadata) throws JAXBException
  {
    // Null, empty or blank metadata gives a resource with an empty path and a GET method, so
    // invoke requests the base URI itself.
    if (requestMetadata == null || requestMetadata.trim().length() == 0)
    {
      Resource resource = new Resource("");
      resource.setMethod(new Method("GET", null, null));
      return resource;
    }
    // Otherwise the trimmed text is unmarshalled as Resource XML, with a new JAXBContext on each
    // call; malformed XML raises JAXBException.
    return (Resource) JAXBContext.newInstance(Resource.class).createUnmarshaller()
      .unmarshal(new StringReader(requestMetadata.trim()));
  }

  public static String getResourceAsString(Resource resource) throws JAXBException
  {
    StringWriter writer = new StringWriter();
    javax.xml.bind.Marshaller marshaller = JAXBContext.newInstance(Resource.class).createMarshaller();
    // JAXB_FRAGMENT leaves out the XML declaration, so the text can be embedded elsewhere and read
    // back by getResourceFromString.
    marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
    marshaller.marshal(resource, writer);
    return writer.toString();
  }

  /** Milliseconds; a negative value leaves the default. */
  public void setTimeout(int connectTimeout, int readTimeout)
  {
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  public void setAuthCredential(HTTPAuthScheme authScheme, String username, String password)
  {
    this.authScheme = authScheme;
    this.username = username;
    this.password = password;
  }

  public void setProxy(String host, int port)
  {
    // The proxy is always of type HTTP.
    this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
  }

  public void setSSLProperties(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception
  {
    // A new TLS context is created on each call; null key or trust managers make init use the
    // defaults, as does the null SecureRandom.
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagers, trustManagers, null);
  }

  /** A Jersey client with this client's settings. */
  protected Client createClient()
  {
    // Settings are read when the client is created, so later setter calls affect only clients
    // built afterwards.
    ClientConfig config = new DefaultClientConfig();
    if (connectTimeout >= 0)
      config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, connectTimeout);
    if (readTimeout >= 0)
      config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeout);
    // Hostname checks keep the JVM's default verifier; only the key and trust managers come from
    // sslContext.
    if (sslContext != null)
      config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                                 new HTTPSProperties(HttpsURLConnection.getDefaultHostnameVerifier(), sslContext));
    // The proxy is copied into a final local for the anonymous factory, so each client keeps the
    // proxy that was set when it was built.
    final Proxy connectionProxy = proxy;
    Client client = new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() {
      public HttpURLConnection getHttpURLConnection(URL url) throws java.io.IOException
      {
        // Every connection of this client opens through that proxy.
        return (HttpURLConnection) url.openConnection(connectionProxy);
      }
    }), config);
    // The auth filter is added last. Subclasses that override createClient call addAuthFilter on
    // their own client.
    addAuthFilter(client);
    return client;
  }

  /** Adds the basic or digest authentication that setAuthCredential set, if any, to the client. */
  protected void addAuthFilter(Client client)
  {
    // No filter is added when authScheme is null or any other value; a null password is sent as
    // empty.
    if (authScheme == HTTPAuthScheme.BASIC)
      client.addFilter(new HTTPBasicAuthFilter(username, password == null ? "" : password));
    else if (authScheme == HTTPAuthScheme.DIGEST)
      client.addFilter(new HTTPDigestAuthFilter(username, password == null ? "" : password));
  }

  /** Hook to add to each request, such as an access token. */
  protected WebResource.Builder prepare(WebResource.Builder builder)
  {
    // Called after the path, query, headers and Accept are set and before the body type, so an
    // override sees the built-up request.
    return builder;
  }

  public ClientResponse invoke(Resource resource, String payload) throws Exception
  {
    // A new client is made on each call, so settings changed between calls take effect.
    return invoke(createClient(), resource, payload);
  }

  protected ClientResponse invoke(Client client, Resource resource, String payload)
  {
    WebResource webResource = client.resource(baseURI);
    java.util.List<Param> params = new java.util.ArrayList<Param>();
    Method method = null;
    // Walks the chain from the outer resource to the inner ones, appending each path and
    // collecting every level's parameters.
    for (Resource r = resource; r != null; r = r.getResource())
    {
      // Template parameters replace only placeholders in the same resource's path; for example,
      // users/{id} with template parameter id=7 becomes users/7.
      String path = r.getPath() == null ? "" : r.getPath();
      for (Param param : r.getParams())
        if (ParameterStyle.get(param.getStyle()) == ParameterStyle.TEMPLATE)
          path = path.replace("{" + param.getName() + "}", param.getValue());
      // Empty paths are skipped so that they add nothing to the URI.
      if (path.length() > 0)
        webResource = webResource.path(path);
      params.addAll(r.getParams());
      // An inner method replaces an outer one; a level without a method keeps the last one found.
      method = r.getMethod() != null ? r.getMethod() : method;
    }
    // If no level has a method, GET is used.
    if (method == null)
      method = new Method("GET", null, null);
    // Method parameters come after the resource parameters, so their query and header values are
    // added last.
    params.addAll(method.getParams());
    // Query parameters from every level and from the method are added in order; a repeated name
    // adds another value.
    for (Param param : params)
      if (ParameterStyle.get(param.getStyle()) == ParameterStyle.QUERY)
        webResource = webResource.queryParam(param.getName(), param.getValue());

    WebResource.Builder builder = webResource.getRequestBuilder();
    for (Param param : params)
      if (ParameterStyle.get(param.getStyle()) == ParameterStyle.HEADER)
        builder = builder.header(param.getName(), param.getValue());
    // Accept is set only when it is non-empty.
    if (method.getAccept() != null && method.getAccept().length() > 0)
      builder = builder.accept(method.getAccept());
    builder = prepare(builder);
    // A non-empty payload is sent as the body, with the method's content type or application/xml
    // when it has none; otherwise the request has no body.
    if (payload != null && payload.length() > 0)
    {
      builder = builder.type(method.getContentType() != null ? method.getContentType() : "application/xml");
      return builder.method(method.getName(), ClientResponse.class, payload);
    }
    return builder.method(method.getName(), ClientResponse.class);
  }
}
