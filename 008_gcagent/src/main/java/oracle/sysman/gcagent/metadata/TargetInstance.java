/*
 * Describes the contract of a monitored target instance: identity, type, properties and their
 * evaluators, credentials, host placement and remote-monitoring flags, broken and status state,
 * data items and test hooks. Remote targets carry an onHost naming the host they belong to.
 * isRemotelyMonitored is what RemoteExecutionEnvironment requires of the targets it serves. Broken
 * state can be set internally or by an outside caller through separate setters, and errors collect
 * in a list readable through getErrors.
 */
package oracle.sysman.gcagent.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.metricadapter.ExecutionItemDesc;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItems;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;

public interface TargetInstance
{
	//-- Attributes --//
	enum STATUS
	{
		MONITORED    ("MONITORED"),
		DISABLED ("DISABLED"),
		DELETED ("DELETED");

		/**
		 * MONITORED is the status to use when none is given.
		 */
		public static final STATUS DEFAULT = MONITORED;

		/**
		 * Holds the same text as the constant's own name.
		 */
		private final String name;

		private STATUS(final String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	//-- Methods --//
	TargetID getID();
	TargetProperties getProperties();
	public Map< String, TargetPropertyAttributes > getPropertyAttributes();

	/**
	 * Builds an evaluator from the data item's descriptor properties, with both the previous and
	 * current iteration properties and the item description.
	 */
	public PropertiesEvaluator getPropertiesEvaluator(final List<DescriptorProp> dataitemDescProps,
	                                         final Properties prevIterationProps, final Properties iterationProps,
	                                       final ExecutionItemDesc dataItemDesc)
					throws FetchletException;

	/**
	 * Builds an evaluator for the descriptor properties given a run mode and only the current
	 * iteration properties.
	 */
	public PropertiesEvaluator getPropertiesEvaluator(final List<DescriptorProp> dataitemDescProps,
	                                                  final String runMode,
	                                                  final Properties iterationProps)
					throws FetchletException;

	/**
	 * Evaluates single properties by name; RemoteExecutionEnvironment calls it with the INSTANCE
	 * mode and override properties.
	 */
	SinglePropertyEvaluator getPropertyEvaluator();
	TargetType getType();
	Credential getCredentials(String refName);
	String getDisplayName();
	String getGuid();
	String getTargetIdentifier();
	String getVersion();

	/**
	* Each DynamicTarget gets onHost attribute which can be used to identify the Host/Agent to which it belongs
	* @return the host of the Dynamic target, null if this is a static target.
	*/
	String getOnHost();

	/*
	* Returns true if this is Remote/Dynamic Target, false otherwise
	* */
	boolean isRemote();

	/*
	* Indicates this Target needs to be monitored remotely
	*/
	boolean isRemotelyMonitored();

	int	getBrokenCode();

	/*
	* Reason why TargetInstance has HAD problems initializing properly
	* */
	String	getBrokenReason();

	String	getBrokenReasonAdditionalInfo();

	/*
	 * Indicates whether Target is currently broken
	 * */
	boolean	isBroken();

	/*
	* Marks this Target as broken by an external entity
	* */
	void setBrokenExternal(TargetBroken targetBroken, String reason);

	/**
	 * Sets broken state without the external marking done by setBrokenExternal.
	 */
	void setBroken(TargetBroken targetBroken, String reason);

	/*
	* Returns true if this Target is presumed down
	* */
	boolean isPresumedDown();

	/*
	* Gets the status as per METADATA
	* */
	STATUS getStatus();

	int getRuntimeVersion();
	Map<String, TargetID> getTargetAssociations();
	boolean isMaster();


	TargetDataItems getDataItems();
	TargetInstanceItem getMetric(DataItemId diakey);
	ArrayList<DataItemId> getAllTestMetrics();
	void recordTestException(String featureName, String exc);
	List<String> getTestExeptions();
	TargetID getTestID();

	boolean isTest();

	boolean isCluster();

	String toXML();

	void updateProperty(TargetProperty prop);
	void addError(Throwable e);
	boolean isFullyLoaded();
 	
	/**
	 * Adds a property by name and value at runtime, beside the metadata-defined properties.
	 */
	void addDynamicProperty(String propName, String propValue);
	List<Throwable> getErrors();

	/**
	 * Supplies the remote JAVA_HOME, PERL_BIN, staging directory and credential reference for this
	 * target.
	 */
	RemoteMonitoringSpecification getRemoteMonitoringSpec();
}
