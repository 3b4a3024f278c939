/*
 * Models one monitored target. It is built from a parsed target definition and its type metadata.
 * loadMetadata fills in static properties, credentials, associations and the remote spec.
 * computeDynamic runs the dynamic-property computation: each property is a task on an executor,
 * and all of them share one time budget. Brokenness is kept as a bit mask, and computeDPStatus
 * decides whether the definition should be uploaded. Each construction or clone takes a new
 * runtime version from a static counter kept per target ID, so old and new instances of the same
 * target never compare equal. Where both locks are held, the TargetManager operation lock is
 * always taken before this instance's monitor.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.common.MaskedProperties;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.metricadapter.ExecutionItemDesc;
import oracle.sysman.gcagent.common.Counter;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbAssocTargetInstance;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCompositeMembership;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCredential;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMember;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMemberOf;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbInstanceProperty;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbRemoteMonitoringSpecification;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbValidIf;
import oracle.sysman.gcagent.mbl.MblMessage;
import oracle.sysman.gcagent.mbl.MetadataMbl;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.MetaDataProcessingException;
import oracle.sysman.gcagent.metadata.MetadataExecutionException;
import oracle.sysman.gcagent.metadata.MetadataManager;
import oracle.sysman.gcagent.metadata.MissingPropertiesException;
import oracle.sysman.gcagent.metadata.PersistException;
import oracle.sysman.gcagent.metadata.PropertiesEvaluator;
import oracle.sysman.gcagent.metadata.RemoteMonitoringSpecification;
import oracle.sysman.gcagent.metadata.RemotePluginManager;
import oracle.sysman.gcagent.metadata.SinglePropertyEvaluator;
import oracle.sysman.gcagent.metadata.TargetAssociation;
import oracle.sysman.gcagent.metadata.TargetBroken;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetIsDownException;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.TargetProperties;
import oracle.sysman.gcagent.metadata.TargetProperty;
import oracle.sysman.gcagent.metadata.TargetPropertyAttributes;
import oracle.sysman.gcagent.metadata.TargetType;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItems;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.valid.ValidIf;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager.LEVEL;
import oracle.sysman.gcagent.target.interaction.execution.ItemBasedException;
import oracle.sysman.gcagent.target.interaction.execution.ResponseMetric;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.Cancellable;
import oracle.sysman.gcagent.task.TaskCancelledError;
import oracle.sysman.gcagent.task.TaskState;
import oracle.sysman.gcagent.task.TaskTimeoutException;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.XMLFormatter;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.crypt.CryptUtils;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.diag.ErrorInjector;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;
import oracle.sysman.gcagent.util.remote.RemoteCacheException;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;
import oracle.sysman.gcagent.util.remote.RemoteCacheUtils;
import oracle.sysman.gcagent.util.xml.XMLDump;

/**
 * Holds the definition, the computed properties and the state flags of one target at one runtime
 * version. Callers replace an instance by cloning it and recomputing the clone, rather than by
 * changing a live one in place.
 */
public class TargetInstanceImpl implements TargetInstance, Cloneable
{
	public static final String   EVENT_NAME_ADD_ERROR                 = "TIO_addError";
	public static final String   EVENT_NAME_UPLOAD_WAIT_TIME          = "TIO_uploadWaitTime";
	public static final String   EVENT_NAME_FINISH_DP                 = "TIO_finishDP";
	public static final String   EVENT_NAME_DP_TIMEOUT                = "TIO_dynamicPropTimeout";
	public static final String   EVENT_NAME_DP_LOAD_FROM_CACHE        = "TIO_dynamicPropLoadFromCache";

	public static final String   EVENT_KEY_TARGET_NAME                = "TARGET_NAME";
	public static final String   EVENT_KEY_TARGET_TYPE                = "TARGET_TYPE";
	public static final String   EVENT_KEY_DYNAMIC_PROP               = "DYNAMIC_PROP";
	public static final String   EVENT_KEY_MESSAGE                    = "MESSAGE";
	public static final String   EVENT_KEY_ERR                        = "ERROR";
	public static final String   EVENT_KEY_BROKEN_CODE                = "BROKEN_CODE";
	public static final String   EVENT_KEY_OPER_ID                    = "OPER_ID";
	public static final String   EVENT_KEY_IS_DOWN                    = "IS_DOWN";

	/**
	 * isRemote looks for this marker as a substring of the target identifier. When an on-host
	 * value exists and the marker is present, the target counts as remote without comparing host
	 * names.
	 */
	public static final String   ON_REMOTE_HOST                       = "ON_REMOTE_HOST=1";

	/**
	 * Name given to the MetadataMbl that carries the dynamic-property upload in
	 * uploadTargetInfoImpl.
	 */
	private static final String  DYNAMIC_PROPERTIES_UPLOAD            = "DynamicProperties";

	/**
	 * recordTestException checks this limit before it adds, so the list can reach 51 entries. The
	 * entry dropped at that point is the one most recently added.
	 */
	private final static int     MAX_TEST_METRIC_EXCEPTIONS           = 50;
	/**
	 * Seed for the per-target Counter that nextRuntimeVersion creates the first time it sees an
	 * ID.
	 */
	private final static int     TARGET_INSTANCE_INITIAL_VERSION      = 0;

	private static final Logger  logger                               = LoggingManager.getLogger(TargetInstanceImpl.class);
	private static final Logger  qaLoggerDynamicPropertiesTimeout     = QALogging.getQALogger("DynamicProperties.Timeout");
	private static final Logger  qaLoggerDynamicPropertiesExecution   = QALogging.getQALogger("DynamicProperties.Execution");
	private static final Logger  qaLoggerDynamicPropertiesError       = QALogging.getQALogger("DynamicProperties.Error");
	/**
	 * When set, computeDPStatus gives an upload reason even if nothing changed. The upload still
	 * happens only on a first or last try.
	 */
	public static final ConfigProperty<Boolean> uploadDPEvenIfSame               = Config.newBooleanProperty("_uploadDPEvenIfSame", false);
	/**
	 * When set, checkIfDifferForUploadState always reports that the dynamic properties differ, so
	 * every first or last try asks for an upload.
	 */
	public static final ConfigProperty<Boolean> disableDPCacheToDetermineUpload  = Config.newBooleanProperty("_disableDPCacheToDetermineUpload", false);
	/**
	 * Read by checkIfTargetIsDown. A negative value is clamped to 0, and 0 is passed on as -1.
	 */
	public static final ConfigProperty<Integer> responseMetricTimeoutforDP       = Config.newIntProperty("_responseMetricTimeoutforDP", 60);
	/**
	 * Makes the no-change check compare against the persisted dynamic-property cache instead of
	 * the previous instance's properties.
	 */
	public static final ConfigProperty<Boolean> useCacheWhenCheckingForNoChane   = Config.newBooleanProperty("_useCacheWhenCheckingForNoChane", false);

	/**
	 * Shared by all instances and guarded by its own monitor. Entries are added but never removed
	 * here, so version numbers keep rising for each ID for the life of the process.
	 */
	private static final Map<TargetID, Counter> runtimeCounters                  = new HashMap<TargetID, Counter>();

	private TargetID                    targetId;
	private TargetTypeImpl              type;
	private JaxbTarget                  instance;
	/**
	 * The property set keeps a back reference to this instance. clone replaces it with a copy so
	 * that the two instances do not share one set.
	 */
	private TargetPropertiesImpl        props                    = new TargetPropertiesImpl(this);
	private List<CredentialImpl>        credentials;
	private String                      guid;
	/**
	 * A bit mask built by OR-ing TargetBroken codes in setBroken. Only cleanClone clears it.
	 */
	private int                         brokenCode;
	private String                      brokenReason;
	private String                      brokenReasonAdditionalInfo;
	private TargetInstance.STATUS       status;
	/**
	 * Part of equals and of the desc string. It must be assigned before calcDesc runs.
	 */
	private int                         runtimeVersion;
	/**
	 * Maps an association name to a list of target IDs with no duplicates. It is created lazily by
	 * initAssociations, so it may be null until the first use.
	 */
	private Map<String, List<TargetID>> associations;
	/**
	 * Set by markAsDown and not reset anywhere in this class. computeDPStatus compares it with the
	 * previous instance's value.
	 */
	private boolean                     isPresumedDown;
	/**
	 * Guarded by its own monitor, not by the instance lock. Readers get a copy through getErrors.
	 */
	private List<Throwable>             errors                   = new ArrayList<Throwable>(0);

	// Exceptions from test action
	private LinkedList<TestMetricExceptions> testMetricExceptions;

	/**
	 * Becomes true once no dynamic-property retry is pending. computeDPStatus compares properties
	 * only when this is true.
	 */
	private boolean                     dpFullyLoaded;
	private boolean                     fullyLoaded;
	/**
	 * Set by CalcDynamicProps when a timeout or a critical or category failure calls for another
	 * pass. It is cleared when the target turns out to be down.
	 */
	private boolean                     needDynamicPropRetry;
	/**
	 * Holds the value the handler returned when asked to schedule a retry. It decides whether
	 * dpFullyLoaded can become true.
	 */
	private boolean                     dynamicPropRetryPending;
	/**
	 * Non-null only while a computation is running. It is guarded by the instance monitor and lets
	 * cancelDynamic reach the running pass.
	 */
	private CalcDynamicProps            calculateDynProps;
	/**
	 * Set only by cancelDynamic. Once set, computeDPStatus never attaches upload info for this
	 * instance.
	 */
	private boolean                     cancelledDynamic;

	private TargetDataItems             metrics;
	private String                      desc;

	private boolean                     uploaded;
	private boolean                     newTarget;
	// used for issuing synchronous tests on the target
	private TargetID                    testId;

	/**
	 * Filled in loadMetadata from the type's instance properties that are flagged as credentials.
	 * A dynamic property with one of these names is marked encrypted when it is added.
	 */
	private HashSet<String>             credentialInstProp        = new HashSet<String>();

	private RemoteMonitoringSpecification remoteMonitoringSpec;

	/**
	 * Parsed from the ON_HOST attribute split on ';'. For example "h1;h2" gives two candidates,
	 * and getOnHost picks between them.
	 */
	private String[]                    onHost;

	public static class NoChangeException extends RuntimeException
	{
	}

	public static class UploadTimeoutException extends TimeoutException
	{
		public UploadTimeoutException(String message)
		{
			super(message);
		}
	}

	/**
	 * The definition must not be null. A null type makes the target broken with BROKEN_NO_METADATA
	 * and leaves guid null. The ID comes from the definition's type and name, and it must exist
	 * before the runtime version is drawn and the description is built.
	 */
	public TargetInstanceImpl(TargetTypeImpl type, JaxbTarget instance, boolean newTarget, TargetID testId)
	{

		if (instance == null)
			throw new IllegalArgumentException("Null instance");
		this.instance = instance;
		this.type = type;
		targetId = generateID();
		this.newTarget = newTarget;
		this.testId = testId;

		initStatus();

		if (type == null)
			setBroken(TargetBroken.BROKEN_NO_METADATA, "Unknown target type: " + instance.getTYPE());
		else
			initalizeGuid();

		runtimeVersion = nextRuntimeVersion(targetId);
		desc = calcDesc();

		String onHostString = instance.getONHOST();
		onHost = !StringUtils.isEmpty(onHostString) ? onHostString.split(";") : new String[0];
	}

	protected TargetInstanceImpl()
	{
		// NOOP
	}

	/**
	 * Each call for the same ID returns the next value of that ID's counter. Every construction
	 * and every clone of a target therefore gets a distinct version. The counter map is created on
	 * first use under its own lock.
	 */
	private static int nextRuntimeVersion(TargetID id)
	{
		int ret;
		synchronized (runtimeCounters)
		{
			Counter counter = runtimeCounters.get(id);
			if (counter == null)
			{
				counter = new Counter(TARGET_INSTANCE_INITIAL_VERSION);
				runtimeCounters.put(id, counter);
			}
			ret = counter.nextValue();
		}
		return ret;
	}

	/**
	 * Protected so a subclass can derive the ID differently. The constructor calls it before any
	 * other field is set except the definition.
	 */
	protected TargetID generateID()
	{
		return TargetID.generateID(instance.getTYPE(), instance.getNAME());
	}

	public String getGuid()
	{
		return guid;
	}

	public String getTargetIdentifier()
	{
		return (instance.getIDENTIFIER());
	}

	public TargetProperties getProperties()
	{
		return props;
	}

	public TargetDataItems getDataItems()
	{
		return metrics;
	}

	/**
	 * Returns null when the type is unknown, so callers such as isPropEncrypted depend on a type
	 * being present.
	 */
	public Map<String, TargetPropertyAttributes> getPropertyAttributes()
	{
		if (type == null)
			return null;
		return type.getPropertyAttributes();
	}

	public TargetType getType()
	{
		return type;
	}

	public JaxbTarget getInstance()
	{
		return instance;
	}

	@Override
	public RemoteMonitoringSpecification getRemoteMonitoringSpec()
	{
		return (remoteMonitoringSpec);
	}

