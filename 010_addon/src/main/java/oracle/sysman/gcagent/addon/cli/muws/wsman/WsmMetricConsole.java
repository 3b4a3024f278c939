/*
 * Interactive console that defines WS-Management metrics from a resource schema: reads the schema
 * through WsmSchemaParser, then for each metric asks its name, picks columns from the XPaths of
 * the resource's values, takes the key properties as selectors, and asks the credential set and
 * schedule, recording them on the builder's current metric.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import oracle.sysman.gcagent.addon.cli.muws.core.command.MetricConsole;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.wsman.parser.WsmResourceMetadata;
import oracle.sysman.gcagent.addon.cli.muws.wsman.parser.WsmSchemaParser;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.wsdl.NamespaceManager;

public class WsmMetricConsole extends MetricConsole
{
  private final WsmMetadataBuilder metadataBuilder;
  private final String username;

  public WsmMetricConsole(WsmMetadataBuilder metadataBuilder, String username, MessageBundle msgBundle) throws IOException
  {
    super(msgBundle);
    this.metadataBuilder = metadataBuilder;
    this.username = username;
  }

  /** Runs the dialog; false when the schema has no resource properties. */
  public boolean getInput() throws Exception
  {
    String password = readPassword(username);
    print("READING_SCHEMA", new String[] { metadataBuilder.getResourceSchema() });
    WsmSchemaParser parser = new WsmSchemaParser();
    parser.parseSchema(metadataBuilder.getResourceSchema(), username, password);
    println("READING_WSDL_DONE", null);
    Map<String, String> xpathMap = parser.getXPathMap();
    if (xpathMap.isEmpty()) {
      println("NO_VALID_PROPERTIES_IN_SCHEMA", null);
      return false;
    }
    WsmResourceMetadata resource = parser.getMetadata();

    metadataBuilder.setTargetType(getStringInput("ENTER_WSM_TARGET_TYPE", null, false, null));
    metadataBuilder.setMetadataFile(getMetadataFileName(metadataBuilder.getTargetType()));
    do {
      WsmMetricData metric = metadataBuilder.createMetric(getMetricName(metadataBuilder, resource.getTypeName()));
      ArrayList<String> xpathList = new ArrayList<String>();
      for (String xpath : new TreeSet<String>(xpathMap.keySet()))
        xpathList.add(xpath + " <" + xpathMap.get(xpath) + ">");
      getMetricColumnByXPath("LIST_OF_RETURN_VALUES", metric, xpathList);

      NamespaceManager namespaces = new NamespaceManager();
      for (Map.Entry<String, String> ns : parser.getNamespaceMap().entrySet())
        if (metric.getRowType().contains(ns.getValue() + ":"))
          namespaces.addNamespace(ns.getValue(), ns.getKey());
      metric.setNamespace(namespaces.toString());
      for (String name : resource.getPropertyNames())
        if (resource.getProperty(name).isKey())
          metric.getSelectorList().add(name);
      if (username != null && username.length() > 0)
        metric.setUserCredentialSet(getStringInput("ENTER_CREDENTIAL_SET", null, false, "RESTUserCredential"));
      if (getCollectionSchedule())
        metric.setCollectionSchedule(getCollectionUnit(), getCollectionFrequency());
      println("");
    } while (getYesNoInput("ENTER_ANOTHER_METRIC", null, false));
    return true;
  }
}
