/*
 * The createMetricExtension command: reads the WADL, lets the user define REST metrics on its
 * resources, writes their target metadata and collection files, then one metric extension per
 * metric (mea.xml, collection and metadata) into the archive directory.
 */
package oracle.sysman.gcagent.addon.cli.muws.rs;

import java.util.HashMap;

import oracle.sysman.gcagent.addon.cli.muws.core.command.CommandExecutor;
import oracle.sysman.gcagent.addon.cli.muws.core.command.CommandOptionConstant;
import oracle.sysman.gcagent.addon.cli.muws.core.command.MetricExtensionBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.command.data.CommandData;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricColumn;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;

/**
 * Runs the command: a console dialog fills an RSMetadataBuilder, then each REST metric it defined
 * becomes a separate metric extension.
 */
public class MetricExtensionExecutor extends CommandExecutor implements CommandOptionConstant
{
  /**
   * Every generated extension gets version 1 with an empty version comment.
   */
  private static final String VERSION = "1";

  private final MessageBundle msgBundle;

  public MetricExtensionExecutor(MessageBundle msgBundle)
  {
    this.msgBundle = msgBundle;
  }

  @Override
  public CommandData createDataObject()
  {
    // Only the WADL and archive directory are declared here; run also reads the user and proxy
    // options through the same data object.
    return new CommandData(OPTION_WADL, OPTION_DIR);
  }

  @Override
  protected void run(CommandData data) throws Exception
  {
    RSMetadataBuilder metadataBuilder = new RSMetadataBuilder();
    // The console later reads the WADL through this builder, so the location, user and proxy must
    // be set before it is created.
    metadataBuilder.setWadlLocation(data.get(OPTION_WADL));
    metadataBuilder.setUsername(data.get(OPTION_USER));
    metadataBuilder.setProxyHost(data.get(OPTION_PROXY_HOST));
    metadataBuilder.setProxyPort(data.get(OPTION_PROXY_PORT));

    RSMetricConsoleForWADL console = new RSMetricConsoleForWADL(metadataBuilder, msgBundle);
    // A false result means no metric was defined, and the method returns before writing any file.
    if (!console.getInput())
      return;
    console.generateMetadata(metadataBuilder);

    for (MetricData metric : metadataBuilder.getMetricBuilder().getMetrics())
    {
      // The cast holds for metrics added through RSMetadataBuilder.createMetric, which creates
      // RSMetricData.
      RSMetricData rsMetric = (RSMetricData) metric;
      MetricExtensionBuilder extension = new MetricExtensionBuilder();
      extension.setArchiveDirectory(data.get(OPTION_DIR));
      extension.setTargetType(metadataBuilder.getTargetType());
      extension.setMetricExtName(rsMetric.getName());
      extension.setDisplayName(rsMetric.getName());
      // For a metric "cpu" read from "app.wadl", the description is "REST metric cpu of app.wadl".
      extension.setDescription("REST metric " + rsMetric.getName() + " of " + metadataBuilder.getWadlLocation());
      extension.setVersion(VERSION);
      extension.setVersionComment("");
      extension.setFetchletID(metadataBuilder.getFetchletID());
      // Collection is enabled only when the dialog recorded a collection unit; otherwise the unit
      // passed below is null.
      extension.setCollectionEnabled(rsMetric.getCollectionUnit() != null);
      extension.setCollectionUnit(rsMetric.getCollectionUnit());
      extension.setCollectionFrequency(rsMetric.getCollectionFrequency());
      for (MetricColumn column : rsMetric.getColumns())
        extension.addMetricColumn(column);

      // Each entry is {scope, flag, value}, matching what RSMetadataBuilder.addMetrics gives the
      // same property; Namespace alone carries "TRUE".
      HashMap<String, String[]> connection = new HashMap<String, String[]>();
      // The base URI is a single builder field, overwritten by each request the console records,
      // so every extension gets the value left by the last one.
      connection.put("BaseURI", new String[] { "GLOBAL", "FALSE", metadataBuilder.getBaseURI() });
      HashMap<String, String[]> definition = new HashMap<String, String[]>();
      definition.put("RowType", new String[] { "GLOBAL", "FALSE", rsMetric.getRowType() });
      definition.put("ColType", new String[] { "GLOBAL", "FALSE", rsMetric.getColType() });
      definition.put("Namespace", new String[] { "GLOBAL", "TRUE", rsMetric.getNamespace() });
      definition.put("RequestMetadata", new String[] { "GLOBAL", "FALSE", rsMetric.getRequestMetadata() });
      HashMap<String, String[]> credential = new HashMap<String, String[]>();
      HashMap<String, String[]> credentialRefs = new HashMap<String, String[]>();
      // The credential set is named only when the WADL was read as a user, so anonymous metrics
      // get no security policy or credential reference.
      if (rsMetric.getUserCredentialSet() != null)
      {
        credential.put("SecurityPolicy", new String[] { "GLOBAL", "FALSE", RSMetadataBuilder.BASIC_AUTHENTICATION });
        credential.put("UserCredential", new String[] { "GLOBAL", "FALSE", rsMetric.getUserCredentialSet() });
        // The reference map is keyed by the credential set name, and the value repeats that name.
        credentialRefs.put(rsMetric.getUserCredentialSet(), new String[] { rsMetric.getUserCredentialSet() });
      }
      extension.setAdapterProperties(connection, definition, credential, credentialRefs);

      // The extension's files are written here, and the returned directory is reported to the user
      // with the extension name.
      String directory = extension.generateMetadataFiles();
      console.println("METRIC_EXTENSION_GENERATED", new String[] { extension.getMetricExtName(), directory });
    }
  }
}