	/**
	 * Runs one dynamic-property pass and reports what changed. The cached values are read first,
	 * before any computation, because they drive both the new-target test and the optional cache
	 * comparison. A remotely monitored target first fills the remote cache. If that fails, local
	 * computation is skipped and the status is built with the remote-failure flag. Otherwise
	 * metrics are rebuilt, the properties are loaded, and the metrics are re-evaluated against the
	 * new values.
	 */
	public DPStatus computeDynamic(TargetManager.DynamicPropHandler handler, TargetInstanceImpl oldInstance,
			boolean firstTry, boolean externalRecalc, int waitTimeforUpload) throws UploadTimeoutException,
			InterruptedException
	{

		Map<String, String> dpCache = DynamicPropertiesCache.getInstance().getDynamicProperties(targetId);

		if (isRemotelyMonitored())
		{
			boolean fatal = false;
			Throwable error = null;
			try
			{
				// The remote cache step waits at most three minutes.
				final int timeout = 3;
				TimeUnit units = TimeUnit.MINUTES;
				RemotePluginManager.getInstance().processIfRemote(this, timeout, units);
			} catch (RemoteCacheException e)
			{
				error = e;
				// A remote cache timeout is treated as transient and may be retried. Any other
				// remote cache failure is fatal and cancels further retries. An IOException leaves
				// fatal false, so it is also retried.
				if (!(e instanceof RemoteCacheOperation.RemoteCacheOperationTimeoutException))
				{
					fatal = true;
				}
			} catch (IOException e)
			{
				error = e;
			}
			if (error != null)
			{
				setBroken(TargetBroken.BROKEN_REMOTE_CACHE_FAILED, error.getMessage());
				logger.warn("Remote cache error loading target dynamic part (" + getID() + "): " + error.getMessage());
				if (logger.isDebugEnabled())
				{
					logger.debug("Remote cache error Loading target dynamic part (" + this + "): ", error);
				}
				TargetEventManager.getInstance().addEvent(getID(), LEVEL.ERROR, "TE56", error.getMessage());
				if(fatal)
				{
					dynamicPropRetryPending = false;
					handler.cancelRetry(this);
				}
				else
				{
					dynamicPropRetryPending = handler.retryCalcDynamicProps(this, TargetBroken.BROKEN_REMOTE_CACHE_FAILED_FINAL);
				}
				// When a retry is pending, dpFullyLoaded stays false. computeDPStatus then skips
				// the no-change comparison and can upload only on the first try.
				dpFullyLoaded = !dynamicPropRetryPending;
				return(computeDPStatus(oldInstance, firstTry, externalRecalc, waitTimeforUpload, dpCache, true));
			}
		}
		
		TargetEventManager.getInstance().addEvent(getID(), LEVEL.INFO, "TE3");

		// Metrics are recreated before loading because reevalUnknown and reevalAll work on this
		// object during and after the pass.
		createMetrics();

		loadDynamicProperties(handler);

		// Re-evaluation is skipped when the pass was cancelled or the target ended broken or
		// disabled. In those cases the property values may be incomplete.
		if (!cancelledDynamic && !isBroken() && !isDisabled() && metrics != null)
		{
			metrics.reevalAll(this);
		}

		// A pass counts as complete only when no retry was scheduled, whether it succeeded or gave
		// up.
		dpFullyLoaded = !dynamicPropRetryPending;

		DPStatus result = computeDPStatus(oldInstance, firstTry, externalRecalc, waitTimeforUpload, dpCache, false);

		return result;

	}

	/**
	 * noChange is computed only for a fully loaded pass, and only without a remote failure. Upload
	 * info is attached only on a first or last try, and only when there is a reason. A reason is
	 * chosen in this priority: new target, remote cache failure, config flag, explicit
	 * recalculation, changed properties. For example, a new target with no cache that is neither
	 * on its first try nor fully loaded gets no UploadInfo. A later, fully loaded call does get
	 * one.
	 */
	private DPStatus computeDPStatus(TargetInstanceImpl oldInstance, boolean firstTry, boolean externalRecalc,
			int waitTimeforUpload, Map<String, String> dpCache, boolean remoteCacheFailure) throws UploadTimeoutException
	{
		boolean noChange = false;

		if (dpFullyLoaded)
		{
			// All dynamic properties are loaded: check the finish-DP diag event before comparing
			String operId = TargetManager.getInstance().getCurOperationId();
			DiagEventsManager.getInstance().checkEvent(EVENT_NAME_FINISH_DP,
					EVENT_KEY_TARGET_TYPE, targetId.getTypeName(),
					EVENT_KEY_TARGET_NAME, targetId.getName(),
					EVENT_KEY_BROKEN_CODE, Integer.toString(brokenCode),
					EVENT_KEY_IS_DOWN, Boolean.toString(isPresumedDown),
					EVENT_KEY_OPER_ID, operId);
			
			// After a remote cache failure the properties were not recomputed, so the pass is
			// always reported as changed.
			if (remoteCacheFailure)
			{
				noChange = false;
			} else
			{
				// Used cached properties for determining upload
				if (useCacheWhenCheckingForNoChane.get())
				{
					// Compares against the persisted cache snapshot taken at the start of
					// computeDynamic. The cache may already hold values saved during this pass.
					noChange = props.compareDynamicProperties(dpCache);
				} else
				{
					List<TargetProperty> dynamicProperties = oldInstance.getProperties().getDynamicProperties();
					Map<String, String> oldDProps = TargetManager.targetPropsToMap(dynamicProperties);
					noChange = props.compareDynamicProperties(oldDProps);
				}

				// Besides equal properties, no change also needs the broken and presumed-down
				// states to match the previous instance. A target that has just become broken
				// therefore reports a change.
				noChange = noChange && oldInstance.isBroken() == isBroken() && oldInstance.isPresumedDown() == isPresumedDown();
			}

			noChange = noChange && oldInstance.isBroken() == isBroken() && oldInstance.isPresumedDown() == isPresumedDown();
		}
		
		DPStatus result;
		// Cancelled passes and test targets never request an upload, but they still report
		// noChange.
		if (cancelledDynamic || testId != null)
		{
			result = new DPStatus(noChange, null);
			if (logger.isDebugEnabled())
			{
				logger.debug("DPStatus includes skipping upload DP as dynamic was cancelled, or a test traget" + this + " cancelledDynamic="
						+ cancelledDynamic + ", testId=" + testId);
			}
		}
		else
		{
			UPLOAD_REASON uploadReason = null;
			// A target counts as new only if the caller flagged it and the cache held nothing for
			// its ID.
			boolean isNewTarget = newTarget && dpCache == null;
			if (isNewTarget)
				uploadReason = UPLOAD_REASON.NEW_TARGET;
				
			if (remoteCacheFailure && uploadReason == null)
				uploadReason = UPLOAD_REASON.REMOTE_CACHE_FAIL;

			boolean uploadDPEvenIfSameParam = uploadDPEvenIfSame.get();
			if (uploadDPEvenIfSameParam && uploadReason == null)
				uploadReason = UPLOAD_REASON.PARAM_SET;
	
			if (externalRecalc && uploadReason == null)
				uploadReason = UPLOAD_REASON.EXPLICIT_RERQ;
	
			// Not evaluated after a remote cache failure, because the upload-state comparison
			// would run on properties that were never recomputed.
			boolean checkIfNeedToUploadDP = false;

			if (!remoteCacheFailure)
			{
				// Also true whenever externalRecalc is set. An explicit recalculation therefore
				// always passes the upload test below on a first or last try.
				checkIfNeedToUploadDP = checkIfNeedToUploadDP(externalRecalc);
				if (checkIfNeedToUploadDP && uploadReason == null)
					uploadReason = UPLOAD_REASON.CHANGE_IN_DP;
			}
	
			// Intermediate passes, while a retry is still pending and this is not the first try,
			// never upload. This keeps partially computed values from being sent repeatedly.
			boolean firstOrLastTry = firstTry || dpFullyLoaded;
	
			if (firstOrLastTry && (isNewTarget || uploadDPEvenIfSameParam || checkIfNeedToUploadDP || remoteCacheFailure))
			{
				if (logger.isDebugEnabled())
					logger.debug("DPStatus includes uploading DP for " + this + " reasons: oldInsatnce=" + oldInstance
							+ ", isNewTarget=" + newTarget + ", dpCacheIsNull=" + (dpCache == null) + ", uploadDPEvenIfSame="
							+ uploadDPEvenIfSameParam + ", checkIfNeedToUploadDP=" + checkIfNeedToUploadDP + ", remoteCacheFailure="
							+ remoteCacheFailure + ", firstOrLastTry=" + firstOrLastTry);
				result = new DPStatus(noChange, new UploadInfo(uploadReason, waitTimeforUpload));
			} else
			{
				result = new DPStatus(noChange, null);
				if (logger.isDebugEnabled())
					logger.debug("DPStatus includes skipping upload DP for " + this
							+ " reasons: oldInsatnce=" + oldInstance + ", isNewTarget=" + newTarget + ", dpCacheIsNull=" + (dpCache == null)
							+ ", uploadDPEvenIfSame=" + uploadDPEvenIfSameParam + ", checkIfNeedToUploadDP=" + checkIfNeedToUploadDP
							+ ", remoteCacheFailure=" + remoteCacheFailure + ", firstOrLastTry=" + firstOrLastTry);

				// The skip event is recorded only on first or last tries, so intermediate retries
				// do not add events.
				if (firstOrLastTry)
				{
					TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, "TE11");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A diagnostic event can override the wait time for this target. Text that cannot be parsed
	 * keeps the caller's value. Unlike the int overload, this path does not register diagnostic
	 * correlation keys around the upload.
	 */
	public void uploadTargetInfo(UploadInfo uploadInfo) throws UploadTimeoutException
	{
			int waitTimeforUpload = uploadInfo.getUploadWaitTime();

			String waitStr = DiagEventsManager.getInstance().getEventSingleValue(EVENT_NAME_UPLOAD_WAIT_TIME, 
							EVENT_KEY_TARGET_TYPE, targetId.getTypeName(),
							EVENT_KEY_TARGET_NAME, targetId.getName());
			if(waitStr  != null)
			{
				waitTimeforUpload = GeneralUtils.parseInt(waitStr, waitTimeforUpload);
				if(logger.isDebugEnabled())
				{
					logger.debug("Upload wait time override to " + waitTimeforUpload + " for " + this);
				}
			}
			uploadTargetInfoImpl(waitTimeforUpload, uploadInfo.getReason());
	}

	/**
	 * Sets the cancel flag before interrupting the running pass. A pass that starts after this
	 * call still runs, but its status never carries upload info. Returns true when no pass is
	 * running.
	 */
	public synchronized boolean cancelDynamic()
	{
		logger.info("Canceling compute dynamic properties for target: " + this);
		cancelledDynamic = true;
		if (calculateDynProps != null)
		{
			return (calculateDynProps.cancel());
		}
		return (true);
	}

	/**
	 * Checks happen in this order: collections disabled globally, then broken, then disabled. Only
	 * when all three pass is collection start requested for this ID.
	 */
	public void startTargetCollections() throws MetaDataProcessingException
	{
		if (TargetManager.getInstance().collectionsDisabled())
		{
			logger.info("Not starting collection as disableCollections is set [" + getID() + "]");
			return;
		}
		if (isBroken())
		{
			if (logger.isDebugEnabled())
				logger.debug("Not starting collection for broken target [" + getID() + "]");
			return;
		}

		if (isDisabled())
		{
			if (logger.isDebugEnabled())
				logger.debug("Not starting collection for disabled target [" + getID() + "]");
			return;
		}

		CollectionManager.getInstance().ensureCollectionStart(getID());

	}

	/**
	 * Broken and disabled targets return early because startTargetCollections never scheduled
	 * anything for them. exemptResponse is passed through unchanged.
	 */
	public void stopTargetCollections(boolean exemptResponse)
	{
		if (isBroken())
			return;

		if (isDisabled())
			return;
		CollectionManager.getInstance().unscheduleCollections(getID(), exemptResponse);
	}

	public void stopTargetCollections()
	{
		stopTargetCollections(false);
	}

	public boolean isDisabled()
	{
		return (getStatus() == STATUS.DISABLED);
	}

	public TargetID getID()
	{
		return targetId;
	}

	/**
	 * A linear search by name over the implicit credentials first, then the explicit ones. The
	 * first match wins. Returns null before loadMetadata has run.
	 */
	public Credential getCredentials(String name)
	{
		if (credentials == null || credentials.isEmpty())
			return null;
		for (CredentialImpl c : credentials)
			if (c.getName().equals(name))
				return c;
		return null;
	}

	public String getDisplayName()
	{
		String ret = instance.getDISPLAYNAME();
		if (StringUtils.isEmpty(ret))
			ret = getID().getName();
		return ret;
	}

	/**
	 * Only codes that TargetBroken treats as fully broken count. A partial bit, which setBroken
	 * logs without the word "fully", leaves this false.
	 */
	public boolean isBroken()
	{
		return (TargetBroken.isFullyBroken(getBrokenCode()));
	}

	public synchronized boolean isTestTarget()
	{
		return testId != null;
	}

	public String getVersion()
	{
		return instance.getVERSION();
	}

	/**
	 * Returns false when there is no on-host value. Returns true when the identifier carries the
	 * remote marker. Otherwise the result depends on whether the chosen host differs from the
	 * agent's host target. For example, on-host "hostB" with agent host "hostA" gives true. Any
	 * exception, or a missing host target, gives false.
	 */
	public boolean isRemote()
	{
		String onHost = getOnHost();
		if (StringUtils.isEmpty(onHost))
		{
			return false;
		}

		try
		{
			String identifier = instance.getIDENTIFIER();
			if (identifier != null && identifier.contains(ON_REMOTE_HOST))
			{
				if (logger.isDebugEnabled())
					logger.debug("ON_REMOTE_HOST is set for " + getTargetIdentifier());
				return true;
			}

			TargetInstance hostTarget = TargetManager.getInstance().getHostTarget();
			if (hostTarget == null)
				return false;
			String hostName = hostTarget.getID().getName();
			if (onHost.equals(hostName))
				return false;
			return true;
		} catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug("TIO.isRemote got an exception", e);
			return false;
		}

	}

	/**
	 * A remote target counts as remotely monitored only when TargetManager reports on-host
	 * credentials for it. computeDynamic uses this to decide whether to fill the remote cache
	 * first.
	 */
	public boolean isRemotelyMonitored()
	{
		return (isRemote() && TargetManager.getInstance().hasOnHostCreds(this));
	}

	/**
	 * With several candidates, returns the first host that TargetManager does not report as down.
	 * For example, with "h1;h2" and h1 down, it returns "h2". If all are down it falls back to the
	 * first name. With no candidates it returns null.
	 */
	public String getOnHost()
	{
		switch (onHost.length)
		{
		case 0:
			return null;

		case 1:
			return onHost[0];

		default:
			TargetInstance selectedHost = null;
			for (String host : onHost)
			{
				selectedHost = TargetManager.getInstance().getTargetUnlessDown(TargetID.generateID("host", host));
				if (selectedHost != null)
					break;
			}

			if (selectedHost == null)
			{
				logger.info("All valid hosts in onHost list are DOWN for " + getID());
				return onHost[0];
			}

			if (logger.isDebugEnabled())
				logger.debug("ON_HOST " + selectedHost.getID().getName() + " selected for target " + getID());
			return selectedHost.getID().getName();
		}
	}

	/**
	 * Besides marking the target broken, passes the resulting code as a decimal string to
	 * UploadedPropertiesHandler.updateBrokenness.
	 */
	public synchronized void setBrokenExternal(TargetBroken broken, String reason)
	{
		setBroken(broken, reason);
		UploadedPropertiesHandler.getInstance().updateBrokenness(getID(), Integer.toString(getBrokenCode()));
	}

	/**
	 * Bits are OR-ed into the mask under the instance lock. The call is ignored if any of the new
	 * code's bits is already set. The reason text takes the first reason, and later ones are
	 * appended after a comma; the additional info always holds the latest reason. For example,
	 * codes 0x1 then 0x4 give mask 0x5 and reason "r1,r4". Events are raised outside the lock, and
	 * the agent-wide broken event fires only on the transition into fully broken.
	 */
	public void setBroken(TargetBroken broken, String reason)
	{
		if (broken == null)
			throw new IllegalArgumentException("Null broken");

		boolean wasFullyBroken;
		boolean isFullyBroken;
		String fullyBroken;
		synchronized (this)
		{
			if ((brokenCode & broken.getCode()) != 0)
				return;

			// Record the FIRST reason
			boolean first = (brokenCode == 0);

			wasFullyBroken = isBroken();
			brokenCode |= broken.getCode();
			brokenReasonAdditionalInfo = reason;
			isFullyBroken = isBroken();

			if (first)
				brokenReason = broken.getReason();
			else
				brokenReason += "," + broken.getReason();

			fullyBroken = isFullyBroken ? "fully " : "";
		}

		logger.info("Target: [" + getID() + "] is " + fullyBroken + "broken: " + brokenReason + " (code=0x" + Integer.toHexString(brokenCode) + ")");

		if (logger.isDebugEnabled())
			logger.info("Target: [" + this + "] is " + fullyBroken + "broken: " + reason + " (code=0x" + Integer.toHexString(brokenCode) + ")");

		if (isFullyBroken)
		{
			TargetEventManager.getInstance().addEvent(this, LEVEL.ERROR, "TE24", reason, Integer.toHexString(brokenCode));
			// Publishing the agent event can fail. The failure is logged and does not undo the
			// broken state.
			if (!wasFullyBroken)
			{
                try {
                    AgentEvents.EventPayloadTarget event = new AgentEvents.EventPayloadTarget(AgentEvents.EventTypes.AGENT_TARGET_BROKEN, getID()); 
                    AgentEvents.getInstance().addEvent(event);
                } catch (Exception e) {
                    logger.info("Can't publish broken target event for " + getID(), e);
                }
			}
		} else
		{
			TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, "TE7", reason, Integer.toHexString(brokenCode));
		}
	}

	public int getBrokenCode()
	{
		return (brokenCode);
	}

	public String getBrokenReason()
	{
		return (brokenReason);
	}

	public String getBrokenReasonAdditionalInfo()
	{
		return (brokenReasonAdditionalInfo);
	}

	/**
	 * Mirrors the status into the definition object, with DISABLED set to TRUE or FALSE, so
	 * serialized XML and initStatus stay consistent with the field.
	 */
	public void setStatus(STATUS status)
	{
		this.status = status;
		instance.setSTATUS(status.getName());
		if (status == STATUS.DISABLED)
			instance.setDISABLED("TRUE");
		else
			instance.setDISABLED("FALSE");
	}

	public STATUS getStatus()
	{
		return status;
	}

	public String toExtendedXml(boolean addHostAndTimeZone) throws PersistException, MetaDataProcessingException
	{
		return toXmlImpl(addHostAndTimeZone, false);
	}

	public String toString()
	{
		return (desc);
	}

	/**
	 * Output has the form "<id>$2(<brokenCode>|MONITORED|true|false|<PU>)", which adds the broken
	 * code, status, load flags and flag letters to the plain description.
	 */
	public String desc()
	{
		return (desc + "(" + getBrokenCode() + "|" + status + "|" + dpFullyLoaded + "|" + fullyLoaded + "|<" + getFlagsAsString() + ">)");
	}

	/**
	 * Any failure is logged at debug level and yields an empty string. toXmlImpl itself can still
	 * return null when the definition copy fails.
	 */
	public String toXML()
	{
		String result = "";
		try
		{
			result = toXmlImpl(false, false);
		} catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug("Error getting XML form", e);
		}
		return (result);
	}

