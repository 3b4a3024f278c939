/*
 * Base of the builders that turn the metrics a console defined into a target type's metadata and
 * default collection documents. A subclass adds each metric with its query descriptor through
 * addMetrics, using createProperty and createCredentialRef; generateMetadata then adds the
 * instance properties and credential sets those registered and one collection item per metric.
 * The collection file lies in default_collection beside the metadata file's folder.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.io.File;

import oracle.sysman.emSDK.emd.dtd.QueryDescriptor;
import oracle.sysman.emSDK.emd.dtd.TargetCollection;
import oracle.sysman.emSDK.emd.dtd.TargetMetadata;
import oracle.sysman.gcagent.addon.cli.muws.util.MuwsUtil;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataUtil;

public abstract class MetadataBuilder
{
  private static final String METADATA_VERSION = "1.0";

  private String targetType;
  private String metadataFile;
  private final MetricBuilder metricBuilder = new MetricBuilder();
  private final InstancePropertiesBuilder instancePropertiesBuilder = new InstancePropertiesBuilder();
  private final CredentialInfoBuilder credentialInfoBuilder = new CredentialInfoBuilder();
  private TargetMetadata targetMetadata;
  private TargetCollection targetCollection;

  public String getTargetType()
  {
    return targetType;
  }

  public void setTargetType(String targetType)
  {
    this.targetType = targetType;
  }

  public String getMetadataFile()
  {
    return metadataFile;
  }

  public void setMetadataFile(String metadataFile)
  {
    this.metadataFile = metadataFile;
  }

  /** metadata/NAME.xml gives default_collection/NAME.xml beside the metadata folder. */
  public String getMetadataCollectionFile()
  {
    File file = new File(metadataFile);
    File base = file.getAbsoluteFile().getParentFile().getParentFile();
    return MuwsUtil.fixPath(new File(new File(base, "default_collection"), file.getName()).getPath());
  }

  public MetricBuilder getMetricBuilder()
  {
    return metricBuilder;
  }

  public InstancePropertiesBuilder getInstancePropertiesBuilder()
  {
    return instancePropertiesBuilder;
  }

  public CredentialInfoBuilder getCredentialInfoBuilder()
  {
    return credentialInfoBuilder;
  }

  public boolean isMetricDefined(String metricName)
  {
    for (MetricData metric : metricBuilder.getMetrics())
      if (metric.getName().equals(metricName))
        return true;
    return false;
  }

  public TargetMetadata getTargetMetadata()
  {
    return targetMetadata;
  }

  public TargetCollection getTargetCollection()
  {
    return targetCollection;
  }

  public void generateMetadata() throws MetadataException
  {
    targetMetadata = new TargetMetadata(targetType, METADATA_VERSION);
    metricBuilder.setTargetMetadata(targetMetadata);
    addMetrics();
    if (!instancePropertiesBuilder.isEmpty())
      targetMetadata.addChild(instancePropertiesBuilder.toNode());
    if (!credentialInfoBuilder.isEmpty())
      targetMetadata.addChild(credentialInfoBuilder.toNode());

    targetCollection = new TargetCollection(targetType);
    for (MetricData metric : metricBuilder.getMetrics())
      MetadataUtil.addCollections(targetType, metric.getName(), metric.getCollectionFrequency(),
                                  metric.getCollectionUnit(), metric.getColumns(), targetCollection.getCollections());
  }

  /**
   * Adds a query property. An INSTANCE property takes its value from the target's instance
   * property instanceName, which is registered with the description; a GLOBAL one holds value.
   *
   * @param shared the instance property is common to all metrics of the target rather than
   *               named for this metric; either way it is registered once
   */
  protected void createProperty(boolean shared, QueryDescriptor queryDescriptor, String name, String instanceName,
                                String description, String value, String scope, String optional, String encrypted)
    throws MetadataException
  {
    if ("INSTANCE".equals(scope))
    {
      if (instanceName == null || instanceName.length() == 0)
        throw new MetadataException("Instance property of " + name + " has no name");
      instancePropertiesBuilder.addInstanceProperty(instanceName, description, optional);
      queryDescriptor.addProperty(MetadataUtil.createProperty(name, scope, optional, instanceName));
    }
    else
      queryDescriptor.addProperty(MetadataUtil.createProperty(name, scope, optional, value));
  }

  protected void createCredentialRef(QueryDescriptor queryDescriptor, String credentialSet)
  {
    MetadataUtil.addCredentialRef(queryDescriptor, credentialSet);
  }

  /** Adds every defined metric, with its query descriptor, to the target metadata. */
  protected abstract void addMetrics() throws MetadataException;

  public abstract String getFetchletID();
}
