/*
 * Turns the REST metrics defined from a WADL into REST fetchlet metadata. Each metric gets a query
 * descriptor with the base URI and proxy as instance properties, its RowType, ColType, Namespace
 * and RequestMetadata, and, when it authenticates, basic authentication with its credential set.
 * Also holds where the WADL is read from and as whom.
 */
package oracle.sysman.gcagent.addon.cli.muws.rs;

import oracle.sysman.emSDK.emd.dtd.Metric;
import oracle.sysman.emSDK.emd.dtd.QueryDescriptor;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.CredentialInfoBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetadataBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.credential.FetchletCredentialConstants;

/**
 * Builds REST fetchlet metadata from metrics that the console records one at a time on the current
 * metric.
 */
public class RSMetadataBuilder extends MetadataBuilder
{
  /** Id under which the agent runs the REST fetchlet. */
  public static final String FETCHLET_ID = "RESTFetchlet";
  /** SecurityPolicy value of HTTP basic authentication. */
  public static final String BASIC_AUTHENTICATION = "BASIC";

  /**
   * Used as the empty label or value of properties that have none.
   */
  private static final String NONE = "";

  /**
   * Read by the console when it loads the WADL, and reported in each extension's description.
   */
  private String wadlLocation;
  private String username;
  private String password;
  private String proxyHost;
  private String proxyPort;
  /**
   * Set from the web resource each time a request is recorded, so it holds the last one.
   */
  private String baseURI;
  /**
   * The metric that the console steps write into; it is null until createMetric is first called.
   */
  private RSMetricData currentMetric;

  public String getWadlLocation() { return wadlLocation; }
  public void setWadlLocation(String wadlLocation) { this.wadlLocation = wadlLocation; }
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public String getProxyHost() { return proxyHost; }
  public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
  public String getProxyPort() { return proxyPort; }
  public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }
  public String getBaseURI() { return baseURI; }
  public void setBaseURI(String baseURI) { this.baseURI = baseURI; }

  public RSMetricData getCurrentMetric()
  {
    return currentMetric;
  }

  /** Adds a metric and makes it the current one. */
  public RSMetricData createMetric(String metricName)
  {
    // The new metric is appended to the list and becomes current, while earlier metrics stay in
    // the list unchanged.
    currentMetric = new RSMetricData(metricName);
    getMetricBuilder().getMetrics().add(currentMetric);
    return currentMetric;
  }

  @Override
  protected void addMetrics() throws MetadataException
  {
    // Metrics are handled in the order they were created, and each gets its columns and one REST
    // fetchlet query descriptor.
    for (MetricData metricData : getMetricBuilder().getMetrics())
    {
      RSMetricData rsMetric = (RSMetricData) metricData;
      Metric metric = getMetricBuilder().addMetric(rsMetric.getName(), rsMetric.getColumns());
      QueryDescriptor queryDescriptor = new QueryDescriptor(FETCHLET_ID);
      metric.addQueryDescriptor(queryDescriptor);

      // Calls with a leading true use INSTANCE scope with a name, label and empty value, so each
      // target supplies its value; ProxyHost and ProxyPort differ from BaseURI only in their
      // "TRUE" flag.
      createProperty(true, queryDescriptor, "BaseURI", "BaseURI", "Resource Base URI", NONE, "INSTANCE", "FALSE", "FALSE");
      createProperty(true, queryDescriptor, "ProxyHost", "ProxyHost", "Proxy Server Name", NONE, "INSTANCE", "TRUE", "FALSE");
      createProperty(true, queryDescriptor, "ProxyPort", "ProxyPort", "Proxy Server Port", NONE, "INSTANCE", "TRUE", "FALSE");
      // Calls with a leading false use GLOBAL scope with no label and take their value from the
      // metric itself; among these, only Namespace has "TRUE" as its flag.
      createProperty(false, queryDescriptor, "RowType", NONE, NONE, rsMetric.getRowType(), "GLOBAL", "FALSE", "FALSE");
      createProperty(false, queryDescriptor, "ColType", NONE, NONE, rsMetric.getColType(), "GLOBAL", "FALSE", "FALSE");
      createProperty(false, queryDescriptor, "Namespace", NONE, NONE, rsMetric.getNamespace(), "GLOBAL", "TRUE", "FALSE");
      createProperty(false, queryDescriptor, "RequestMetadata", NONE, NONE, rsMetric.getRequestMetadata(), "GLOBAL", "FALSE", "FALSE");
      // A null credential set means no authentication, so no security property, reference or
      // credential set is added.
      if (rsMetric.getUserCredentialSet() != null)
      {
        createProperty(false, queryDescriptor, "SecurityPolicy", NONE, NONE, BASIC_AUTHENTICATION, "GLOBAL", "FALSE", "FALSE");
        createProperty(false, queryDescriptor, "UserCredential", NONE, NONE, rsMetric.getUserCredentialSet(), "GLOBAL", "FALSE", "FALSE");
        createCredentialRef(queryDescriptor, rsMetric.getUserCredentialSet());
        // The set is registered as an alias credential of user-password type under the metric's
        // set name, so it matches the CredentialRef added above.
        getCredentialInfoBuilder().addCredentialSet(FetchletCredentialConstants.CredentialType.AliasCredential.toString(), CredentialInfoBuilder.CredentialSetType.UserPassword,
                                                    rsMetric.getUserCredentialSet());
      }
    }
  }

  @Override
  public String getFetchletID()
  {
    // This is the same id the query descriptors use, and the executor gives it to each metric
    // extension.
    return FETCHLET_ID;
  }
}