	/**
	 * Two instances are equal only if they have the same target ID and the same runtime version.
	 * An instance and its clone are never equal.
	 */
	public boolean equals(Object other)
	{
		if (!(other instanceof TargetInstanceImpl))
			return false;
		TargetInstanceImpl otherT = (TargetInstanceImpl)other;
		return getID().equals(otherT.getID()) && runtimeVersion == otherT.runtimeVersion;
	}

	/**
	 * Hashes the description string, which is built from the same ID and version that equals
	 * compares.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * @return the runtimeVersion
	 */
	public int getRuntimeVersion()
	{
		return runtimeVersion;
	}

	/**
	 * Adds the target under the given name at most once. The list for a name is created on first
	 * use.
	 */
	public synchronized void addTargetAssociation(String name, TargetID target)
	{
		initAssociations();
		List<TargetID> targets = associations.get(name);
		if (targets == null)
		{
			targets = new ArrayList<TargetID>();
			associations.put(name, targets);
		}
		if (!targets.contains(target))
			targets.add(target);
		if (logger.isDebugEnabled())
			logger.debug("A new association was added to target [" + desc() + "]: name=" + name + ", target=" + target + "(" + targets + ")");
	}

	/**
	 * The map is read-only, but the lists inside it are the live lists that addTargetAssociation
	 * keeps changing.
	 */
	public synchronized Map<String, List<TargetID>> getAllTargetAssociations()
	{
		initAssociations();
		return (Collections.unmodifiableMap(associations));
	}

	/**
	 * Collapses each association to one ID. With several candidates it takes the first target not
	 * reported as down. With a single candidate, or when all are down, it takes the first ID. An
	 * empty list throws IllegalStateException. Both locks are taken in the same order as clone and
	 * toXmlImpl.
	 */
	public Map<String, TargetID> getTargetAssociations()
	{
		synchronized (TargetManager.getInstance().getTMandTIOOperLock())
		{
			synchronized (this)
			{
				initAssociations();
				Map<String, TargetID> result = new HashMap<String, TargetID>();
				for (Map.Entry<String, List<TargetID>> assoc : associations.entrySet())
				{
					if (logger.isTraceEnabled())
						logger.trace("Adding an association entry for " + assoc.getKey() + " - " + assoc.getValue()
								+ " to result map for target " + desc());
					if (assoc.getValue().isEmpty())
						throw new IllegalStateException("Empty target list for association [" + assoc.getKey() + "] for target [" + desc()
								+ "]");
					TargetID firstTarget = assoc.getValue().get(0);
					TargetInstance curTarget = null;
					if (assoc.getValue().size() > 1)
					{
						for (TargetID tId : assoc.getValue())
						{
							curTarget = TargetManager.getInstance().getTargetUnlessDown(tId);
							if (logger.isTraceEnabled())
								logger.trace("Checking associated target (" + curTarget + ") for ID=" + tId);
							if (curTarget != null)
								break;
						}
					}
					if (curTarget != null)
					{
						result.put(assoc.getKey(), curTarget.getID());
						if (logger.isTraceEnabled())
							logger.trace("Adding an association (" + assoc.getKey() + ", " + curTarget + ") to the result map");
					} else
					{
						result.put(assoc.getKey(), firstTarget);
						if (logger.isTraceEnabled())
							logger.trace("Adding a single association (" + assoc.getKey() + ", " + firstTarget + ") to the result map");
					}
				}
				return (result);
			}
		}
	}

	private synchronized void initAssociations()
	{
		if (associations == null)
			associations = new HashMap<String, List<TargetID>>();
	}

	/**
	 * Runs only when the type is known. The order matters: type properties, instance properties,
	 * associations and credentials must exist before the remote specifications are checked,
	 * because their validity conditions evaluate this target's properties. A remote host missing
	 * the monitoring credential, or missing the admin credential when that is required, is marked
	 * broken with BROKEN_MISSING_PROPS unless policy says otherwise.
	 */
	public void loadMetadata(AssociationHandler assocHandler) throws MetaDataProcessingException
	{
		
		if (type != null)
		{
			// A disabled target is marked broken with a null reason. From then on,
			// dynamic-property loading and collection start are skipped.
			if (isDisabled())
				setBroken(TargetBroken.BROKEN_DISABLED, null);
			loadTargetTypeProperties();
			loadInstanceProperties();
			loadTargetAssociation(assocHandler);
			loadCredentials();
			for (JaxbInstanceProperty instProp : type.getInstProps())
			{
				if (StringUtils.checkTrue(instProp.getCREDENTIAL()))
					credentialInstProp.add(instProp.getNAME());
			}

			loadRemoteMonitoringSpecification(type.getRemoteMonitoringSpecifications());

			if ("host".equals(getID().getTypeName()) && isRemote()
					&& (getCredentials("HostCredsPrivMon") == null || (RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get() && getCredentials("HostCredsPrivAdmin") == null)))
				processTargetLoadingError(null, "Remote Host target: " + getID() + " is not remotely monitorable (credentials are missing)", TargetBroken.BROKEN_MISSING_PROPS);
		}
	}

	/**
	 * Each specification whose conditions hold overwrites the previous one, so the last valid
	 * entry in the list is kept. With none valid, the field stays null.
	 */
	private void loadRemoteMonitoringSpecification(List<JaxbRemoteMonitoringSpecification> remoteMonitoringSpecifications)
			throws MetaDataProcessingException
	{
		if (remoteMonitoringSpecifications == null || remoteMonitoringSpecifications.isEmpty()) return;

		// The last valid specification wins
		for (JaxbRemoteMonitoringSpecification remoteSpec : remoteMonitoringSpecifications)
		{
			if (isValid(remoteSpec))
			{
				remoteMonitoringSpec = new RemoteSpecificationImpl(remoteSpec);
			}
		}
	}

	/**
	 * Copies the Java home, Perl binary and stage directory from the metadata when it is built. It
	 * always names the same credential reference, HostCredsPrivMon.
	 */
	private class RemoteSpecificationImpl implements RemoteMonitoringSpecification
	{
		private static final String CREDREF = "HostCredsPrivMon";

		private String javaHome;
		private String perlBin;
		private String emStageDir;

		public RemoteSpecificationImpl(final JaxbRemoteMonitoringSpecification remoteSpec)
		{
			javaHome = remoteSpec.getJAVAHOME();
			perlBin = remoteSpec.getPERLBIN();
			emStageDir = remoteSpec.getEMSTAGEDIR();
		}

		public String getJavaHome()
		{
			return (javaHome);
		}

		public String getPerlBin()
		{
			return (perlBin);
		}

		public String getEmStageDir()
		{
			return (emStageDir);
		}
		
		public String getCredentialRef()
		{
	    	return (CREDREF);
		}
	}

	/**
	 * A specification with no conditions is always valid. Otherwise ValidIf evaluates the
	 * conditions against the current properties.
	 */
	private boolean isValid(JaxbRemoteMonitoringSpecification remoteSpec) throws MetaDataProcessingException
	{
		List<JaxbValidIf> validIfs = remoteSpec.getValidIf();
		if (validIfs == null || validIfs.isEmpty())
			return (true);
		return (ValidIf.isValid(getProperties(), validIfs));
	}

	public boolean isPresumedDown()
	{
		return isPresumedDown;
	}

	/**
	 * Copying under the list's lock lets callers iterate while other threads keep adding errors.
	 */
	public List<Throwable> getErrors()
	{
		synchronized (errors)
		{
			return new ArrayList<Throwable>(errors);
		}
	}

	@Override
	public ArrayList<DataItemId> getAllTestMetrics()
	{
		if (type == null)
			return null;
		return type.getTypeDataItems().getAllTestMetrics();
	}

	/**
	 * The list is created on first use. This method only records entries; getTestExeptions reads
	 * and then clears them.
	 */
	@Override
	public synchronized void recordTestException(String metricName, String message)
	{
		if (testMetricExceptions == null)
		{
			testMetricExceptions = new LinkedList<TestMetricExceptions>();
		}

		if (testMetricExceptions.size() > MAX_TEST_METRIC_EXCEPTIONS)
		{
			TestMetricExceptions last = testMetricExceptions.removeLast();
			if (logger.isTraceEnabled())
				logger.trace("Removing last recorded test exception from " + this + ": " + last);
		}
		testMetricExceptions.add(new TestMetricExceptions(metricName, message));
		if (logger.isTraceEnabled())
			logger.trace("Recording test exception for " + this + ": " + metricName + " - " + message);
	}

	/**
	 * Drains the recorded entries. Each string has the form "metricName;message", and a second
	 * call returns an empty list until more are recorded.
	 */
	@Override
	public synchronized List<String> getTestExeptions()
	{
		List<String> exceptions = new ArrayList<String>();
		if (testMetricExceptions == null)
			return exceptions;

		for (TestMetricExceptions t : testMetricExceptions)
		{
			exceptions.add(t.getMessage());
		}

		testMetricExceptions.clear();
		return exceptions;
	}

	@Override
	public TargetID getTestID()
	{
		return testId;
	}

	@Override
	public boolean isTest()
	{
		return testId != null;
	}

	@Override
	public PropertiesEvaluator getPropertiesEvaluator(List<DescriptorProp> queryProps, Properties environment,
			Properties userProperties, ExecutionItemDesc desc) throws FetchletException
	{
		return new PropertiesEvaluatorImpl(this, queryProps, environment, userProperties, desc);
	}

	@Override
	public PropertiesEvaluator getPropertiesEvaluator(List<DescriptorProp> queryProps, String itemName, Properties userProperties)
			throws FetchletException
	{
		return new PropertiesEvaluatorImpl(this, queryProps, itemName, userProperties);
	}

	@Override
	public boolean isFullyLoaded()
	{
		return (fullyLoaded);
	}

	public boolean isDPFullyLoaded()
	{
		return (dpFullyLoaded);
	}

	public void setFullyLoaded()
	{
		fullyLoaded = true;
	}

