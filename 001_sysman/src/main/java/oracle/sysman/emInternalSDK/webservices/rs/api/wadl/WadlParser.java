/*
 * Reads a WADL document from an http(s) location (with basic authentication when a user is given,
 * through the proxy of its ConnectionConfig) or from a file, and turns it into a WadlDocument:
 * every resource by its full path, with its methods, their query parameters and the request and
 * response representations. Elements named by a representation are looked up in the schemas of
 * the grammars, inline or included by href relative to the WADL.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;
import oracle.webservices.ConnectionConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WadlParser
{
  private final String location;
  private final String username;
  private final String password;
  /**
   * read asks this for the proxy on every non-file fetch, so proxy settings made through
   * getConnectionConfig before parse apply to the WADL and to its included schemas.
   */
  private final ConnectionConfig connectionConfig = new ConnectionConfig();
  /**
   * Filled by parse from the grammars and read by elementPrototype; parse appends to it without
   * clearing it.
   */
  private final List<Element> schemas = new ArrayList<Element>();

  public WadlParser(String location, String username, String password)
  {
    this.location = location;
    this.username = username;
    this.password = password;
  }

  public ConnectionConfig getConnectionConfig()
  {
    return connectionConfig;
  }

  public WadlDocument parse() throws WadlParsingException, IOException, URISyntaxException
  {
    URI base = location.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URI(location) : new File(location).toURI();
    Element application = read(base).getDocumentElement();
    // getLocalName is only filled in because read makes the factory namespace-aware; the namespace
    // itself is not checked, so any root element named application passes.
    if (!"application".equals(application.getLocalName()))
      throw new WadlParsingException("Not a WADL application: " + location, null);

    // Grammars are gathered before any resource is converted, because toMethod calls
    // elementPrototype, which searches schemas.
    for (Element grammars : children(application, "grammars"))
    {
      for (Element schema : children(grammars, "schema"))
        schemas.add(schema);
      for (Element include : children(grammars, "include"))
        schemas.add(read(base.resolve(include.getAttribute("href"))).getDocumentElement());
    }

    List<Element> resourcesList = children(application, "resources");
    // Only the first resources element supplies the base; resources under later resources elements
    // are still added, but with that same base. With no resources element the base is empty.
    String baseURI = resourcesList.isEmpty() ? "" : resourcesList.get(0).getAttribute("base");
    WadlDocument wadl = new WadlDocument(baseURI);
    for (Element resources : resourcesList)
      for (Element resource : children(resources, "resource"))
        addResource(wadl, "", resource);
    return wadl;
  }

  /** Adds the resource under its full path, then its child resources below it. */
  private void addResource(WadlDocument wadl, String parentPath, Element resource)
  {
    String path = joinPath(parentPath, resource.getAttribute("path"));
    List<Element> methods = children(resource, "method");
    // A resource without methods is not stored, yet its children are still walked with its path,
    // so /a still prefixes /a/b.
    if (!methods.isEmpty())
    {
      WebResource webResource = new WebResource(wadl.getBaseURI(), path);
      for (Element method : methods)
        webResource.getMethods().add(toMethod(method));
      // A later resource with the same full path replaces the earlier one, which keeps its
      // original place in the map's order.
      wadl.getResources().put(path, webResource);
    }
    for (Element child : children(resource, "resource"))
      addResource(wadl, path, child);
  }

  private ResourceMethod toMethod(Element method)
  {
    // A missing name or id attribute gives an empty string, not null, as DOM getAttribute returns
    // for an absent attribute.
    ResourceMethod resourceMethod = new ResourceMethod(method.getAttribute("name"), method.getAttribute("id"));
    List<Element> requests = children(method, "request");
    // Only the first request element of the method is read.
    Element request = requests.isEmpty() ? null : requests.get(0);
    List<Element> representations = request == null ? new ArrayList<Element>() : children(request, "representation");
    // The null placeholder makes a method with no request representations still get one
    // MethodRequest, with no media type, to carry its query parameters.
    if (representations.isEmpty())
      representations.add(null);
    for (Element representation : representations)
    {
      MethodRequest methodRequest = representation == null ? new MethodRequest(null, null, null)
          : new MethodRequest(mediaType(representation), elementQName(representation),
                              elementPrototype(elementQName(representation)));
      // Every MethodRequest of the method gets the same query parameters, each in its own map;
      // params of other styles are skipped, and a param without a default maps to an empty string.
      if (request != null)
        for (Element param : children(request, "param"))
          if ("query".equals(param.getAttribute("style")))
            methodRequest.getQueryParameters().put(param.getAttribute("name"), param.getAttribute("default"));
      resourceMethod.getRequests().add(methodRequest);
    }
    // Each representation of each response becomes one MethodResponse; a response without
    // representations adds none.
    for (Element response : children(method, "response"))
      for (Element representation : children(response, "representation"))
        resourceMethod.getResponses().add(new MethodResponse(mediaType(representation), elementQName(representation),
                                                             elementPrototype(elementQName(representation))));
    return resourceMethod;
  }

  private static MediaType mediaType(Element representation)
  {
    String type = representation.getAttribute("mediaType");
    // A representation without a mediaType attribute is taken as application/xml.
    return new MediaType(type.length() == 0 ? "application/xml" : type);
  }

  private static QName elementQName(Element representation)
  {
    String element = representation.getAttribute("element");
    if (element.length() == 0)
      return null;
    // For element="tns:Item" the prefix tns is resolved in the representation's scope, giving the
    // QName (namespace of tns, Item, tns). For "Item" with no colon, indexOf gives -1, so
    // substring(0) keeps the whole name and the default namespace is looked up. An undeclared
    // prefix leaves the namespace empty.
    int colon = element.indexOf(':');
    String prefix = colon < 0 ? null : element.substring(0, colon);
    String namespace = representation.lookupNamespaceURI(prefix);
    return new QName(namespace == null ? "" : namespace, element.substring(colon + 1),
                     prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix);
  }

  /** The global xs:element of that name in a schema of that target namespace. */
  private Element elementPrototype(QName name)
  {
    if (name == null)
      return null;
    for (Element schema : schemas)
    {
      // A schema without targetNamespace yields "" from getAttribute, so it matches only names
      // whose namespace is empty.
      if (!schema.getAttribute("targetNamespace").equals(name.getNamespaceURI()))
        continue;
      // Only top-level element declarations are searched, and the first schema in list order with
      // a match wins.
      for (Element element : children(schema, "element"))
        if (element.getAttribute("name").equals(name.getLocalPart()))
          return element;
    }
    return null;
  }

  private Document read(URI uri) throws IOException, WadlParsingException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // File URIs are opened directly; every other scheme goes through the configured proxy.
    URLConnection connection = "file".equals(uri.getScheme()) ? uri.toURL().openConnection()
        : uri.toURL().openConnection(connectionConfig.getProxy());
    // Credentials are sent only to non-file URIs and only when a user name is given; a null
    // password becomes empty, so user u sends Basic followed by the UTF-8 Base64 of "u:".
    if (username != null && username.length() > 0 && !"file".equals(uri.getScheme()))
    {
      String auth = username + ":" + (password == null ? "" : password);
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
    }
    // The stream is opened before the factory is configured, so an unreachable location fails with
    // IOException before any parsing begins.
    try (InputStream in = connection.getInputStream()) {
      // External general and parameter entities and external DTD loading are turned off, so the
      // parser does not fetch further resources named inside the document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The URI is passed as the system id so relative references inside the document resolve
      // against it.
      return factory.newDocumentBuilder().parse(in, uri.toString());
    } catch (IOException e) {
      // I/O failures pass through as IOException, while parser configuration and SAX errors are
      // wrapped in WadlParsingException naming the URI.
      throw e;
    } catch (Exception e) {
      throw new WadlParsingException("Cannot parse " + uri, e);
    }
  }

  /**
   * Direct element children only, matched by local name in any namespace; text, comments and
   * deeper descendants are skipped. Returns a fresh ArrayList each call, which toMethod relies on
   * when it adds its null placeholder.
   */
  static List<Element> children(Element parent, String localName)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && localName.equals(node.getLocalName()))
        list.add((Element) node);
    return list;
  }

  private static String joinPath(String parent, String path)
  {
    // Joins with a slash and collapses runs of slashes: parent "/a" and path "/b/" give "/a/b/",
    // then the trailing slash is dropped to "/a/b". Top-level path "x" with parent "" gives "/x",
    // and an empty top-level path gives "/", which is kept since its length is 1.
    String joined = (parent + "/" + path).replaceAll("/{2,}", "/");
    if (!joined.startsWith("/"))
      joined = "/" + joined;
    return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
  }
}
