/*
 * Turns the metrics collected by the console into WS-Management fetchlet metadata. createMetric
 * adds a WsmMetricData to the metric builder's list and makes it current, so later setters work on
 * the newest metric. When the base class calls addMetrics, each metric becomes a Metric with one
 * query descriptor. The descriptor holds per-target instance properties prefixed with the metric
 * name and global properties taken from the metric data or fixed constants. It also carries a
 * selector set whose placeholders point at the instance properties that addSelectorValueVariables
 * registers, and, when a credential set is named, the credential properties.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman;

import oracle.sysman.emSDK.emd.dtd.Metric;
import oracle.sysman.emSDK.emd.dtd.QueryDescriptor;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.CredentialInfoBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetadataBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.credential.FetchletCredentialConstants;
import oracle.sysman.gcagent.addon.fetchlet.muws.wsman.WsmMetricQueryProperty;

public class WsmMetadataBuilder extends MetadataBuilder implements WsmMetricQueryProperty {
	
	private static final String FETCHLET_ID						= "WSManagementFetchlet";
	
	private static final String PROPERTY_VALUE_ACTION				= "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get";
	private static final String PROPERTY_VALUE_REPLY_TO				= "http://www.w3.org/2005/08/addressing/role/anonymous";	
	private static final String PROPERTY_VALUE_TRANSFER_OPERATION	= "GET";
	
	private static final String NONE								= "";
	
	/**
	 * Stored as given; the setter's argument is named wsdlLocation but nothing here reads it as a
	 * WSDL.
	 */
	private String resourceSchema;
	//state variables
	private WsmMetricData cur_Metric;
	
	public void setResourceSchema(String wsdlLocation) {
		this.resourceSchema = wsdlLocation;
	}

	public String getResourceSchema() {
		return resourceSchema;
	}
	
	public WsmMetricData getCurrentMetric(){
		return this.cur_Metric;
	}
	
	public WsmMetricData createMetric(String metricName){
		WsmMetricData metric= new WsmMetricData(metricName);
		//Make this metric the current Metric
		cur_Metric=metric;
		//add to list
		this.getMetricBuilder().getMetrics().add(metric);
		return cur_Metric;
	}
	
	@Override
	protected void addMetrics() throws MetadataException{
		//===============Adding Metrics
		for(MetricData metricData : this.getMetricBuilder().getMetrics()){
		
			// Every metric in the list is cast to WsmMetricData, which holds as long as metrics
			// are added only through createMetric.
			Metric metric = this.getMetricBuilder().addMetric(metricData.getName(),metricData.getColumns());
			
			//===============Query Instance Properties
			String prefix= metricData.getName()+".";
			String prefixDesc = "["+metricData.getName()+"] ";
			QueryDescriptor queryDescriptor=addQueryInstanceProperties(metric, (WsmMetricData)metricData, prefix, prefixDesc);
			
			//===============Selectors - Collect Value
			addSelectorValueVariables((WsmMetricData)metricData);

			//UserCredential set
			addCredentials((WsmMetricData)metricData, queryDescriptor);
		}
	}

	private QueryDescriptor addQueryInstanceProperties(Metric metric, WsmMetricData wsMetric, String prefix, String prefixDesc) throws MetadataException {
		QueryDescriptor queryDescriptor = new QueryDescriptor(FETCHLET_ID);
		metric.addQueryDescriptor(queryDescriptor);

		//Creating properties
		//GENERIC properties
		//Proxy
		createProperty(true, queryDescriptor, "ProxyHost", "ProxyHost", "Proxy Server Name", NONE, "INSTANCE", "TRUE", "FALSE");
		createProperty(true, queryDescriptor, "ProxyPort", "ProxyPort", "Proxy Server Port", NONE, "INSTANCE", "TRUE", "FALSE");
		
		createProperty(false, queryDescriptor, "SecurityPolicy",prefix+"SecurityPolicy",prefixDesc+"Authentication/Web Service Policy" , NONE, "INSTANCE", "TRUE", "FALSE");
		createProperty(false, queryDescriptor, "ResourceURL", prefix+"ResourceURL",prefixDesc+"Resource URL (wsman:ResourceURL)" , NONE, "INSTANCE","FALSE", "FALSE");
		createProperty(false, queryDescriptor, "To", prefix+"To",prefixDesc+"Network Address of the service (wsa:To)", NONE , "INSTANCE","FALSE", "FALSE");
		//WSMAN properties
		createProperty(false, queryDescriptor, "OptionSet", prefix+"OptionSet",prefixDesc+"Set of wsman:Option. Format: [<OptionName1>, value:<value1>, type:<type1>, mustComply:<true|false>][<OptionName2>, value:<value2>, type:<type>, mustComply:<true|false>][...]", NONE , "INSTANCE","TRUE", "FALSE");
		createProperty(false, queryDescriptor, "Locale", prefix+"Locale",prefixDesc+"wsman:Locale (RFC 3066 language code). Format: e.g. en-US", NONE , "INSTANCE","TRUE", "FALSE");
		createProperty(false, queryDescriptor, "MaxEnvelopeSize",prefix+"MaxEnvelopeSize",prefixDesc+"wsman:MaxEnvelopeSize in Octets. Format: e.g. 8192", NONE , "INSTANCE","TRUE", "FALSE");
		createProperty(false, queryDescriptor, "OperationTimeout",prefix+"OperationTimeout",prefixDesc+"wsman:OperationTimeout. Format: e.g. PT30S", NONE , "INSTANCE","TRUE", "FALSE");
		//Creating global Query properties
		//WSMAN properties
		createProperty(false, queryDescriptor, "Namespace",NONE,NONE,wsMetric.getNamespace(), "GLOBAL","FALSE", "FALSE");
		createProperty(false, queryDescriptor, "RowType",NONE,NONE,wsMetric.getRowType(), "GLOBAL","FALSE", "FALSE");
		createProperty(false, queryDescriptor, "ColType",NONE,NONE,wsMetric.getColType(), "GLOBAL","FALSE", "FALSE");
		
//		INTERNAL USE
		createProperty(false, queryDescriptor, "ReplyTo", NONE,NONE, PROPERTY_VALUE_REPLY_TO, "GLOBAL","FALSE", "FALSE");
		createProperty(false, queryDescriptor, "Action", NONE, NONE , PROPERTY_VALUE_ACTION, "GLOBAL","FALSE", "FALSE");
		createProperty(false, queryDescriptor, "TransferOperation", NONE,NONE , PROPERTY_VALUE_TRANSFER_OPERATION, "GLOBAL","FALSE", "FALSE");
		
		String selectorSetStr = NONE;
		for(String selector: wsMetric.getSelectorList()){
			// For selectors Name and Id on metric Disk this builds
			// "[Name,%Disk.Name%][Id,%Disk.Id%]"; with no selectors the SelectorSet value stays
			// empty.
			selectorSetStr += "["+selector+","+"%"+wsMetric.getName()+"."+selector+"%]";
		}
		
		createProperty(false, queryDescriptor, "SelectorSet", NONE,NONE , selectorSetStr, "GLOBAL","FALSE", "FALSE");
		
		return queryDescriptor;
	}

	private void addSelectorValueVariables(WsmMetricData metricData) throws MetadataException {	
		String prefix= "["+metricData.getName()+"] ";
		for(String selector: metricData.getSelectorList()){			
			// The property name metricName.selector matches the %metricName.selector% placeholder
			// written into SelectorSet, so each selector value is entered per instance.
			getInstancePropertiesBuilder().addInstanceProperty(metricData.getName()+"."+ selector,prefix+"Value for the Selector "+"\""+selector+"\"", "FALSE");
		}
	}

	@Override
	public String getFetchletID() {
		return FETCHLET_ID;
	}
	
	private void addCredentials(WsmMetricData metricData, QueryDescriptor queryDescriptor)
			throws MetadataException {
			// With no credential set nothing is added; otherwise the same set name is used for the
			// UserCredential property, the credential reference and an alias user-password
			// credential set.
			if (metricData.getUserCredentialSet() != null) {
				createProperty(false, queryDescriptor, "UserCredential", NONE,NONE, metricData.getUserCredentialSet(), "GLOBAL","FALSE", "FALSE");
				createCredentialRef(queryDescriptor, metricData.getUserCredentialSet());
				getCredentialInfoBuilder().addCredentialSet(FetchletCredentialConstants.CredentialType.AliasCredential.toString(),
						CredentialInfoBuilder.CredentialSetType.UserPassword, metricData.getUserCredentialSet());
			}
	}
}
