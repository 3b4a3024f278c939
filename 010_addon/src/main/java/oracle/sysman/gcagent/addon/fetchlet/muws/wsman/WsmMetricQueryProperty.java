/*
 * Query properties of a WS-Management metric: where the resource is (To, ResourceURL), the
 * transfer operation and its addressing, which instance (SelectorSet, [name,value] pairs) and the
 * wsman options, besides the table definition and security properties.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.wsman;

import oracle.sysman.gcagent.addon.fetchlet.muws.MetricTypeDefinitionProperty;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.FetchletSecurityQueryProperty;

public interface WsmMetricQueryProperty extends MetricTypeDefinitionProperty, FetchletSecurityQueryProperty
{
  public final static String PROPERTY_TO = "To";
  public final static String PROPERTY_RESOURCE_URL = "ResourceURL";
  public final static String PROPERTY_ACTION = "Action";
  public final static String PROPERTY_REPLY_TO = "ReplyTo";
  public final static String PROPERTY_TRANSFER_OPERATION = "TransferOperation";
  public final static String PROPERTY_SELECTOR_SET = "SelectorSet";
  public final static String PROPERTY_OPTION_SET = "OptionSet";
  public final static String PROPERTY_LOCALE = "Locale";
  public final static String PROPERTY_MAX_ENVELOPE_SIZE = "MaxEnvelopeSize";
  public final static String PROPERTY_OPERATION_TIMEOUT = "OperationTimeout";
}