	/**
	 * Both locks are held in the standard order. The clone gets a new runtime version and
	 * description, a deep copy of the definition object, copied association lists, a copied
	 * property set and a snapshot of the errors. Fields not replaced here, such as credentials,
	 * onHost, remoteMonitoringSpec and the cancel flag, are shared or copied as-is by
	 * Object.clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		synchronized (TargetManager.getInstance().getTMandTIOOperLock())
		{
			synchronized (this)
			{
				TargetInstanceImpl clonedObj = (TargetInstanceImpl)super.clone();

				clonedObj.runtimeVersion = nextRuntimeVersion(getID());
				clonedObj.desc = clonedObj.calcDesc();
				// Copy instance
				try
				{
					clonedObj.instance = new JaxbTarget();
					JaxbUtils.copyJaxbObject(this.instance, clonedObj.instance);
				} catch (IllegalAccessException ex)
				{
					throw new RuntimeException("Failed to clone", ex);
				}
				// General target data
				if (associations != null)
				{
					clonedObj.associations = new HashMap<String, List<TargetID>>();
					for (Map.Entry<String, List<TargetID>> entry : associations.entrySet())
					{
						clonedObj.associations.put(entry.getKey(), new ArrayList<TargetID>(entry.getValue()));
					}
				}
				// Save computed data
				clonedObj.props = props.copy();

				clonedObj.errors = getErrors();

				if (metrics != null)
				{
					try
					{
						// createMetrics catches its own exceptions. If it fails, the clone keeps
						// the metrics reference inherited from the original.
						clonedObj.createMetrics(); // the clone gets its own data items
					} catch (Exception ex)
					{
						if (logger.isDebugEnabled())
							logger.debug("Target [" + clonedObj.desc() + "] failed to create metrics in clone", ex);
					}
				}

				if (logger.isDebugEnabled())
					logger.debug("Target [" + desc() + "] was cloned to [" + clonedObj.desc() + "]");

				return (clonedObj);
			}
		}
	}

	/**
	 * Clears the broken mask and reason so the copy can be re-evaluated from scratch.
	 * brokenReasonAdditionalInfo is left as it was.
	 */
	public TargetInstanceImpl cleanClone() throws CloneNotSupportedException
	{
		TargetInstanceImpl clone = (TargetInstanceImpl)clone();
		clone.brokenCode = 0;
		clone.brokenReason = null;
		return clone;
	}

	/**
	 * Creates metrics again even when clone already did. This gives the copy its own data items
	 * even if the original had none.
	 */
	public TargetInstanceImpl metricsClone() throws CloneNotSupportedException
	{
		TargetInstanceImpl clone = (TargetInstanceImpl)clone();
		clone.createMetrics();
		if (logger.isDebugEnabled())
			logger.debug("Clonning target metrics done: " + clone);
		return clone;
	}

	public SinglePropertyEvaluator getPropertyEvaluator()
	{
		return (new PropertiesEvaluatorImpl(this));
	}

	/**
	 * Anything other than a value that StringUtils.checkFalse accepts, including a missing
	 * attribute, means master.
	 */
	@Override
	public boolean isMaster()
	{
		return (!StringUtils.checkFalse(instance.getISMASTER()));
	}

	/**
	 * Writes to the definition only when the value changes, so an absent attribute stays absent
	 * for a master.
	 */
	public void setIsMaster(boolean isMaster)
	{
		if (isMaster == isMaster())
			return;
		if (isMaster)
			instance.setISMASTER("TRUE");
		else
			instance.setISMASTER("FALSE");
	}

