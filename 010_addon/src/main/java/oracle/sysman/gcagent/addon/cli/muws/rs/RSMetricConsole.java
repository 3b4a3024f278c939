/*
 * Base of the interactive consoles that define REST metrics. The steps a subclass runs for each
 * metric: target type and metadata file, columns picked from the response's values, the
 * namespaces of their XPaths, the request (resource path, method, query parameter values), the
 * credential set and the collection schedule, each recorded on the builder's current metric.
 */
package oracle.sysman.gcagent.addon.cli.muws.rs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.JAXBException;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;
import oracle.sysman.emInternalSDK.webservices.rs.api.MediaTypeNotSupported;
import oracle.sysman.emInternalSDK.webservices.rs.api.ParameterStyle;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Method;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Resource;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.MethodRequest;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.MethodResponse;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.ResourceMethod;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WebResource;
import oracle.sysman.emInternalSDK.webservices.rs.client.RESTClient;
import oracle.sysman.emInternalSDK.webservices.util.SoapTestException;
import oracle.sysman.gcagent.addon.cli.muws.core.command.MetricConsole;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MessageElementXPathBuilder;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.wsdl.NamespaceManager;

public abstract class RSMetricConsole extends MetricConsole
{
  protected RSMetadataBuilder metadataBuilder;
  protected NamespaceManager nsMap = new NamespaceManager();

  public RSMetricConsole(RSMetadataBuilder metadataBuilder, MessageBundle msgBundle) throws IOException
  {
    super(msgBundle);
    this.metadataBuilder = metadataBuilder;
  }

  /** Runs the dialog; false when nothing could be defined. */
  public abstract boolean getInput() throws Exception;

  protected abstract MessageElementXPathBuilder getXPathBuilder(MethodResponse response);

  protected void getTargetType(String msgID, String[] params) throws IOException
  {
    metadataBuilder.setTargetType(getStringInput(msgID, params, false, metadataBuilder.getTargetType()));
  }

  protected String getMetadataFileName() throws IOException, MetadataException
  {
    String metadataFile = getMetadataFileName(metadataBuilder.getTargetType());
    metadataBuilder.setMetadataFile(metadataFile);
    return metadataFile;
  }

  protected void getMetricColumn(MethodResponse response) throws IOException, MetadataException, SoapTestException
  {
    MessageElementXPathBuilder xpathBuilder = getXPathBuilder(response);
    ArrayList<String> xpathList = xpathBuilder.getXPathList();
    getMetricColumnByXPath("LIST_OF_RETURN_VALUES", metadataBuilder.getCurrentMetric(), xpathList);
    for (Map.Entry<String, String> ns : xpathBuilder.getNamespaces().entrySet())
      nsMap.addNamespace(ns.getValue(), ns.getKey());
  }

  protected void getMetricNamespace()
  {
    metadataBuilder.getCurrentMetric().setNamespace(nsMap.toString());
  }

  /**
   * Records the request of the metric: the resource path and method, accepting the response's
   * media type, with a value asked for each query parameter (blank leaves it out).
   */
  protected void getRequestMetadata(WebResource webResource, ResourceMethod method, MethodRequest request,
                                    MethodResponse response)
    throws MetadataException, IOException, JAXBException, MediaTypeNotSupported
  {
    String accept = response.getMediaType().toString();
    if (!MediaType.isJSON(accept) && !MediaType.isXML(accept) && !accept.startsWith("text/"))
      throw new MediaTypeNotSupported(accept);
    Resource resource = new Resource(webResource.getPath());
    Method requestMethod = new Method(method.getName(), accept,
                                      request.getMediaType() == null ? null : request.getMediaType().toString());
    for (Map.Entry<String, String> param : request.getQueryParameters().entrySet())
    {
      String defaultValue = param.getValue() == null || param.getValue().length() == 0 ? null : param.getValue();
      String value = getStringInput("ENTER_QUERY_PARAM_VALUE", new String[] { param.getKey() }, true, defaultValue);
      if (value.length() > 0)
        requestMethod.getParams().add(new Param(param.getKey(), value, ParameterStyle.QUERY.toString()));
    }
    resource.setMethod(requestMethod);
    metadataBuilder.setBaseURI(webResource.getBaseURI());
    metadataBuilder.getCurrentMetric().setRequestMetadata(RESTClient.getResourceAsString(resource));
  }

  /** A metric of a WADL read as a user authenticates with a credential set. */
  protected void getCredentials() throws IOException
  {
    String username = metadataBuilder.getUsername();
    if (username != null && username.length() > 0)
      metadataBuilder.getCurrentMetric().setUserCredentialSet(
          getStringInput("ENTER_CREDENTIAL_SET", null, false, "RESTUserCredential"));
  }

  protected void getMeticCollectionSchedule() throws IOException, MetadataException
  {
    if (getCollectionSchedule())
      metadataBuilder.getCurrentMetric().setCollectionSchedule(getCollectionUnit(), getCollectionFrequency());
  }
}
