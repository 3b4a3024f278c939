/*
 * Keeps the agent's live registry of target instances in a synchronized, insertion-ordered map
 * keyed by TargetID, alongside a JaxbTargetsWrapper holding the stored target definitions. Adding
 * targets takes the targets write lock, registers one top-level TargetOperationTracker, turns each
 * XML definition into a SavedTargetOperation, then saves static data, rewrites the stored
 * definition set, saves dynamic data and runs post-save actions, reporting progress between
 * phases. Marking a target as down follows the same lock-and-tracker order on a copied instance.
 * Correlation keys come from a real-time collection of the type's correlation-keys metric, and any
 * failure is stored in the result object rather than thrown.
 */
package oracle.sysman.gcagent.metadata;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import oracle.sysman.emSDK.agent.DuplicateTargetException;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.NoSuchTargetTypeException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.emSDK.agent.client.exception.NoSuchMetricException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.error.MetadataErrMsgID;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.PropertiesEncoderDecoder;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.target.interaction.execution.RTMCollection;
import oracle.sysman.gcagent.tmmain.autotune.AutoTuneMgr;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetManager extends TMComponent
		implements Offlineable, TMComponentProgress
{
	/**
	 * Shared zero-length array for toArray, so the list converts to a TargetOperation[] of the
	 * right size without a cast.
	 */
	private static final TargetOperation[] EMPTY_OPER_ARRAY = new TargetOperation[0];

	private static Logger logger = LoggingManager.getLogger(TargetManager.class);

	/**
	 * Ratio threshold used by updateAutoTune: auto-tuning is enabled when current targets divided
	 * by targets being added exceeds this value (default 10).
	 */
	public static final ConfigProperty<Integer> autoTuneTargetAddition = Config.newIntProperty(
			"_AutoTuneTargetAdditionThreshold", 10);

	/**
	 * Bounded lock wait used only when addTargetsImpl is called with noWaitForLock; it is clamped
	 * to at least 1 ms before use.
	 */
	public static final ConfigProperty<Integer> addTargestNoWaitLockTO = Config.newIntProperty("_addTargetsNoWaitLockTO",
			500);							// in millisecs

	/**
	 * Insertion-ordered and wrapped as synchronized; single calls are atomic, but compound work
	 * such as several removals is done inside synchronized(targetMap), as in
	 * updateTargetsXmlWithSavedtargets.
	 */
	private Map<TargetID, TargetInstanceImpl> targetMap = Collections
			.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

	/**
	 * Current stored definition set; updateTargetsXmlWithSavedtargets builds a new set from it and
	 * fails with IllegalStateException if it is still null.
	 */
	private JaxbTargetsWrapper targetInstances;

	/**
	 * Checked between definitions and before the XML rewrite, so setting it aborts a batch in
	 * progress with IllegalStateException.
	 */
	private boolean shutdown;

	private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

	/**
	 * At most one top-level operation at a time; it is set after the write lock is taken and
	 * cleared in a finally block before unlocking.
	 */
	private TargetOperationTracker curTargetOperation;

	/**
	 * Per-definition outcome of an add; the id and any error go through the inherited setters, and
	 * the instance is filled in only after post-save actions run.
	 */
	private static class AddTargetResultImpl extends TargetResultImpl
			implements AddTargetResult
	{

		private int brokenCode;

		private String brokenReason;

		private TargetInstance instance;

		public AddTargetResultImpl()
		{
		}

		@Override
		public int getBrokenCode()
		{
			return this.brokenCode;
		}

		public void setBrokenCode(int brokenCode)
		{
			// The code is stored already masked by TargetBroken.maskExternalCode, so getBrokenCode
			// returns the masked value, not the raw argument.
			this.brokenCode = TargetBroken.maskExternalCode(brokenCode);
		}

		@Override
		public String getBrokenReason()
		{
			return this.brokenReason;
		}

		public void setBrokenReason(String brokenReason)
		{
			this.brokenReason = brokenReason;
		}

		@Override
		public TargetInstance getInstance()
		{
			return this.instance;
		}

		public void setInstance(TargetInstance instance)
		{
			this.instance = instance;
		}

		@Override
		public String toString()
		{
			return "AddTargetResultImpl [instance=" + this.instance + ", brokenCode=" + this.brokenCode + ", brokenReason="
					+ this.brokenReason + ", getError()=" + getError() + ", getID()=" + getID() + "]";
		}

	}

	public enum OperationType
	{
		LOAD_TARGET_STATIC,
		LOAD_TARGET_DYNAMIC,
		ADD_TARGET,
		RECALC_TARGET,
		SAVE_TARGET_DEPENDENT,
		SAVE_TARGET_NEW_ASSOC,
		RETRY_TARGET;
	}

	/**
	 * Resolves the target's type, looks up its correlation-keys metric, runs a real-time
	 * collection for it and keeps each two-column row as a key/value pair. Every exception,
	 * including a missing type or metric, ends up in result.setError, so callers must check the
	 * result for an error rather than catch.
	 */
	private void computeCorrKeysForOneTarget(ComputeCorrKeysResultImpl result)
	{
		try
		{
			TargetInstance targetInstance = result.getInstance();
			if (logger.isDebugEnabled())
			{
				logger.debug("TM.computeCorrelationKeysForTarget: computing corrleation keys for: " + targetInstance);
			}

			TargetType type = targetInstance.getType();
			if (type == null)
			{
				throw new NoSuchTargetTypeException(targetInstance.getID().getTypeName());
			}

			DataItemId dataItem = type.getTypeDataItems().getCorrelationKeysMetric();
			if (dataItem == null)
			{
				throw new NoSuchMetricException();
			}

			CollectionResult collectionResult = RTMCollection.getRTMRequest(targetInstance,
					dataItem.getDataItemId(), null, null, null);

			// Example: 3 rows where one has 3 columns gives count 3, two pairs and skipped 1.
			Iterator<CollectionRow> rowIterator = collectionResult.getCollectionRow();
			List<String[]> corrKeys = new LinkedList<>();

			int count = 0;				// just for debug
			int skipped = 0;
			while (rowIterator.hasNext())
			{
				count++;
				CollectionRow row = rowIterator.next();

				// only key/value rows are used
				if (row.getColumnCount() != 2)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("TM.computeCorrelationKeysForTarget: Ignoring a row with " + row.getColumnCount() + " columns");
					}
					skipped++;
					continue;
				}

				// A null collection value becomes a null entry in the pair, because
				// getCVStringValue returns null for it.
				String[] pair = { getCVStringValue(row.getCollectionValueIdx(0)),
						getCVStringValue(row.getCollectionValueIdx(1)) };
				corrKeys.add(pair);

			}

			if (logger.isDebugEnabled())
			{
				logger.debug("TM.computeCorrelationKeysForTarget: Finished computing correlation keys ("
						+ count + " rows, " + corrKeys.size() + " results, " + skipped + "skipped)");
			}
			result.setCorrelationKeys(corrKeys);
			result.setSkippedRows(skipped);
		}
		catch (Exception e)
		{
			result.setError(e);
		}
	}

	/**
	 * Encodes the whole map as one string and upserts it under the given key, replacing the
	 * previous value; createTTMDKey builds the key used for this state.
	 */
	private void updateTargetMetaVersionStateImpl(StateMgr.StateKey key, Map<String, String> newState)
	{
		String value = PropertiesEncoderDecoder.encodePairs(newState);
		StateMgr.getInstance().upsertStateEntry(key, value, false);
		if (logger.isDebugEnabled())
		{
			logger.debug("Updating STATE_TTMD state with [" + value + "]");
		}
	}

	/**
	 * Returns null when the target has no current instance, the existing instance when it is
	 * already presumed down, and otherwise a new copied instance marked down; the old instance
	 * itself is never changed.
	 */
	private TargetInstance markCurrentTargetAsDown(TargetID targetId) throws PersistException,
			NoSuchTargetException
	{
		GeneralUtils.checkNullArg(targetId, "Null targetId");
		lockTargetsForWrite();
		TargetInstanceImpl newTarget = null;
		try
		{
			// Must follow the lock; createNewTopLevelOperation throws if another tracker is still
			// registered.
			createNewTopLevelOperation(new TargetOperationTracker(1, "Mark Target is DOWN", "MTD"));
			if (logger.isDebugEnabled())
			{
				logger.debug("Setting target [" + targetId + "] status as DOWN");
			}
			TargetInstance target = getTargetNoFiltering(targetId);
			if (target == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target " + targetId + " doesn't have a current instance (session="
							+ getCurrentSession() + ") to mark as DOWN");
				}
				return null;
			}
			if (target.isPresumedDown())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target [" + targetId + "] status is already set to DOWN (no change)");
				}
				return target;
			}
			try
			{
				newTarget = createNewTargetInstance(targetId, true/* copy */);
			}
			catch (NoSuchTargetException e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target " + targetId + " doesn't have a current instance (session="
							+ getCurrentSession() + ") to mark as DOWN");
				}
				return null;
			}
			catch (Exception e)
			{
				throw new PersistException("Couldn't create a new target instance", e);
			}
			// A copy with the same runtime version as the current instance means no new instance
			// was created, so marking it would act on the live one.
			if (newTarget.getRuntimeVersion() == target.getRuntimeVersion())
			{
				throw new IllegalStateException("New target instance is the same as the old one: "
						+ newTarget);
			}

			newTarget.markAsDown();
		}
		finally
		{
			//
			// Unlock
			//
			this.curTargetOperation = null;
			unlockTargets();
		}
		assert newTarget != null;
		return newTarget;
	}

	/**
	 * Adds or modifies the targets defined by the given XML definitions.
	 *
	 * @param targetsXml
	 * @param startCollections
	 * @param testTargets
	 * @param noWaitForLock
	 * @return one result per definition
	 * @throws MetadataLoadingException
	 * @throws PersistException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 * @throws TargetOperationUnavailableException
	 *             If the TargetManager was shut down or the target lock could not be taken in time.
	 */
	private AddTargetResultImpl[] addTargetsImpl(String[] targetsXml, boolean[] startCollections,
			boolean testTargets, boolean noWaitForLock) throws MetadataLoadingException, PersistException,
			TimeoutException, InterruptedException, TargetOperationUnavailableException
	{
		// Checked before argument validation and before taking any lock, so a shut-down manager
		// fails fast.
		if (isShutdown())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Ignoring request to add targets as TM is in shutdown mode");
			}
			throw new TargetOperationUnavailableException("The TargetManager was shutdown");
		}

		DiagEventsManager
				.getInstance()
				.checkEvent("TM_AddTargets", "IS_TEST_TARGETS", Boolean.toString(testTargets),
						"WAIT_FOR_LOCK", Boolean.toString(!noWaitForLock));

		GeneralUtils.checkNullArg(targetsXml, "null targetsXml");
		// startCollections may be null, meaning no definition starts collections; otherwise it is
		// parallel to targetsXml.
		if (startCollections != null
				&& targetsXml.length != startCollections.length)
		{
			throw new IllegalArgumentException("Mismatch array sizes (" + targetsXml.length + " and "
					+ startCollections.length + ")");
		}
		// An empty batch returns without locking or registering an operation.
		if (targetsXml.length == 0)
		{
			return new AddTargetResultImpl[0];
		}

		AddTargetResultImpl[] results = null;

		// The masked copies are what the debug logs print; parsing always uses the raw XML.
		String[] maskedXml = new String[targetsXml.length];
		for (int i = 0; i < maskedXml.length; i++)
		{
			maskedXml[i] = maskPropertiesValue(targetsXml[i]);
		}

		//
		// Lock
		//
		if (noWaitForLock)
		{
			// Example: a configured value of 0 or below gives a 1 ms wait; the default waits 500
			// ms and then fails with TargetOperationUnavailableException.
			int waitInMsec = Math.max(1, addTargestNoWaitLockTO.get());
			if (!lockTargetsForWriteFixWait(waitInMsec))
			{
				throw new TargetOperationUnavailableException("pending targets operation is still pending");
			}
		}
		else
		{
			lockTargetsForWrite();
		}

		try
		{
			// we are registering as the current operation
			createNewTopLevelOperation(new TargetOperationTracker(3, "Add Targets", "ADDT"));
			// Taken before any addition; for example 200 existing targets and 10 new ones give a
			// ratio of 20, which exceeds the default 10.
			int numberCurrentTargets = targetMap.size();
			int targetsToAdd = targetsXml.length;
			// Test targets skip both auto-tuning and instance validation.
			if (!testTargets)
			{
				updateAutoTune(numberCurrentTargets, targetsToAdd);

				validateTargetInstances();
			}

			results = new AddTargetResultImpl[targetsXml.length];
			List<SavedTargetOperation> targetOps = new LinkedList<>();
			//
			// Create ops
			// * mark replaced targets for cleanup
			//
			// value: whether the target replaces an existing one
			Map<TargetID, Boolean> participateTargets = new HashMap<>();
			// One loader serves the whole batch and is finished after the loop, even when some
			// definitions failed.
			MetadataManager.Loader loader = MetadataManager.createLoader();
			for (int i = 0; i < targetsXml.length; ++i)
			{
				// This check is outside the per-definition try, so shutdown aborts the whole batch
				// instead of being recorded in one result.
				if (this.shutdown)
				{
					throw new IllegalStateException("TargetManager was shutdown");
				}

				// Created before the try so that every index has a result, even when its
				// definition fails to parse.
				results[i] = new AddTargetResultImpl();
				try
				{
					boolean startCollection = ((startCollections == null) ? false : startCollections[i]);

					if (logger.isDebugEnabled())
					{
						logger.debug("Adding a target from the following definition: {"
								+ maskedXml[i] + "} (start_collection=" + startCollection + ", testTarget="
								+ testTargets + ")");
					}
					if (targetsXml[i] == null)
					{
						throw new MetadataLoadingException("null target definition");
					}
					if (targetsXml[i].length() == 0)
					{
						throw new MetadataLoadingException("Empty target definition");
					}
					JaxbTarget jaxbTarget = loadTargetFromXML(targetsXml[i], loader);

					TargetID id = TargetID.generateID(jaxbTarget.getTYPE(), jaxbTarget.getNAME());
					// Test targets get a generated ID and their definition is renamed to match, so
					// they never find or replace a live target; testId keeps the original ID.
					TargetID testId = id;
					results[i].setId(id);
					SavedTargetOperation savedTarget = null;
					TargetInstanceImpl oldTarget;
					if (testTargets)
					{
						id = createTestTargetID(jaxbTarget.getTYPE(), jaxbTarget.getNAME());
						jaxbTarget.setNAME(id.getName());
						oldTarget = null;
					}
					else
					{
						oldTarget = targetMap.get(id);
					}
					// A second definition with the same ID in one batch gets a
					// DuplicateTargetException in its own result, while the first definition
					// proceeds.
					if (participateTargets.containsKey(id))
					{
						// Target already in the process of addition
						throw new DuplicateTargetException(id);
					}
					if (oldTarget != null)
					{
						//check identifiers
						if (oldTarget.getTargetIdentifier() != null
								&& !oldTarget.getTargetIdentifier().equals(jaxbTarget.getIDENTIFIER()))
						{
							throw new MetadataLoadingException(MetadataErrMsgID.EMA3_WRONG_IDENTIFIER,
									oldTarget.getID());
						}

						//
						// Modify target
						//

						// keep a non-master target from becoming a master
						if (!oldTarget.isMaster())
							jaxbTarget.setISMASTER("FALSE");

						// clean the stored state of an existing remote host target
						if (id.getTypeName().equals("host"))
						{
							if (logger.isDebugEnabled())
							{
								logger.debug("cleaning state for existing remote host target, id: " + id.getName());
							}
							RemotePluginManager.getInstance().cleanupRemoteHostState(id.getName());
						}
						savedTarget = new SavedTargetOperation(id, jaxbTarget, // new target
								oldTarget,
								startCollection, results[i], OperationType.ADD_TARGET);

						// TRUE marks a replacement, so the stored definition of this ID is dropped
						// when the definition set is rebuilt.
						participateTargets.put(id, Boolean.TRUE);
					}
					else
					{
						targetsCleanupHandler.handleAddTarget(id, jaxbTarget.getIDENTIFIER());
						//
						// New target
						//
						if (id.getTypeName().equals("host"))
						{
							// clean the stored state of a new remote host target
							if (logger.isDebugEnabled())
							{
								logger.debug("cleaning State for new remote host target, id: " + id.getName());
							}
							RemotePluginManager.getInstance().cleanupRemoteHostState(id.getName());
						}
						savedTarget = new SavedTargetOperation(id, jaxbTarget, // new target
								null, // old target
								startCollection, results[i],
								OperationType.ADD_TARGET);

						if (testTargets)
							savedTarget.setTestTarget(testId);

						// FALSE marks a new target; stored definitions are dropped only for IDs
						// marked TRUE.
						participateTargets.put(id, Boolean.FALSE);
					}
					if (!testTargets)
					{
						if (savedTarget.isModified())
						{
							logger.info("Modifing a target [" + savedTarget.getID() + "]");
							TargetEventManager.getInstance().addEvent(savedTarget.getID(),
									TargetEventManager.LEVEL.INFO, "TE1");
						}
						else
						{
							logger.info("Adding a new target [" + savedTarget.getID() + "]");
							TargetEventManager.getInstance().addEvent(savedTarget.getID(),
									TargetEventManager.LEVEL.INFO, "TE2");
						}
					}
					else
					{
						logger.debug("Adding a test target [" + savedTarget.getID() + "]");
					}
					targetOps.add(savedTarget);
				}
				catch (Exception e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Bad target definition in add target: " + maskedXml[i], e);
					}
					results[i].setError(e);
				}
			}
			loader.finishLoading();

			// When every definition failed, nothing is saved; the outer finally still clears the
			// tracker and unlocks.
			if (targetOps.isEmpty())
			{
				return results;
			}

			// Phase order: static save, rewrite of the stored definition set, retry cancellation
			// for modified targets, dynamic save, then post-save actions; the tracker was created
			// with 3 and three phase-end reports follow.
			try
			{
				//
				// save static target data
				//
				saveTargetsStatic(targetOps, false, testTargets);

				//
				// report current op as finished
				//
				reportCurrOperationFinished();

				// Test targets are never written into the stored definition set.
				if (!testTargets)
					updateTargetsXmlWithSavedtargets(targetOps, participateTargets);

				for (SavedTargetOperation targetOp : targetOps)
				{
					if (targetOp.isModified())
					{
						// Only replaced targets have a pending retry cancelled before their
						// dynamic data is saved.
						this.cancelTargetRetry(targetOp.getID());
					}
				}

				saveTargetsDynamic(targetOps, testTargets);

				//
				// report again
				//
				reportCurrOperationFinished();

				// Post-save failures are only logged; each result then receives its new instance.
				executePostAddTargetsActions(targetOps);

				// done.
				reportCurrOperationFinished();
			}
			finally
			{
				// Runs even when a save phase throws, so every operation in the batch is marked
				// complete.
				markOperationsComplete(targetOps.toArray(EMPTY_OPER_ARRAY));
			}
		}
		catch (MetadataLoadingException e)
		{
			// Each catch below only logs at debug level and rethrows unchanged;
			// InterruptedException and TargetOperationUnavailableException are not caught and pass
			// straight through.
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (PersistException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (RuntimeException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (TimeoutException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		finally
		{
			//
			// Unlock
			//
			this.curTargetOperation = null;
			// The tracker is cleared before unlocking, so the next writer to get the lock can
			// register its own operation.
			unlockTargets();
		}
		return results;
	}

	/**
	 * Enforces one active top-level operation; callers must clear curTargetOperation in a finally
	 * block, or every later operation fails here.
	 */
	private void createNewTopLevelOperation(TargetOperationTracker operation)
	{
		if (this.curTargetOperation != null)
		{
			throw new IllegalStateException("An existing target operation [" + this.curTargetOperation
					+ "] when trying to set a new one [" + operation + "]");
		}
		this.curTargetOperation = operation;
	}

	protected void reportCurrOperationFinished()
	{
		// Read once into a local, so a clear by another thread between the null check and the call
		// cannot cause a NullPointerException.
		TargetOperationTracker localCurTargetOperation = this.curTargetOperation;
		if (localCurTargetOperation != null)
		{
			localCurTargetOperation.reportOperFinished();
		}
	}

	private void executePostAddTargetsActions(List<SavedTargetOperation> targetOps)
	{
		executePostSaveActionOps(targetOps, true);
	}

	/**
	 * With the flag false, post-save actions are skipped but results still receive their new
	 * instances.
	 */
	private void executePostSaveActionOps(List<SavedTargetOperation> targetOps,
			boolean executePostSaveActions)
	{
		for (SavedTargetOperation targetOp : targetOps)
		{
			if (executePostSaveActions)
			{
				try
				{
					targetOp.executePostSaveActions();
				}
				catch (Exception e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Post save actions for " + targetOp + " failed", e);
					}
				}
			}
			if (targetOp.getResult() != null)
			{
				targetOp.getResult().setInstance(targetOp.getNewTarget());
			}
		}
	}

	/**
	 * Does nothing unless trace logging is on; any Throwable while serializing falls back to a
	 * short message, so tracing never fails the caller.
	 */
	private void traceTarget(TargetInstanceImpl target)
			throws PersistException
	{
		if (logger.isTraceEnabled())
		{
			try
			{
				logger.trace("Target: " + target.desc() + ", definition: "
						+ JaxbUtils.serialize(target.getInstance()));
			}
			catch (Throwable e)
			{
				logger.trace("Fail to trace:" + target);
			}
		}
	}

	private StateMgr.StateKey createTTMDKey()
	{
		StateMgr.StateKey key = new StateMgr.StateKey("STATE_TTMD", "metadata");
		return key;
	}

	private String getCVStringValue(CollectionValue rowVal)
	{
		String val = null;
		if (rowVal != null)
		{
			val = rowVal.toString();
		}
		return val;
	}

	/**
	 * Rebuilds the stored definition set: it copies the agent token, keeps stored definitions not
	 * marked as replaced, then adds the binding of every operation saved without error. Example:
	 * stored {A, B} with B modified and C added gives {A, B', C}.
	 */
	private void updateTargetsXmlWithSavedtargets(List<SavedTargetOperation> targetOps,
			Map<TargetID, Boolean> participateTargets) throws PersistException
	{
		if (this.targetInstances == null)
		{
			throw new IllegalStateException("targetInstances is null");
		}
		JaxbTargetsWrapper newTgtInstances = new JaxbTargetsWrapper(new JaxbTargets());
		newTgtInstances.setAGENTTOKEN(this.targetInstances.getAGENTTOKEN());

		// keep the stored targets that are not replaced by this operation
		for (JaxbTarget t : this.targetInstances.values())
		{
			TargetID id = TargetID.generateID(t.getTYPE(), t.getNAME());
			if (!GeneralUtils.safeBooleanEval(participateTargets.get(id)))
			{
				JaxbTarget target = this.targetInstances.getTarget(id);
				newTgtInstances.putTarget(target);
			}
		}

		// add the targets that were saved without error
		for (SavedTargetOperation operation : targetOps)
		{
			if (operation.getResult() != null && operation.getResult().getError() == null)
			{
				newTgtInstances.putTarget(operation.getBinding());
			}
		}

		// Checked just before writing, so a shutdown during the save phases prevents the rewrite.
		if (this.shutdown)
		{
			throw new IllegalStateException("TargetManager was shutdown");
		}

		try
		{
			updateTargetsXML(null, newTgtInstances);
		}
		catch (PersistException e)
		{
			// drop the newly added targets from the map
			synchronized (this.targetMap)
			{
				for (SavedTargetOperation targetOp : targetOps)
				{
					if (!targetOp.isModified())
					{
						this.targetMap.remove(targetOp.getID());
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Float division, e.g. 5 current targets and 100 to add give 0.05, so large batches onto a
	 * small registry do not trigger auto-tuning; targetsToAdd is never zero here because empty
	 * batches return earlier.
	 */
	private void updateAutoTune(int numberCurrentTargets, int targetsToAdd)
	{
		float pct = (float) numberCurrentTargets / targetsToAdd;
		if (pct > autoTuneTargetAddition.get())
		{
			AutoTuneMgr.enableAuto();
		}
	}
}