	/**
	 * Also records an informational event. The flag is compared in computeDPStatus and shown as
	 * 'O' in the flag string.
	 */
	public void markAsDown()
	{
		this.isPresumedDown = true;
		logger.info("Target [" + getID() + "] is marked as in DOWN state");
		TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, "TE9");
	}

	public boolean isNeedDynamicPropRetry()
	{
		return needDynamicPropRetry;
	}

	@Override
	public boolean isCluster()
	{
		return type.isCluster();
	}

	/**
	 * Null is ignored. The same Throwable, by equals, is stored only once, and the diagnostic
	 * event is checked only for a newly added error.
	 */
	@Override
	public void addError(Throwable e)
	{
		if (e == null)
			return;

		synchronized (errors)
		{
			if (!errors.contains(e))
			{
				errors.add(e);
				DiagEventsManager.getInstance().checkEvent(EVENT_NAME_ADD_ERROR,
						EVENT_KEY_TARGET_TYPE, targetId.getTypeName(),
						EVENT_KEY_TARGET_NAME, targetId.getName(),
						EVENT_KEY_MESSAGE, e.getMessage(),
						EVENT_KEY_ERR, e.getClass().getName());
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Error was added to " + desc() + ": " + e.getMessage());
	}

	public TargetInstanceItem getMetric(DataItemId id)
	{
		return (metrics == null ? null : metrics.getMetric(id));
	}

	public String toUploadXml() throws PersistException, MetaDataProcessingException
	{
		return toXmlImpl(false, true);
	}

	public boolean isUploaded()
	{
		return uploaded;
	}

	/**
	 * Builds one letter per active flag in a fixed order. For example, a broken, uploaded target
	 * whose dynamic properties are loaded gives "BUP". A slave adds 'S'.
	 */
	public String getFlagsAsString()
	{
		StringBuilder flags = new StringBuilder("");

		if (isBroken())
			flags.append('B');

		if (isTestTarget())
			flags.append('T');
		if (!isMaster())
			flags.append('S');
		if (isDisabled())
			flags.append('D');
		if (isNeedDynamicPropRetry())
			flags.append('R');
		if (isUploaded())
			flags.append('U');
		if (isPresumedDown())
			flags.append('O');
		if (isDPFullyLoaded())
			flags.append('P');
		if (isFullyLoaded())
			flags.append('F');

		return (flags.toString());
	}

	/**
	 * Inserts the property or replaces the one with the same name in the live set.
	 */
	public void updateProperty(TargetProperty prop)
	{
		props.upsertProperty(prop);

		if (logger.isDebugEnabled())
			logger.debug("Updating property:" + prop + "for target:" + this.toString());
	}

	/**
	 * Reads the fields without taking the instance lock. Errors, with their stack traces, are
	 * written only at the full dump level. lockingAllowed is passed on to the property set.
	 */
	public void dumpState(XMLDump dumper, AgentDumpManager.DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
	{
		XMLDump.dumpNode targetNode = dumper.createElement("Target");

		// General target data
		targetNode.createAttribute("desc", desc);
		targetNode.createAttribute("brokencode", brokenCode);
		targetNode.createAttribute("brokenReason", brokenReason);
		targetNode.createAttribute("brokenReasonAdditionalInfo", brokenReasonAdditionalInfo);

		targetNode.createAttribute("status", status.getName());

		targetNode.createAttribute("dynamicPropRetryPending", dynamicPropRetryPending);
		targetNode.createAttribute("isPresumedDown", isPresumedDown);
		targetNode.createAttribute("dpFullyLoaded", dpFullyLoaded);
		targetNode.createAttribute("fullyLoaded", fullyLoaded);
		targetNode.createAttribute("needDynamicPropRetry", needDynamicPropRetry);
		targetNode.createAttribute("cancelledDynamic", cancelledDynamic);
		targetNode.createAttribute("uploaded", uploaded);
		targetNode.createAttribute("testTargetId", testId);
		targetNode.createAttribute("newTarget", newTarget);

		props.dumpState(dumper, lvl, lockingAllowed);

		if (associations != null)
		{
			XMLDump.dumpNode assocsNode = dumper.createElement("Associations");
			for (Map.Entry<String, List<TargetID>> assoc : associations.entrySet())
			{
				for (TargetID id : assoc.getValue())
				{
					XMLDump.dumpNode assocNode = dumper.createElement("Assoc");
					assocNode.createAttribute("name", assoc.getKey());
					assocNode.createAttribute("id", id.toString());

					dumper.finishElement(assocNode);
				}
			}
			dumper.finishElement(assocsNode);
		}

		List<Throwable> localErrors = getErrors();
		if (lvl == AgentDumpManager.DUMP_LEVEL.DUMP_FULL && !localErrors.isEmpty())
		{
			XMLDump.dumpNode errorsNode = dumper.createElement("Errors");
			for (Throwable error : localErrors)
			{
				XMLDump.dumpNode errorNode = dumper.createElement("Error");
				errorNode.createAttribute("type", error.getClass().getName());
				errorNode.createAttribute("message", error.getMessage());
				dumper.addCharacters(GeneralUtils.throwableStackTrace(error));
				dumper.finishElement(errorNode);
			}
			dumper.finishElement(errorsNode);
		}
		dumper.finishElement(targetNode);
	}

	/**
	 * Registers the target and its ID as diagnostic correlation keys for the duration of the
	 * upload. They are unregistered in reverse order even if the upload throws. A null reason
	 * makes the event use the default message id.
	 */
	public void uploadTargetInfo(int waitTime) throws UploadTimeoutException
	{
		DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.TARGET_TIO, this);
		DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID, getID());
		
		try
		{
			uploadTargetInfoImpl(waitTime, null);
		}
		finally
		{
			DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID);		
			DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.TARGET_TIO);
		}
	}
	
	/**
	 * Copies the definition while leaving out its property, credential and association lists, then
	 * rebuilds those lists from the live state. Credentials are added only for the non-upload
	 * form, and implicit ones are always skipped. The broken code is masked differently for upload
	 * and external use. Formatting is best effort. Returns null if the definition cannot be
	 * copied.
	 */
	protected String toXmlImpl(boolean addHostAndTimeZone, boolean forUpload) throws PersistException,
			MetaDataProcessingException
	{
		synchronized (TargetManager.getInstance().getTMandTIOOperLock())
		{
			synchronized (this)
			{
				JaxbTarget dest = new JaxbTarget();
				// Get the original definition
				try
				{
					HashSet<String> exceptions = new HashSet<String>();
					exceptions.add("property");
					exceptions.add("credential");
					exceptions.add("assocTargetInstance");
					JaxbUtils.copyJaxbObject(instance, dest, exceptions);
				} catch (IllegalAccessException e)
				{
					logger.warn("Can't duplicate target binding for: " + getID(), e);
					return null;
				}

				// Credentials are not included in the upload form
				if (!forUpload && credentials != null)
				{
					for (CredentialImpl cred : credentials)
					{
						if (cred instanceof ImplicitCredential)
							continue;
						JaxbCredential jCred = new JaxbCredential();
						jCred.setCREDTYPE(cred.getCredentialType());
						jCred.setNAME(cred.getCredentialName());
						toXmlAddTargetProp(cred.getProps(), jCred.getProperty(), forUpload);
						dest.getCredential().add(jCred);
					}
				}
				// Add properties
				toXmlAddTargetProp(props.getPropertiesList(), dest.getProperty(), forUpload);

				// Add associations
				if (associations != null)
				{
					List<JaxbAssocTargetInstance> assocs = dest.getAssocTargetInstance();
					for (Map.Entry<String, List<TargetID>> entry : associations.entrySet())
					{
						for (TargetID assocTarget : entry.getValue())
						{
							JaxbAssocTargetInstance assocInstance = new JaxbAssocTargetInstance();
							assocInstance.setASSOCIATIONNAME(entry.getKey());
							assocInstance.setASSOCTARGETNAME(assocTarget.getName());
							assocInstance.setASSOCTARGETTYPE(assocTarget.getTypeName());
							assocs.add(assocInstance);
						}
					}
				}

				// Add global properties needed for upload
				if (addHostAndTimeZone)
				{
					// The host and time zone are filled in only when the definition leaves them
					// empty, so explicit values are kept.
					if (StringUtils.isEmpty(dest.getONHOST()))
					{
						TargetInstance hostTarget = TargetManager.getInstance().getHostTarget();
						if (hostTarget != null)
							dest.setONHOST(hostTarget.getID().getName());
					}

					if (StringUtils.isEmpty(dest.getTIMEZONEREGION()))
						dest.setTIMEZONEREGION(SystemProperties.getTimezone());
				}

		
				// Add type display name
				if(getType() != null)
				{
					dest.setTYPEDISPLAYNAME(getType().getDisplayName());
				}
				
				// Add broken info
				if (getBrokenCode() != 0)
				{
					String code;
					if (forUpload)
						code = Integer.toString(TargetBroken.maskCodeForUpload(brokenCode));
					else
						code = Integer.toString(TargetBroken.maskExternalCode(brokenCode));
					dest.setBROKENCODE(code);
					dest.setBROKENREASON(brokenReason);
				}
				StringWriter writer = new StringWriter();
				JaxbUtils.serialize(dest, writer);
				String result = writer.toString();

				XMLFormatter formatter = MetadataManager.getXMLFormatter(JaxbTargets.class);
				if (null != formatter)
				{
					try
					{
						String tmp = formatter.format(result);
						result = tmp;
						if (logger.isTraceEnabled())
							logger.trace("Target (" + desc + ") as XML: " + TargetManager.maskPropertiesValue(result));
					} catch (Exception e)
					{
						if (logger.isDebugEnabled())
							logger.debug("Failed to format Target XML output for " + this, e);
					}
				}

				return result;
			}
		}
	}

	/**
	 * Rebuilds metrics from the type's data items. On failure, or when the type is null, metrics
	 * keeps its previous value.
	 */
	private void createMetrics()
	{
		try
		{
			if (getType() != null)
				metrics = new TargetDataItems(getType().getTypeDataItems(), this);
		} catch (Exception e)
		{
			logger.warn("Error when creating metrics for " + this, e);
		}
	}

	/**
	 * An upload is needed if a recalculation was requested explicitly, or if the current state
	 * differs from the last uploaded snapshot or from the latest saved snapshot.
	 */
	private boolean checkIfNeedToUploadDP(boolean externalRecalc)
	{

		UploadedPropertiesHandler handler = UploadedPropertiesHandler.getInstance();

		boolean differUploaded = checkIfDifferForUploadState(handler.getUploadedProperties(getID()), "uploaded");

		boolean differLatest = checkIfDifferForUploadState(handler.getLatestProperties(getID()), "latest");

		boolean result = externalRecalc || differUploaded || differLatest;

		if (logger.isDebugEnabled())
		{
			
			logger.debug("checkIfNeedToUploadDP=" + result + ", reasons: external=" + externalRecalc + ", differUploaded="
					+ differUploaded + ", differLatest=" + differLatest + ", disableDPCacheToDetermineUpload=" + disableDPCacheToDetermineUpload.get());

		}
		return (result);
	}

	/**
	 * Removes the reserved broken-code entry from the supplied properties before comparing, so the
	 * dynamic-property comparison does not see it. Note that this changes the caller's object. A
	 * missing entry counts as 0. For example, a stored "5" against a current code of 5 means the
	 * brokenness does not differ.
	 */
	protected boolean checkIfDifferForUploadState(MaskedProperties stateProps, String type)
	{

		if (logger.isTraceEnabled())
			logger.trace("checkIfNeedToUploadDP " + type + " properties: " + stateProps);

		String uploadedBrokenCode = null;
		if (stateProps != null)
			uploadedBrokenCode = stateProps.removeProperty("__T_BROKENNESS_");
		int uploadedBrokenCodeInt = GeneralUtils.parseInt(uploadedBrokenCode, 0);

		boolean dynamicPropertiesDiffer = disableDPCacheToDetermineUpload.get() ? true : !props.compareDynamicProperties(stateProps);
		boolean brokenDiffer = getBrokenCode() != uploadedBrokenCodeInt;

		if (logger.isDebugEnabled())
		{

			logger.debug("checkIfNeedToUploadDP for " + type + ", reasons: brokenDiffer=" + brokenDiffer
					+ ", dynamicPropertiesDiffer=" + dynamicPropertiesDiffer);

		}

		boolean differ = (brokenDiffer || dynamicPropertiesDiffer);

		return differ;
	}

	/**
	 * Skips empty values and non-persistent copies. For upload it also drops encrypted or static
	 * properties.
	 */
	private void toXmlAddTargetProp(List<TargetProperty> propertiesList, List<JaxbProperty> destPropList, boolean forUpload)
			throws PersistException
	{
		if (propertiesList != null)
		{
			for (TargetProperty prop : propertiesList)
			{
				if (!StringUtils.isEmpty(prop.getValue()) && !(prop instanceof NonPersistence))
				{
					boolean isEncrypted = isPropEncrypted(prop);
					if (forUpload && !isPropForUpload(prop, isEncrypted))
						continue;
					JaxbProperty jProp = new JaxbProperty();
					if (prop.isDynamic())
						jProp.setISDYNAMIC("TRUE");
					JaxbUtils.setPropertyValue(jProp, prop.getValue(), prop.isPreserveCR());
					jProp.setNAME(prop.getName());
					// On reading, the loaders treat an ENCRYPTED value of FALSE as a sensitive
					// property, so this keeps the encrypted flag across a write and reload.
					if (isEncrypted)
						jProp.setENCRYPTED("FALSE");
					destPropList.add(jProp);
				}
			}
		}
	}

	/**
	 * Uses the same filter as the upload XML, then adds reserved entries for name, type and broken
	 * code. checkIfDifferForUploadState later reads the broken-code entry back from the saved
	 * snapshots.
	 */
	private Map<String, String> getPropsToUpload()
	{
		Map<String, String> result = new HashMap<String, String>();

		for (TargetProperty prop : props.getPropertiesList())
		{
			if (!StringUtils.isEmpty(prop.getValue()) && !(prop instanceof NonPersistence))
			{
				boolean isEncrypted = isPropEncrypted(prop);
				if (isPropForUpload(prop, isEncrypted))
					result.put(prop.getName(), prop.getValue());
			}
		}

		result.put("__T_NAME_", getID().getName());
		result.put("__T_TYPE_", getID().getTypeName());
		result.put("__T_BROKENNESS_", Integer.toString(getBrokenCode()));

		return result;

	}

	/**
	 * Protected so a subclass can change which properties are uploaded. Here only dynamic,
	 * non-encrypted ones qualify.
	 */
	protected boolean isPropForUpload(TargetProperty prop, boolean isEncrypted)
	{
		return (!isEncrypted && prop.isDynamic());
	}

	/**
	 * A property counts as encrypted if it carries the flag itself or its type attributes mark it
	 * as a credential.
	 */
	private boolean isPropEncrypted(TargetProperty prop)
	{
		TargetPropertyAttributes propAttrs = getPropertyAttributes().get(prop.getName());
		boolean isEncrypted = prop.isEncrypted() || (propAttrs != null && propAttrs.isCredential());
		return isEncrypted;
	}

	/**
	 * Produces "<targetId>$<runtimeVersion>", so every clone gets a different description.
	 */
	private String calcDesc()
	{
		return targetId.toString() + "$" + runtimeVersion;
	}

	private void initalizeGuid()
	{
		guid = StringUtils.calcTargetGUID(getID().getName(), getTypeName());
	}

	private String getTypeName()
	{
		return (type == null ? instance.getTYPE() : type.getName());
	}

	/**
	 * Skips broken or disabled targets and cancels any pending retry. Otherwise only one
	 * computation may run per instance: if one is already running, the method returns inside the
	 * try, and because doingComputation is still false, the finally block leaves the running
	 * pass's handle in place. Required instance properties are checked only after computation,
	 * because computed values can fill them. Any Throwable marks the target broken with
	 * BROKEN_MISSING_PROPS.
	 */
	private void loadDynamicProperties(TargetManager.DynamicPropHandler handler)
	{
		boolean doingComputation = false;
		if (!isBroken() && !isDisabled())
		{
			// Register diag correlation keys; they are unregistered in the finally block
			DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.TARGET_TIO, this);
			DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID,  getID());
			try
			{
				synchronized (this)
				{
					if (calculateDynProps != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("Previous computation of DPs is on going");
						return;
					}
					doingComputation = true;
					calculateDynProps = new CalcDynamicProps(handler);
				}
				
				calculateDynProps.loadDynamicProperties();

				synchronized (this)
				{
					// Cleared here so cancelDynamic stops targeting a finished pass. The finally
					// block clears it again when an exception skips this step.
					calculateDynProps = null;
				}

				validateInstanceProperties();
			} catch (Throwable e)
			{
				processTargetLoadingError(e, "Couldn't calculate dynamic properties: " + e.getMessage(),
						TargetBroken.BROKEN_MISSING_PROPS);
				addError(e);
				DiagManager.getInstance().handleException(e);
			} finally
			{
				if(doingComputation)
				{
					synchronized (this)
					{
						calculateDynProps = null;
					}
				}
				
				DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID);
				DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.TARGET_TIO);
			}
		} else
		{
			handler.cancelRetry(this);

			logger.info("Skipping loading dynamic properties for target " + this + " (target is broken or disabled)");
			TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, "TE45");
		}

	}

	/**
	 * Only a DISABLED value that StringUtils.checkTrue accepts gives DISABLED. Anything else,
	 * including a missing attribute, gives MONITORED. The status name is written back into the
	 * definition.
	 */
	private void initStatus()
	{
		if (StringUtils.checkTrue(instance.getDISABLED()))
			status = STATUS.DISABLED;
		else
			status = STATUS.MONITORED;
		instance.setSTATUS(status.getName());
	}

	/**
	 * The result of a pass. A null uploadInfo means no upload is requested. FALSE is a shared
	 * value meaning "changed, no upload".
	 */
	public static class DPStatus
	{
		public static final DPStatus FALSE = new DPStatus(false, null);

		private boolean   noChange;
		private UploadInfo uploadInfo;

		private DPStatus(boolean noChange, UploadInfo uploadInfo)
		{
			this.noChange = noChange;
			this.uploadInfo = uploadInfo;
		}

		@Override
		public String toString()
		{
			return ("DPStatus [noChange=" + noChange + ", uploadInfo=" + uploadInfo + "]");
		}

		public void setNoChange(boolean noChange)
		{
			this.noChange = noChange;
		}

		public boolean isNoChange()
		{
			return noChange;
		}

		public UploadInfo getUploadInfo()
		{
			return uploadInfo;
		}
	}

	public static class UploadInfo
	{
		private UPLOAD_REASON reason;
		int uploadWaitTime;

		public UploadInfo(UPLOAD_REASON reason, int uploadWaitTime)
		{
			this.reason = reason;
			this.uploadWaitTime = uploadWaitTime;
		}

		@Override
		public String toString()
		{
			return ("UploadInfo [reason=" + reason + ", uploadWaitTime=" + uploadWaitTime + "]");
		}

		/**
		 * Get upload wait time
		 * 
		 * @return wait time in seconds
		 */
		public int getUploadWaitTime()
		{
			return uploadWaitTime;
		}
		
		public UPLOAD_REASON getReason()
		{
			return reason;
		}
	}

	/**
	 * Each reason carries the event message id that uploadTargetInfoImpl records when the upload
	 * is submitted.
	 */
	private enum UPLOAD_REASON {
		NEW_TARGET ("TE15"),
		PARAM_SET ("TE16"),
		EXPLICIT_RERQ ("TE17"),
		CHANGE_IN_DP ("TE18"),
		REMOTE_CACHE_FAIL ("TE57");
		
		private String msgId;
		UPLOAD_REASON(String msgID)
		{
			this.msgId = msgID;
		}
		
		public String getMsgId()
		{
			return msgId;
		}
		
	}

	/**
	 * Slaves never upload. uploaded is set before the attempt and stays true even if the attempt
	 * fails. The latest property snapshot is saved before sending so later change checks compare
	 * against it. With waitTime above 0, the call blocks, and a wait timeout becomes
	 * UploadTimeoutException. Any other upload failure is recorded as an error and raised as a
	 * warning event.
	 */
	private void uploadTargetInfoImpl(int waitTime, UPLOAD_REASON reason) throws UploadTimeoutException
	{
		if (!isMaster())
		{
			logger.info("Skipping uploading target info for: " + this + " (target is a slave)");
			TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, "TE46");
			return;
		}

		
		if (logger.isDebugEnabled())
			logger.debug("Submiting upload for target " + this.toString() + " using waitTime=" + waitTime + ", reason=" + reason);

		try
		{
			uploaded = true;
			final String uploadStr = toUploadXml();
			final Map<String, String> props = getPropsToUpload();
			// A way to retrieve latest properties if needed
			UploadedPropertiesHandler.getInstance().saveLatestProperties(getID(), props);
			
			String msgId = "TE10"; // use default message Id as a fallback
			if(reason != null)
			{
				msgId = reason.getMsgId();
			}
			
			TargetEventManager.getInstance().addEvent(this, LEVEL.INFO, msgId, uploadStr);

			// The properties sent with the message are the same map that was just saved as the
			// latest snapshot.
			final MblMessage.MessageProperties msgProps = new MblMessage.MessageProperties() {
				@Override
				public Map<String, String> getUploadMessageProperties()
				{
					return props;
				}

				@Override
				public String getUploadCategoryName()
				{
					return "UPLOAD_DYN_PROP";
				}
			};

			MetadataMbl mbl = new MetadataMbl(DYNAMIC_PROPERTIES_UPLOAD, new MblMessage() {
				@Override
				public void serializeMessage(StringWriter writer, boolean pretty_print)
				{
					writer.write(uploadStr);
				}

				@Override
				public String getTargetType()
				{
					return TargetInstanceImpl.this.getID().getTypeName();
				}

				@Override
				public String getTargetId()
				{
					return TargetInstanceImpl.this.getID().getName();
				}

				@Override
				public TargetID getContainingTargetId()
				{
					return TargetInstanceImpl.this.getID();
				}

				@Override
				public MblMessage.MessageProperties getMessageProperties()
				{
					return msgProps;
				}
			}, getTargetIdentifier());

			UploadManager.UploadID uploadId = UploadManager.getInstance().uploadToDefinitionChannel(mbl);
			if (waitTime > 0)
			{
				try
				{
					UploadManager.getInstance().waitForUpload(uploadId, waitTime);
				} catch (UploadManager.uploadException e)
				{
					if (e.getReason() == UploadManager.UPLOAD_NOW_EXCEPTION.TIMEOUT)
						throw new UploadTimeoutException("Timeout while waiting for waitForUpload (timeout was " + waitTime + " seconds)");
					else
						throw e;
				}
			}
		} catch (UploadTimeoutException e)
		{
			throw e;
		} catch (UploadManager.UploadDisabledException e)
		{
			logger.info("Not uploading information for target [" + getID() + "] (Upload is disabled)");
		} catch (Exception e)
		{
			addError(e);
			logger.warn("Failed to upload info for target [" + getID() + "]", e);
			TargetEventManager.getInstance().addEvent(this, LEVEL.WARN, "TE12", e.getMessage());
		}

	}

	private void addProperty(BaseTargetProperty prop)
	{
		if (logger.isDebugEnabled())
			logger.debug("Adding a new property: " + prop + " for " + this);
		props.addProperty(prop);
	}

	@Override
	public void addDynamicProperty(String name, String value)
	{
		addProperty(new DynamicProperty(name, value));
	}

	/**
	 * Uses the exception's message as the reason, so the exception must not be null.
	 */
	private void processTargetLoadingError(Exception e, TargetBroken brokenCode)
	{
		processTargetLoadingError(e, e.getMessage(), brokenCode);
	}

	/**
	 * The agent policy can suppress only BROKEN_MISSING_PROPS. Every other code always marks the
	 * target broken.
	 */
	private void processTargetLoadingError(Throwable e, String reason, TargetBroken brokenCode)
	{
		logger.error("Error loading target [" + getID() + "] (" + reason + ")", e);

		if (brokenCode == TargetBroken.BROKEN_MISSING_PROPS
				&& PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.DONT_MARK_TARGET_BROKEN))
		{
			logger.info("NOT marking the target (" + this + ") as broken per current agent policy");
			return;
		}
		setBroken(brokenCode, reason);
	}

	/**
	 * Explicit association entries are added directly. For each composite membership entry, two
	 * checks follow. The first: if the member's type has an association to this type whose rule
	 * fits the direction, an association from the member to this target is added. The second: if
	 * this type has an association to the member's type with the matching rule, one from this
	 * target to the member is added. Members of unknown types are skipped. Only loadMetadata calls
	 * this, after checking that type is not null.
	 */
	private void loadTargetAssociation(AssociationHandler assocHandler) throws MetaDataProcessingException
	{
		if (instance.isSetAssocTargetInstance())
		{
			for (JaxbAssocTargetInstance assoc : instance.getAssocTargetInstance())
			{
				TargetID target = TargetID.generateID(getAssocTargetType(assoc), getAssocTargetName(assoc));
				assocHandler.addAssociation(getAssocName(assoc), getID(), target);
			}
		}

		JaxbCompositeMembership comp = instance.getCompositeMembership();
		if (comp != null)
		{
			for (Object member : comp.getMemberOfOrMember())
			{
				String typeName;
				String targetName;
				boolean memberOf;
				if (member instanceof JaxbMemberOf)
				{
					memberOf = true;
					JaxbMemberOf memOf = (JaxbMemberOf)member;
					typeName = memOf.getTYPE();
					targetName = memOf.getNAME();
				} else if (member instanceof JaxbMember)
				{
					memberOf = false;
					JaxbMember mem = (JaxbMember)member;
					typeName = mem.getTYPE();
					targetName = mem.getNAME();
				} else
					throw new IllegalStateException(
							"A member of CompositeMembership must be either Member ot MemberOf: " + member.getClass().getName());

				TargetType memberType = TargetManager.getInstance().getTargetType(typeName);
				if (null == memberType)
				{
					// just trace the issue with the members, not abort the
					// load.
					if (logger.isDebugEnabled())
						logger.debug("Target membership for [" + this + "] refer a non-existent target type [" + typeName + "]");
					continue;
				}
				TargetAssociation ta = memberType.getTargetAssociation(type.getName());
				if (logger.isDebugEnabled())
					logger.debug("CompositeMember T2: memberOf=" + memberOf + ", typeName=" + typeName + ", targetName=" + targetName + ", ta=" + ta);
				// For a Member entry this target is the parent, so the member type's rule must be
				// PARENT. For a MemberOf entry the rule must be MEMBER.
				if (ta != null && ((!memberOf && ta.getRule() == TargetAssociation.COMPOSITE_RULE.PARENT) || (memberOf && ta.getRule() == TargetAssociation.COMPOSITE_RULE.MEMBER)))
				{
					TargetID memberId = TargetID.generateID(typeName, targetName);
					assocHandler.addImplAssociation(ta.getName(), memberId, getID(), false);
				}

				// Add association from current target to composite's member with
				// additional check that this association has proper rule
				ta = type.getTargetAssociation(typeName);
				if (logger.isDebugEnabled())
					logger.debug("CompositeMember T1: memberOf=" + memberOf + ", typeName=" + typeName + ", targetName=" + targetName + ", ta=" + ta);
				if (ta != null && ((!memberOf && ta.getRule() == TargetAssociation.COMPOSITE_RULE.MEMBER) || (memberOf && ta.getRule() == TargetAssociation.COMPOSITE_RULE.PARENT)))
				{
					TargetID memberId = TargetID.generateID(typeName, targetName);
					assocHandler.addImplAssociation(ta.getName(), getID(), memberId, true);
				}
			}
		}
	}

	/**
	 * Prefers the newer ASSOC_TARGET_NAME attribute and falls back to NAME when it is empty.
	 */
	private String getAssocTargetName(JaxbAssocTargetInstance assoc)
	{
		String targetName = assoc.getASSOCTARGETNAME();
		if (StringUtils.isEmpty(targetName))
			targetName = assoc.getNAME();
		return targetName;
	}

	/**
	 * When both name attributes are empty, InvalidMetadataException propagates out of
	 * loadMetadata.
	 */
	private String getAssocName(JaxbAssocTargetInstance assoc) throws MetaDataProcessingException
	{
		String assocName = assoc.getASSOCIATIONNAME();
		if (StringUtils.isEmpty(assocName))
			assocName = assoc.getASSOCTARGET();
		if (StringUtils.isEmpty(assocName))
			throw new InvalidMetadataException("Missing association name in AssocTargetInstance for [" + getID() + "]");
		return assocName;
	}

	private String getAssocTargetType(JaxbAssocTargetInstance assoc)
	{
		String targetType = assoc.getASSOCTARGETTYPE();
		if (StringUtils.isEmpty(targetType))
			targetType = assoc.getTYPE();
		return targetType;
	}

	private void loadTargetTypeProperties()
	{
		for (TypeProperty prop : type.getTypeProperties())
			addProperty(prop);
	}

	/**
	 * Implicit credentials from the type come first, then explicit ones from the definition.
	 * Dynamic entries are ignored. An ENCRYPTED value of TRUE is decrypted. If decryption returns
	 * null, the raw value is kept and not marked encrypted. If decryption fails, the error is
	 * recorded and only that property is skipped. Credential-typed attributes, or ENCRYPTED of
	 * FALSE, mark a value as sensitive.
	 */
	private void loadCredentials()
	{
		credentials = new ArrayList<CredentialImpl>(type.getImplicitCredentials(this));
		if (!instance.isSetCredential())
			return;

		Map<String, TargetPropertyAttributes> propsAttrs = getPropertyAttributes();
		for (JaxbCredential c : instance.getCredential())
		{
			CredentialImpl cred = new CredentialImpl(c.getNAME(), c.getCREDTYPE());
			credentials.add(cred);

			for (JaxbProperty prop : c.getProperty())
			{
				if (prop.getISDYNAMIC() != null && StringUtils.checkBoolean(prop.getISDYNAMIC()))
				{
					if (logger.isDebugEnabled())
						logger.debug("ignoring dynamic property [" + prop.getNAME() + "] in target definition");
					continue;
				}

				String value = JaxbUtils.getValueFromNonEmptyAttributeOrContent(prop);
				boolean encrypted = false;
				if (StringUtils.checkTrue(prop.getENCRYPTED()))
				{
					if (logger.isDebugEnabled())
						logger.debug("Decrypting credential property " + prop.getNAME() + " for target [" + getID() + "]");
					try
					{
						String decProp = CryptUtils.decrypt(value);

						// crypto was not be initialized in SystemProperties
						if (decProp == null)
						{
							value = JaxbUtils.getValueFromNonEmptyAttributeOrContent(prop);
							if (logger.isDebugEnabled())
								logger.debug("Crypto not available (SystemProperties may have been initialized as readonly)");

						} else
						// property was decrypted
						{
							value = decProp;
							encrypted = true;
						}
					} catch (GeneralSecurityException e)
					{
						PersistException err = new PersistException("Can't decrypt credential property: " + prop.getNAME(), e);
						logger.error(err.getMessage(), err);
						addError(err);
						continue;
					}
				} else
				{
					TargetPropertyAttributes propAttrs = propsAttrs == null ? null : propsAttrs.get(prop.getNAME());
					if ((propAttrs != null && propAttrs.isCredential()) || StringUtils.checkFalse(prop.getENCRYPTED()))
					{
						encrypted = true;
						if (propAttrs != null && propAttrs.isCredential() && !StringUtils.checkFalse(prop.getENCRYPTED()))
						{
							logger.warn("Property [" + prop.getNAME()
									+ "] is defined as 'credential' but was missing an ENCRYPTED attribute in target " + getID() + " defintion");
						}
					}
				}

				boolean preserveCR = JaxbUtils.requiresPreserveCR(prop);

				InstanceProperty instanceProp = new InstanceProperty(prop.getNAME(), value);
				instanceProp.setEncrypted(encrypted);
				instanceProp.setPreserveCR(preserveCR);

				// non-persistent copy of the credential property in the target properties
				NonPersistentInstanceProperty nonPerProp = new NonPersistentInstanceProperty(prop.getNAME(), value);
				nonPerProp.setEncrypted(encrypted);
				nonPerProp.setPreserveCR(preserveCR);
				addProperty(nonPerProp);

				cred.addProp(instanceProp);
			}
		}
	}

	/**
	 * Same decryption and sensitivity rules as for credentials. Dynamic entries are also removed
	 * from the definition's own property list. Any exception marks the target broken with
	 * BROKEN_MISSING_PROPS, and the exception message becomes the reason.
	 */
	private void loadInstanceProperties()
	{
		try
		{
			List<JaxbProperty> properties = instance.getProperty();

			Map<String, TargetPropertyAttributes> propsAttrs = getPropertyAttributes();
			Iterator<JaxbProperty> propIt = properties.iterator();
			while (propIt.hasNext())
			{
				JaxbProperty property = propIt.next();
				if (property.getISDYNAMIC() != null && StringUtils.checkBoolean(property.getISDYNAMIC()))
				{
					if (logger.isDebugEnabled())
						logger.debug("ignoring dynamic property [" + property.getNAME() + "] in target definition");
					propIt.remove();
					continue;
				}

				String value = JaxbUtils.getValueFromNonEmptyAttributeOrContent(property);
				boolean encrypted = false;
				if (StringUtils.checkTrue(property.getENCRYPTED()))
				{
					if (logger.isDebugEnabled())
						logger.debug("Decrypting instance property " + property.getNAME() + " for target [" + getID() + "]");
					try
					{
						String decProp = CryptUtils.decrypt(value);
						if (decProp == null)
						{
							value = JaxbUtils.getValueFromNonEmptyAttributeOrContent(property);
							if (logger.isDebugEnabled())
								logger.debug("Crypto not available (SystemProperties may have been initialized as readonly)");
						} else
						{
							value = decProp;
							encrypted = true;
						}
					} catch (GeneralSecurityException e)
					{
						PersistException err = new PersistException("Can't decrypt instance property: " + property.getNAME(), e);
						logger.error(err.getMessage(), err);
						addError(err);
						continue;
					}
				} else
				{
					TargetPropertyAttributes propAttrs = propsAttrs == null ? null : propsAttrs.get(property.getNAME());
					if ((propAttrs != null && propAttrs.isCredential()) || StringUtils.checkFalse(property.getENCRYPTED()))
					{
						encrypted = true;
						if (propAttrs != null && propAttrs.isCredential() && !StringUtils.checkFalse(property.getENCRYPTED()))
						{
							logger.warn("Property [" + property.getNAME()
									+ "] is defined as 'credential' but was missing an ENCRYPTED attribute in target " + getID() + " defintion");
						}
					}
				}

				InstanceProperty instanceProp = new InstanceProperty(property.getNAME(), value);
				instanceProp.setEncrypted(encrypted);
				instanceProp.setPreserveCR(JaxbUtils.requiresPreserveCR(property));
				addProperty(instanceProp);
			}

		} catch (Exception e)
		{
			processTargetLoadingError(e, TargetBroken.BROKEN_MISSING_PROPS);
		}
	}

	/**
	 * For each declared instance property that has no value, the property is skipped if its
	 * validity conditions fail or it is optional or computed. Otherwise its name is added to a
	 * list. For example, missing A and B produce "A, B". The exception is thrown and caught here
	 * so the target is marked broken with that list as the reason. Any other exception gives a
	 * null reason.
	 */
	private void validateInstanceProperties()
	{
		StringBuilder missingProps = null;
		try
		{
			for (JaxbInstanceProperty instProp : type.getInstProps())
			{
				TargetProperty property = props.getProperty(instProp.getNAME());
				if (property != null)
					continue;

				// Check if such an optional property is valid
				List<JaxbValidIf> validIfs = new LinkedList<JaxbValidIf>();
				for (Object content : instProp.getContent())
				{
					if (content instanceof JaxbValidIf)
						validIfs.add((JaxbValidIf)content);
				}

				if (!ValidIf.isValid(getProperties(), validIfs))
				{
					if (logger.isTraceEnabled())
						logger.trace("Skipping InstanceProperty [" + instProp.getNAME() + "] as it is not valid");
					continue;
				}

				if (!StringUtils.checkBoolean(instProp.getOPTIONAL()) && !StringUtils.checkBoolean(instProp.getISCOMPUTED()))
				{
					if (missingProps == null)
						missingProps = new StringBuilder(instProp.getNAME());
					else
						missingProps.append(", ").append(instProp.getNAME());
				}
			}

			if (missingProps != null)
			{
				throw new InvalidMetadataException("A non-optional instance properties [" + missingProps + "] is missing from target [" + getID()
						+ "]");
			}
		} catch (Exception e)
		{
			String reason = null;
			if (missingProps != null)
				reason = missingProps.toString();
			processTargetLoadingError(e, reason, TargetBroken.BROKEN_MISSING_PROPS);
		}

	}

	/**
	 * Runs one pass over the handler's dynamic-property bindings. It tracks cancellation and the
	 * running future, and counts the numbers that are reported in the summary event when the pass
	 * ends.
	 */
	private class CalcDynamicProps implements Cancellable
	{
		private TargetManager.DynamicPropHandler handler;
		private FutureTask<Void>     action;
		private boolean                      cancelled;

		private List<JaxbDynamicProperties>  dynProps;
		private boolean                      loadFromCache;

		private boolean                      errorOccur;
		private boolean                      targetIsDown;

		private int                          numOfPropsCalculated;
		private int                          numOfPropsWithErr;
		private List<String>                 changedProps     = new LinkedList<String>();
		private int                          numOfDynPropsAdded;
		private List<String>                 dpFromCache      = new LinkedList<String>();

		public CalcDynamicProps(TargetManager.DynamicPropHandler handler)
		{
			this.handler = handler;
			// Entries computed without error are removed from this list during the pass, so only
			// unfinished bindings remain in it.
			dynProps = handler.getDynPropBindins(TargetInstanceImpl.this);
		}

		/**
		 * The flag is checked before each property. The running future is interrupted, which ends
		 * the current wait in executeOneDynamicProp.
		 */
		@Override
		public synchronized boolean cancel()
		{
			if (logger.isDebugEnabled())
				logger.debug("Canceling dynamic properties computation for " + TargetInstanceImpl.this);
			cancelled = true;
			if (action != null)
				return action.cancel(true);
			return true;
		}

		/**
		 * Retry flags are reset first. The time budget is the type's timeout in seconds times
		 * 1000; for example, 120 gives 120000 ms. A diagnostic event can override it with a value
		 * in milliseconds. A TargetIsDownException from a property switches the rest of the loop
		 * to properties allowed to run while down. Whatever the outcome, the finally block records
		 * the summary and then either schedules a retry or cancels any pending one.
		 */
		public void loadDynamicProperties()
		{
			if (dynProps == null || dynProps.isEmpty())
				return;
			
			injectError("loadDynamicProperties");

			TaskState.setDynamicPropsTask();
			needDynamicPropRetry = false;
			// reset pending flag
			dynamicPropRetryPending = false;

			loadFromCache = handler.shouldLoadFromCache();

			long startTime = System.currentTimeMillis();
			boolean dpTimeout = false;

			try
			{
				long tmpTimeout = type.getDynamicPropsLoadTimeout() * 1000;
				String timeoutStr = DiagEventsManager.getInstance().getEventSingleValue(EVENT_NAME_DP_TIMEOUT,
						EVENT_KEY_TARGET_TYPE, getID().getTypeName(),
						EVENT_KEY_TARGET_NAME, getID().getName());

				long baseTimeout = GeneralUtils.parseLong(timeoutStr, tmpTimeout);

				if (logger.isDebugEnabled())
					logger.debug("Starting dynamic properties calculation (" + dynProps.size() + ") for [" + desc() + "] " + "(baseTimeout="
							+ baseTimeout + ", tmpTimeout=" + tmpTimeout + ")");

				Map<String, String> cache = null;
				// Test targets neither read nor, in processDynamicProperty, save the persisted
				// cache.
				if (TargetInstanceImpl.this.testId == null)
				{
					cache = DynamicPropertiesCache.getInstance().getDynamicProperties(targetId);
				}

				for (Iterator<JaxbDynamicProperties> iterator = dynProps.iterator(); iterator.hasNext();)
				{
					try
					{
						if (cancelled)
						{
							if (logger.isDebugEnabled())
								logger.debug("aborting dynamic properties computation");
							break;
						}
						JaxbDynamicProperties prop = processDynamicProperty(baseTimeout, startTime, cache, iterator);
						if (prop == null)
							continue;
					} catch (TargetIsDownException e)
					{
						/*
						 * If the target is down, the rest of the properties are computed only if they are
						 * marked with the computeWhenDown attribute.
						 */
						needDynamicPropRetry = false;
						// Once this is set, later properties without COMPUTE_WHEN_DOWN are
						// skipped, and the rest get the full timeout instead of the remaining
						// budget.
						targetIsDown = true;
					}
				}

				/*
				 * If the target was detected as down, or the target was instructed to load from cache,
				 * copy the remaining cached dynamic properties to the target properties.
				 */
				if (cache != null && (loadFromCache || targetIsDown))
				{
					for (Map.Entry<String, String> entry : cache.entrySet())
					{
						addDynamicProperty(new DynamicProperty(entry.getKey(), entry.getValue(), true));
					}
				}
			} catch (DynamicPropTimeoutException e)
			{
				// A budget overrun marks the target too slow and requests a retry, unless the pass
				// was cancelled.
				dpTimeout = true;
				needDynamicPropRetry = true;
				setBroken(TargetBroken.BROKEN_DYNAMIC_PROP_TOOSLOW, e.getMessage());
				addError(e);
				TargetEventManager.getInstance().addEvent(targetId, LEVEL.ERROR, "TE22");
			} catch (MetaDataProcessingException e)
			{
				processTargetLoadingError(e, TargetBroken.BROKEN_NO_METADATA);
			} catch (TaskCancelledError e)
			{
				// The finally block still runs and records the summary. Because the pass was
				// cancelled, it cancels the retry instead of scheduling one.
				cancelled = true;
				// the finally block still records the counters
				return;
			} catch (Exception e)
			{
				processTargetLoadingError(e, TargetBroken.BROKEN_UNMONITORED);
				DiagManager.getInstance().handleException(e);
			} finally
			{
				TargetEventManager.getInstance().addEvent(getID(), LEVEL.INFO, "TE37",
						numOfPropsCalculated, numOfPropsWithErr, numOfDynPropsAdded,
						changedProps, System.currentTimeMillis() - startTime, dpFromCache, dpTimeout);

				DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.DP_NAME);
				// A retry is requested only for an uncancelled pass that asked for one. Its result
				// becomes dynamicPropRetryPending, which computeDynamic turns into dpFullyLoaded.
				if (!cancelled && needDynamicPropRetry)
				{
					dynamicPropRetryPending = handler.retryCalcDynamicProps(TargetInstanceImpl.this,
							TargetBroken.BROKEN_CRITICAL_OR_CAT_DP_RETRY_COMP);
					if(qaLoggerDynamicPropertiesExecution.isDebugEnabled())
					{
						qaLoggerDynamicPropertiesExecution.debug("Target " + getID() + " dynamic property computation has a critical failure OR not finished in time");

					}
				} else
				{
					handler.cancelRetry(TargetInstanceImpl.this);
					dynamicPropRetryPending = false;
					
				}

			}
		}

		/*
		 * Returns the processed JaxbDynamicProperties, or null if it was skipped because the target is
		 * down. The property is removed from the list when computed without an error. This method may
		 * also throw exceptions, if we want to mark the TIO as broken.
		 */
		private JaxbDynamicProperties processDynamicProperty(long baseTimeoutInMsec, long startTime, Map<String, String> cache,
				Iterator<JaxbDynamicProperties> iterator) throws MetaDataProcessingException, DynamicPropTimeoutException,
				TargetIsDownException
		{
			// A per-property diagnostic event can override the load-from-cache decision. With
			// cache loading on, a property whose required PROPLIST names are all cached is not
			// computed. For example, "a;b" with only a cached adds a and then computes. Otherwise
			// the timeout is what is left of the budget: a 60000 ms budget with 45000 ms elapsed
			// gives 15000 ms. errorOccur stays set for the whole pass, so after one failure later
			// properties are neither saved to the cache nor removed from the list.
			JaxbDynamicProperties prop = iterator.next();
			
			injectError3("processDynamicProperty", prop.getNAME());

			if (targetIsDown && !StringUtils.checkTrue(prop.getCOMPUTEWHENDOWN()))
			{
				if (logger.isDebugEnabled())
					logger.debug("Skipping loading dynamic property: [" + prop.getNAME() + "] as the target is down");
				return (null);
			}

			// Register this prop as a key for diag:
			DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.DP_NAME, prop.getNAME());

			if (logger.isDebugEnabled())
				logger.debug("Start loading dynamic property: [" + prop.getNAME() + "]");

			if (ValidIf.isValid(getProperties(), cache, prop.getValidIf()))
			{
				boolean executionError = false;

				boolean cacheFullyUsed = false;
				
				// diag event may override the load-from-cache decision
				Boolean loadFromCacheLocal = DiagEventsManager.getInstance().getEventSingleBoolValue(
						EVENT_NAME_DP_LOAD_FROM_CACHE, null,
						EVENT_KEY_TARGET_TYPE, getID().getTypeName(),
						EVENT_KEY_TARGET_NAME, getID().getName(),
						EVENT_KEY_DYNAMIC_PROP, prop.getNAME());
						
				if (loadFromCacheLocal == null)
					loadFromCacheLocal = loadFromCache;
					
				// In case of enabled loadFromCache, try to skip property calculation
				// and use values from cache; if any required value is missing, calculate the DP
				if(loadFromCacheLocal && cache != null)
				{
					if(prop.isSetPROPLIST())
					{
						// With every required name found in the cache, the computation for this
						// property is skipped entirely.
						cacheFullyUsed = addDynamicPropsFromCache(cache, prop.getPROPLIST().split(";"));
					}
					else
					{
						// empty list, we are ok
						cacheFullyUsed = true;
					}
					
					// add optional list
					if(prop.isSetOPTPROPLIST())
					{
						// ignore the correctness of optional stuff
						addDynamicPropsFromCache(cache, prop.getOPTPROPLIST().split(";"));
					}
				}

				if (!cacheFullyUsed)
				{
					long timeoutInMsec = baseTimeoutInMsec - (System.currentTimeMillis() - startTime);
					// when the target is down, give each property the full timeout
					if (targetIsDown)
					{
						timeoutInMsec = baseTimeoutInMsec;
					}
					// A budget already used up fails the whole pass with a timeout instead of
					// starting another task.
					if (timeoutInMsec <= 0)
						throw new DynamicPropTimeoutException("Dynamic properties calculation timeout (in '" + prop.getNAME() + "')");

					executionError = executeOneDynamicProp(prop, timeoutInMsec, cache);
					if (executionError)
						errorOccur = true;

					if (logger.isDebugEnabled())
						logger.debug("Done loading dynamic property: [" + prop.getNAME() + "] (needDynamicPropRetry=" + needDynamicPropRetry
								+ ", executionError=" + executionError + ", loadFromCache=" + loadFromCache + ", errorOccur=" + errorOccur
								+ ")");

					if (!errorOccur && !loadFromCache && TargetInstanceImpl.this.testId == null)
					{
						// The cache is told to drop stale entries only when saving after the last
						// binding, on a normal pass with the target up.
						boolean removeOld = !loadFromCache && !targetIsDown && !iterator.hasNext();
						DynamicPropertiesCache.getInstance().saveDynamicProperties(TargetInstanceImpl.this, removeOld);
					}
				}

				if (!errorOccur)
				{
					iterator.remove(); // Compute this prop only if necessary
					if (metrics != null)
						metrics.reevalUnknown(TargetInstanceImpl.this); // Retry reevals that may have failed as not all properties were loaded
				}
			} else
				logger.info("Skipping invalid dynamic property " + prop.getNAME() + " for target " + this);
			
			return prop;
		}

		/**
		 * Each value found is removed from the cache map and added as a cached dynamic property.
		 * Returns false if any name is absent. For example, "x;y" with only x cached adds x and
		 * returns false.
		 */
		private boolean addDynamicPropsFromCache(Map<String, String> cache, String[] props)
		{
			boolean fullyUsed = true;
			
			for (int i = 0; i < props.length; i++)
			{
				String value = cache.remove(props[i]);
				if (value != null)
				{
					addDynamicProperty(new DynamicProperty(props[i], value, true));
				}
				else
				{
					fullyUsed = false;
				}
			}
			
			return fullyUsed;
		}

		/**
		 * Submits the computation to the DYNAMIC_PROPS2 executor and waits up to the given time.
		 * The future is stored in action while waiting so that cancel can reach it. Values
		 * produced before a failure are still added, and any that differ from the cache are noted
		 * as changed. A non-critical failure with no missing category properties is only counted,
		 * and the method returns true. Critical failures and unresolved category properties fall
		 * to the generic handler, which marks the target broken and may request a retry.
		 */
		private boolean executeOneDynamicProp(JaxbDynamicProperties prop, long timeout, Map<String, String> cache) throws TargetIsDownException,
				DynamicPropTimeoutException
		{
			TargetBroken brokenReason = null;
			List<String> missingProps = null;
			List<String> missingCatProps = null;
			boolean executionError = false;
			boolean isCriticalProperty = StringUtils.checkTrue(prop.getISCRITICAL());

			try
			{

				Throwable err = null;

				CalcDynamicPropsAction calc = new CalcDynamicPropsAction(prop);
				TargetManager.SessionBasedTask calcTargetTask = new TargetManager.SessionBasedTask("CDProps:" + TargetInstanceImpl.this.getID() + ":"
						+ prop.getNAME(), calc, true);
				if (logger.isDebugEnabled())
					logger.debug("Submiting DP2 task " + calcTargetTask);
				TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS2).submit(calcTargetTask, null, true);
				FutureTask<Void> handle = calcTargetTask.getActionFuture();

				try
				{
					synchronized (this)
					{
						action = handle;
					}

					if (logger.isDebugEnabled())
						logger.debug("Waiting for DP2 task " + calcTargetTask + " with timeout: " + timeout + " msec");
					handle.get(timeout, TimeUnit.MILLISECONDS);

					synchronized (this)
					{
						action = null;
					}
				} catch (TimeoutException e)
				{
					// A wait timeout interrupts the task and then either reports the target down
					// or throws a timeout.
					safeCancel(handle);
					handleTimeout(prop, timeout, e);
				} catch (TaskCancelledError e)
				{
					// This may trigger if the entire TaskManager was canceled
					// (or timeout elapsed)
					safeCancel(handle);

					if (!e.getReasons(TaskTimeoutException.class).isEmpty())
					{
						// If it's timeout => Timeout processing
						handleTimeout(prop, timeout, e);
					}

					// Re-throw original exception
					throw e;
				} catch (ExecutionException e)
				{
					safeCancel(handle);

					err = e.getCause();
					if (err == null)
						throw new IllegalStateException("ExecutionException with no cause", e);
					// Only missing-property, metadata-execution and fetchlet causes are mapped to
					// broken reasons here. Any other cause is rethrown to the generic handler
					// below.
					if (err instanceof MissingPropertiesException)
						brokenReason = TargetBroken.BROKEN_DYNAMIC_PROP_MISSING;
					else if (err instanceof MetadataExecutionException || err instanceof FetchletException)
						brokenReason = TargetBroken.BROKEN_DYNAMIC_PROP_ERROR;
					else
						throw err;
				} catch (Throwable e)
				{
					safeCancel(handle);
					throw e;
				} finally
				{
					// Record the property values loaded, even if the computation did not complete
					for (DynamicProperty p : calc.getProperties())
					{
						String oldValue = cache == null ? null : cache.get(p.getName());
						if (oldValue == null || !oldValue.equals(p.getValue()))
							changedProps.add(p.getName());
						numOfDynPropsAdded++;
						addDynamicProperty(p);
					}
					numOfPropsCalculated++;
				}

				if (err != null)
				{
					executionError = true;

					TargetInstanceImpl.this.addError(err);

					missingProps = new LinkedList<String>(calc.getMissingProps());
					// This call also removes from missingProps every name that was computed or
					// filled from the cache.
					missingCatProps = useCacheForMissingCatProps(missingProps);

					if (logger.isDebugEnabled())
					{
						logger.debug("Error during dynamic property " + prop.getNAME() + " calculation: critical=" + isCriticalProperty
								+ ", missingCatProps=" + missingCatProps + ", missingProps=" + missingProps, err);
					}
					
					if(qaLoggerDynamicPropertiesError.isDebugEnabled())
					{
						qaLoggerDynamicPropertiesError.debug("Dynamic property " + prop.getNAME() + " error: " + err.getMessage());
					}

					// A critical property, or a category property with no cached fallback, is
					// treated as fatal for this binding. Before rethrowing, the target is probed
					// with its response metric, unless the binding may run while the target is
					// down.
					if ((!missingCatProps.isEmpty() || isCriticalProperty))
					{
						/*
						 * If the property is marked as 'COMPUTE_WHEN_DOWN' we do not check if the target is down,
						 * and instead proceed to compute all the properties.
						 */
						if (!StringUtils.checkTrue(prop.getCOMPUTEWHENDOWN()))
							checkIfTargetIsDown(err);
						else
							if (logger.isDebugEnabled())
								logger.debug("Skipping checking if target is down becuase the DP is marked as 'COMPUTE_WHEN_DOWN'");
						throw err;
					}

					TargetEventManager.getInstance().addEvent(targetId, LEVEL.INFO, "TE21", prop.getNAME(), err.getMessage());

					DiagManager.getInstance().handleException(err);

					numOfPropsWithErr++;
				}
			} catch (TargetIsDownException e)
			{
				markAsDown();
				// With cache loading on, a down target does not stop the pass. Returning true
				// counts this binding as an execution error.
				if (!loadFromCache)
					throw e;

				// Execution error occurred => assume that no other retries
				// should be done
				return (true);
			} catch (InvalidMetadataException e)
			{
				setBroken(TargetBroken.BROKEN_NO_METADATA, e.getMessage());
				addError(e);

				if (logger.isDebugEnabled())
				{
					logger.debug("Error during dynamic property " + prop.getNAME() + " calculation", e);
				}
				numOfPropsWithErr++;
			} catch (TaskCancelledError e)
			{
				throw e;
			} catch (DynamicPropTimeoutException e)
			{
				if (!loadFromCache)
					throw e;

				// Execution error occurred => assume that no other retries
				// should be done
				return (true);
			} catch (Throwable e)
			{
				numOfPropsWithErr++;

				boolean catPropMissing = false;
				if (!executionError) // try to avoid multiple counting
					TargetInstanceImpl.this.addError(e);

				if (logger.isDebugEnabled())
				{
					logger.debug("Error during dynamic property " + prop.getNAME() + " calculation for " + TargetInstanceImpl.this.toString(), e);
				}

				// don't break the target if optional property is missing
				if (missingCatProps != null && !missingCatProps.isEmpty())
				{
					setBroken(TargetBroken.BROKEN_CATEGORY_DYNAMIC_PROP_ERROR, e.getMessage());
					catPropMissing = true;
				}

				if (executionError)
				{
					TargetEventManager.LEVEL level = TargetEventManager.LEVEL.INFO;
					if (isCriticalProperty || catPropMissing)
					{
						level = TargetEventManager.LEVEL.ERROR;
					}
					TargetEventManager.getInstance().addEvent(targetId, level, "TE21", prop.getNAME(), e.getMessage());
				}

				// A retry is requested when a critical property failed and adding its code would
				// not make the target fully broken, or when a category property is still missing.
				// For example, a critical failure whose code sets only a partial bit schedules a
				// retry.
				if ((isCriticalProperty && executionError && !TargetBroken.isFullyBroken(getBrokenCode() | brokenReason.getCode()))
						|| (executionError && catPropMissing))
					needDynamicPropRetry = true;
				if (brokenReason == null)
					brokenReason = TargetBroken.BROKEN_DYNAMIC_PROP_ERROR;
				setBroken(brokenReason, e.getMessage());

				// An Error is rethrown after the target is marked broken. Other exceptions are
				// reported to DiagManager and return true.
				if (e instanceof Error)
					throw (Error)e;

				executionError = true;
				DiagManager.getInstance().handleException(e);
			}

			return executionError;
		}

		/**
		 * Runs the response metric with the configured timeout. If the response metric item does
		 * not exist anywhere in the cause chain, the target is assumed up. Any other failure of
		 * the check is recorded and treated as down. When the target is down,
		 * TargetIsDownException wraps the original computation error.
		 */
		private void checkIfTargetIsDown(Throwable err) throws TargetIsDownException
		{
			boolean targetIsDown = false;
			try
			{
				int timeout = Math.max(0, responseMetricTimeoutforDP.get());
				if (timeout == 0)
					timeout = -1;
				// the Response conditions are in the target's collection file, not read yet at load
				CollectionManager.getInstance().ensureCollectionInit(TargetInstanceImpl.this.getID());
				targetIsDown = !ResponseMetric.runResponseMetric(TargetInstanceImpl.this, timeout);
			} catch (Exception e)
			{
				boolean noResponseMetric = false;
				Throwable curTh = e;
				while (curTh != null)
				{
					if (curTh instanceof ItemBasedException.NoSuchItemException)
					{
						noResponseMetric = true;
						break;
					}
					curTh = curTh.getCause();
				}

				// If the response metric is missing, assume target is up
				if (noResponseMetric)
				{
					if (logger.isDebugEnabled())
						logger.debug("Response metric for [" + TargetInstanceImpl.this.getID() + "] is missing, assume target is up");
					targetIsDown = false;
				} else
				{
					// If the response metrics are broken, assume target is down
					TargetInstanceImpl.this.addError(e);
					if (logger.isDebugEnabled())
					{
						logger.debug("Response metric for [" + TargetInstanceImpl.this.getID() + "] returned an error, assume target is down", e);
					}
					targetIsDown = true;
				}
			}

			if (targetIsDown)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Response metric indicates that " + TargetInstanceImpl.this.getID() + " is down");
				}
				throw new TargetIsDownException(err);
			} else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Response metric indicates that " + TargetInstanceImpl.this.getID() + " is up");
				}
			}
		}

		/**
		 * Cancelling is best effort. A failure is only logged so it cannot hide the original
		 * error.
		 */
		private void safeCancel(FutureTask<Void> handle)
		{
			try
			{
				handle.cancel(true);
			} catch (Exception e1)
			{
				if (logger.isDebugEnabled())
					logger.debug("Failed to cancel handle: " + handle, e1);
			}
		}

		/**
		 * The down check runs first, so a timeout on an unreachable target is reported as down
		 * rather than as slow.
		 */
		private void handleTimeout(JaxbDynamicProperties prop, long timeout, Throwable cause) throws DynamicPropTimeoutException,
				TargetIsDownException
		{
		        if (logger.isDebugEnabled())
			{
				logger.debug("Timeout during dynamic property " + prop.getNAME() + " calculation (timeout was " + timeout + ")", cause);
			}
		        if(qaLoggerDynamicPropertiesTimeout.isDebugEnabled())
		        {
			  qaLoggerDynamicPropertiesTimeout.debug("TIMEOUT reached in computing dynamic properties for target " + TargetInstanceImpl.this.getID());
		        }

			checkIfTargetIsDown(cause);

			throw new DynamicPropTimeoutException("Dynamic properties calculation timeout (in '" + prop.getNAME() + "')", cause);
		}

		/**
		 * Changes the given list in place. Names now present in the properties are dropped.
		 * Category names with a cached value are filled from the cache and dropped. Category names
		 * with no cached value are returned. Missing names that are not category properties stay
		 * in the list but are not returned. For example, a missing category c with no cached value
		 * returns [c].
		 */
		private List<String> useCacheForMissingCatProps(List<String> missingProps)
		{
			List<String> missingCatProps = new ArrayList<String>();
			Map<String, String> cachedProps = DynamicPropertiesCache.getInstance().getDynamicProperties(TargetInstanceImpl.this.getID());
			Iterator<String> missPropsIt = missingProps.iterator();
			Set<String> categoryProps = TargetInstanceImpl.this.type.getCategoryProps();

			while (missPropsIt.hasNext())
			{
				String missingProp = missPropsIt.next();
				if (TargetInstanceImpl.this.props.getProperty(missingProp) != null)
				{
					// Was calculated
					missPropsIt.remove();
				} else if (categoryProps.contains(missingProp))
				{
					String value = (cachedProps == null ? null : cachedProps.get(missingProp));
					if (value != null)
					{
						DynamicProperty newProp = new DynamicProperty(missingProp, value, true);
						addDynamicProperty(newProp);
						if (newProp.isEncrypted())
							value = "***"; // Don't show password to logs
						logger.info("Using cached value [" + value + "] for category property [" + missingProp + "] for "
								+ TargetInstanceImpl.this.toString());
						TargetEventManager.getInstance().addEvent(TargetInstanceImpl.this, LEVEL.INFO, "TE8", missingProp, value);
						missPropsIt.remove();
					} else
						missingCatProps.add(missingProp);
				}
			}
			return missingCatProps;
		}

		/**
		 * Names listed as credential instance properties are always marked encrypted. A cached
		 * origin is recorded once per name for the summary event.
		 */
		private void addDynamicProperty(DynamicProperty prop)
		{
			if (credentialInstProp.contains(prop.getName()))
				prop.setEncrypted(true);

			TargetInstanceImpl.this.addProperty(prop);

			if (prop.isFromCache() && !dpFromCache.contains(prop.getName()))
				dpFromCache.add(prop.getName());
		}
		
		private void injectError(String location)
		{
			injectError(location, null);
		}

		/**
		 * Diagnostic hook: ErrorInjector may throw here based on the location, target ID and
		 * optional property name.
		 */
		private void injectError(String location, String dpName)
		{
			if (dpName != null)
				ErrorInjector.getInstance().injectError(CalcDynamicProps.class, location, "DP_NAME", dpName, 
					"TARGET_ID", TargetInstanceImpl.this.getID().toString());
			else
				ErrorInjector.getInstance().injectError(CalcDynamicProps.class, location, "TARGET_ID", TargetInstanceImpl.this.getID().toString());
		}

		/**
		 * Unwraps an injected cause that matches one of the declared checked types so it follows
		 * the normal error path. Any other cause is rethrown still wrapped.
		 */
		private void injectError3(String location, String dpName) throws MetaDataProcessingException, DynamicPropTimeoutException, TargetIsDownException
		{
			try 
			{
				injectError(location, dpName);
			}
			catch(ErrorInjector.InjectedErrorWrapper e)
			{
				Throwable cause = e.getCause();
				if (cause instanceof MetaDataProcessingException)
					throw (MetaDataProcessingException)cause;
				else if (cause instanceof TargetIsDownException)
					throw (TargetIsDownException)cause;
				else if (cause instanceof DynamicPropTimeoutException)
					throw (DynamicPropTimeoutException)cause;

				// caught exception we cannot throw does not match any interesting cases
				throw e;
			}
		}

	}

	/**
	 * The executor task for one binding. dynProp is created only inside call, so a task that never
	 * started reports no properties and no missing names.
	 */
	private class CalcDynamicPropsAction implements Action<Void>
	{
		private JaxbDynamicProperties  prop;
		private DynamicProperties     dynProp;
		private boolean               cancelled;
		private boolean               done;

		public CalcDynamicPropsAction(JaxbDynamicProperties prop)
		{
			this.prop = prop;
		}

		/**
		 * When already done or cancelled this does nothing and returns true. Otherwise it sets the
		 * flag that call checks on entry and forwards the cancel to a computation already running.
		 */
		@Override
		public boolean cancel()
		{
			if (cancelled || done)
				return true;

			cancelled = true;
			if (dynProp != null)
				return (dynProp.cancel());
			return (true);
		}

		public List<DynamicProperty> getProperties()
		{
			if (dynProp != null)
				return (dynProp.getProperties());
			return Collections.emptyList();
		}

		public List<String> getMissingProps()
		{
			if (dynProp != null)
				return (dynProp.getMissingProperties());
			return Collections.emptyList();
		}

		@Override
		public boolean isInterruptible()
		{
			return true;
		}

		/**
		 * A task cancelled before it starts returns at once. Otherwise the computation's exception
		 * is rethrown so that the waiting future reports it as an ExecutionException.
		 */
		@Override
		public Void call() throws Exception
		{
			if (cancelled)
				return null;

			if (qaLoggerDynamicPropertiesExecution.isDebugEnabled())
				qaLoggerDynamicPropertiesExecution.debug("TargetManager : Computing dynamic property: [" + prop.getNAME() + "]");

			logger.debug("Computing dynamic property: [" + prop.getNAME() + "] for " + TargetInstanceImpl.this.desc());

			long curStartTime = System.currentTimeMillis();
			dynProp = new DynamicProperties(TargetInstanceImpl.this, prop);

			boolean error = false;

			try
			{
				TaskState.setDynamicPropsTask();
				dynProp.computeProperties();
				done = true;
			} catch (Exception e)
			{
				error = true;
				throw e;
			} finally
			{
				long endTime = System.currentTimeMillis();
				if (logger.isDebugEnabled())
					logger.debug("Computing of dynamic property: [" + prop.getNAME() + "] is done (" + (endTime - curStartTime) + " msec, error="
							+ error + ")");
			}

			return null;
		}
	}

	/**
	 * One recorded test failure. getMessage joins the metric name and text with ';'.
	 */
	static class TestMetricExceptions
	{
		String metricName;
		String message;

		protected TestMetricExceptions(String metricName, String message)
		{
			this.metricName = metricName;
			this.message = message;
		}

		protected String getMetricName()
		{
			return (metricName);
		}

		protected String getMessage()
		{
			return (metricName + ";" + message);
		}

		@Override
		public String toString()
		{
			return ("TestMetricException: " + getMessage());
		}
	}

	/**
	 * Marker type: properties of this class are skipped by toXmlAddTargetProp and
	 * getPropsToUpload, so their values are never persisted or uploaded.
	 */
	private static class NonPersistentInstanceProperty extends InstanceProperty implements NonPersistence
	{
		public NonPersistentInstanceProperty(String name, String value)
		{
			super(name, value);
		}
	}

	/**
	 * Credentials of this class are left out of the XML that toXmlImpl builds.
	 */
	static class ImplicitCredential extends CredentialImpl
	{
		public ImplicitCredential(String name, String credType)
		{
			super(name, credType);
		}
	}

	/**
	 * Private, so it is created and caught only within this class. It signals that the shared
	 * dynamic-property time budget ran out.
	 */
	private static class DynamicPropTimeoutException extends MetadataExecutionException
	{
		public DynamicPropTimeoutException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public DynamicPropTimeoutException(String message)
		{
			super(message);
		}
	}
}
