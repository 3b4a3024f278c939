/*
 * Runs real-time metric requests against a target and returns the collected rows. The public entry
 * points pick a timeout and whether quiesce checks are bypassed, then wrap an RTMExecutor in a
 * SingleActionTask that CollectionManager.executeCollectionTask runs. The executor sets up
 * row-source tracing and calls the protected getRTMRequest, which reads COLLECTION_METHOD and
 * UPLOAD, runs a row-source tree through ExecuteTask, type-checks the result and may upload it.
 * The static tasks map, keyed by request id string and guarded by locking on itself, records
 * running collections. getActionForID uses it to find an action to cancel, and
 * quiesceRTMforquiesceId uses it to wait for collections of an application being quiesced.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sysman.emSDK.agent.CollectionID;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.internal.CancellationChecker;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.ThreadUtils;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLE;
import oracle.sysman.gcagent.mbl.DataCollectionMbl;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItem;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.TargetCollection;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.collecteditems.datacollection.DataCollectionHistory;
import oracle.sysman.gcagent.target.rowsource.RowSourceTrace;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.target.rowsource.TableRowSource;
import oracle.sysman.gcagent.target.rowsource.TypeCheckRowSource;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.TaskCancelledError;
import oracle.sysman.gcagent.task.TaskTimeoutException;
import oracle.sysman.gcagent.upload.UploadChannel;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * RTM (Real Time Metric) collection requests
 * 
 */
public class RTMCollection
{
	private static Logger	logger	= LoggingManager.getLogger( RTMCollection.class );

	/**
	 * Request property key whose value is parsed with METHOD.valueOf; when it is absent, USE_CACHE
	 * is used.
	 */
	public static final String	COLLECTION_METHOD	= "COLLECTION_METHOD";
	/**
	 * Request property key; StringUtils.checkTrue decides from its value whether an upload is
	 * wanted.
	 */
	public static final String	UPLOAD				= "UPLOAD";
	/**
	 * Request property key holding a timeout in seconds, parsed with Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException before any task is created.
	 */
	public static final String	TIMEOUT				= "METRIC_TIMEOUT";
	/**
	 * Used as the first part of task names and as the source label given to row sources, the
	 * execution environment and the upload.
	 */
	public static final String	RTMREQUEST			= "Real-Time Metric Request";

	/**
	 * Enum determines which type of collection will be perfomed: CACHE ONLY, USE
	 * CACHE, FORCE COLLECTION or COLLECT DURING BLACKOUT. With CACHE ONLY there
	 * will be no attempt to get data directly from target.
	 */
	public static enum METHOD {CACHE_ONLY, USE_CACHE, FORCE_COLLECTION, COLLECT_DURING_BLACKOUT};

	/**
	 * Result Data Structure for execution
	 */
	public static class Results
	{
		private CollectionResult		collectionResult;
		private TargetInstance			targetInstance;
		private TargetInstanceItem		item;
		/**
		 * Null when a CACHE_ONLY request was answered from history; otherwise it is the
		 * TableRowSource that was executed and then rewound.
		 */
		private Rowsource				rs;

		protected Results( CollectionResult collectionResult, TargetInstance targetInstance, TargetInstanceItem item, Rowsource rs)
		{
			this.collectionResult = collectionResult;
			this.targetInstance = targetInstance;
			this.item = item;
			this.rs = rs;
		}

		public CollectionResult getCollectionResult()
		{
			return collectionResult;
		}

		public TargetInstance getTargetInstance()
		{
			return targetInstance;
		}

		public TargetInstanceItem getItem()
		{
			return item;
		}

		public Rowsource getRs()
		{
			return rs;
		}
	}

	/**
	 * our record of a currently executing (RTM) collection
	 */
	static class TaskEntry
	{
		/**
		 * The TableRowSource's action, which RTMExecutor.cancel forwards to through
		 * getActionForID.
		 */
		Action<ExecuteTask.ExecutionResult> action;
		TargetInstanceItem item;
		/**
		 * Set when the entry is built, right before registration; quiesceRTMforquiesceId compares
		 * it with the quiesce request time.
		 */
		Date startTime;

		TaskEntry( Action<ExecuteTask.ExecutionResult> action, TargetInstanceItem item)
		{
			this.action = action;
			this.item = item;
			this.startTime = new Date();
		}

		protected Action<ExecuteTask.ExecutionResult> getAction()
		{
			return action;
		}

		protected TargetInstanceItem getItem()
		{
			return item;
		}

		protected Date getStartTime()
		{
			return startTime;
		}
	}

	/**
	 * set of currently executing collections
	 */
	private static HashMap<String, TaskEntry>			tasks		= new HashMap<String, TaskEntry>();

	/**
	 * counter used to assign unique request ids to each RTM attempt.
	 */
	private static AtomicLong request_id = new AtomicLong(1L);

	/**
	 * return the action associated with one of the currently executing RTM
	 * collections (might be null). We need this to support the cancellation of
	 * running collections.
	 * 
	 * @param requestID the object passed to getRTMRequest, to uniquely identify
	 *        a particular execution
	 * @return the action associated with the (hopefully) in-progress execution,
	 *         if such exists, otherwise null
	 */
	public static Action<ExecuteTask.ExecutionResult> getActionForID( Object requestID)
	{
		// Lookup uses requestID.toString(), the same key getRTMRequest uses to put and remove
		// entries, so a Long id and its decimal string find the same entry.
		synchronized (tasks)
		{
			if (requestID != null)
			{
				TaskEntry entry = tasks.get(requestID.toString());
				if (entry != null)
				{
					return entry.getAction();
				}
			}
			return null;
		}
	}

	/**
	 * Splits the comma-separated application ids exactly as stored and matches whole strings, so "
	 * B" and "B" differ; an item without a query descriptor or without ids never matches.
	 */
	private static boolean containsId (TargetInstanceItem item, String quiesceId)
	{
		if ( (item.getQueryDesc() != null) &&
			 (item.getQueryDesc().getApplicationIds() != null))
		{
			String ids[] = item.getQueryDesc().getApplicationIds().split(",");
			List<String> asList = Arrays.asList(ids);
			return asList.contains(quiesceId);
		}
		return false;
	}

	/**
	 * This method just looks through the known RTM collections to see if there
	 * are any that started before a given time and are relevant to a particular
	 * application that is being quiesced. If there are no such on-going
	 * collections it returns immediately. If there are such, it waits in steps
	 * of a second until they are done or the wait timeout is used up.
	 * 
	 * @param quiesceId the id of the application being quiesced at the
	 *        moment
	 * @param waitTimeout milliseconds we may wait for the relevant collections
	 * @param quiesceTime the quiesce-time block; its 'requestTime' property is
	 *        compared with the start times of the collections.
	 * @return milliseconds remaining of the wait timeout if all (relevant) RTM
	 *         collections completed in time; a non-positive number otherwise.
	 */
	public static long quiesceRTMforquiesceId( String quiesceId, 
	                                           long waitTimeout,
	                                           CollectionManager.QuiesceTime quiesceTime)
	{
		// The quiesce request time is the cut-off: only collections that started at or before it
		// are waited for, and a null quiesceTime is rejected because there is no cut-off to read.
		if (quiesceTime == null)
		{
			throw new IllegalArgumentException ("quiesceTime == null");
		}
		long quiesceRequestTime = quiesceTime.getRequestTime().getTime();

		/*
		 * Here we simply look to see if any RTM collection is currently on going
		 * that started before the quiesce time stamp, and that happens to pertain
		 * to the appId that is currently being quiesced.
		 * This is obviously a pessimistic strategy.
		 */
		while (waitTimeout > 0)
		{
			boolean needToWait = false;
			synchronized (tasks)
			{
				// The scan starts over on every pass because getRTMRequest removes entries as
				// collections end; only the first matching entry is recorded as the current
				// blocker.
				for (TaskEntry t : tasks.values())
				{
					TargetInstanceItem item = t.getItem();
					if ((t.getStartTime().getTime() <= quiesceRequestTime) &&
						containsId (item, quiesceId))
					{
						//STILL A CURRENT BLOCKER!
						quiesceTime.setCurrentBlocker (new CollectionID (item.getCollectionItemId().getTargetID(), item.getCollectionItemId().getDataItemName()));
						needToWait = true;
						break;
					}
				}
			}
			if (!needToWait)
			{
				// Returns the unused budget; for example, a 5000 ms budget whose blocker ends
				// during the first sleep returns 4000 on the second pass.
				return waitTimeout;
			}
			try
			{
				//WAIT HERE A SECOND OR SO AND THEN GO BACK AROUND THE LOOP...
				ThreadUtils.sleep (TimeUnit.MILLISECONDS.toMillis(1000L));
			}
			catch (InterruptedException ix)
			{
				// An interrupt is logged, the interrupt status is kept and the wait ends as not
				// completed.
				if (logger.isDebugEnabled())
				{
					logger.debug ("thread interrupted waiting for RTM collection", ix);
				}
				Thread.currentThread().interrupt();
				return 0L;
			}
			finally
			{
				/*
				 * The blocker is looked up again on the next pass of the loop,
				 * so clear it here.
				 */
				quiesceTime.setCurrentBlocker(null);
			}
			// A fixed 1000 ms is deducted per pass whatever the sleep really took, so a 2500 ms
			// budget allows three scans and ends at -500, the non-positive value that tells the
			// caller the collections did not finish.
			waitTimeout -= TimeUnit.MILLISECONDS.toMillis(1000L);
		}

		//IF WE COME HERE, WE DIDN'T GET THEM ALL DONE...
		return waitTimeout;
	}


	/**
	 * If targetID is valid, then call the other method for obtaining
	 * RTM results with a given request Id
	 * 
	 * @param targetId TargetID
	 * @param dataCollectionId metric name
	 * @param request Request Properties
	 * @param userProperties User Properties
	 * @param requestID object to uniquely identify the request. Can be
	 *        null, in which case a generated id is used.
	 * @return collection result
	 * @throws FetchletException
	 * @throws ItemBasedException.NoSuchItemException
	 * @throws NoSuchTargetException 
	 */
	public static CollectionResult getRTMRequest( TargetID targetId, String dataCollectionId, Properties request, Properties userProperties,
										          Object requestID)
		throws FetchletException, ItemBasedException.NoSuchItemException, NoSuchTargetException
	{
		
		TargetInstance targetInstance = TargetManager.getInstance().getTarget(targetId);

		// A target that exists but is not fully loaded is refused the same way as an unknown one.
		if(targetInstance == null || !targetInstance.isFullyLoaded())
		{
			throw new NoSuchTargetException(targetId);
		}

		return getRTMRequest(targetInstance, dataCollectionId, request, userProperties, requestID);
	}


	/**
	 * Perform collection. Note: uploading is only done when requested by the
	 * UPLOAD request property
	 * 
	 * @param targetInstance Target
	 * @param dataCollectionId metric name
	 * @param request Request Properties
	 * @param userProperties User Properties
	 * @param requestID object to uniquely identify the request. Can be
	 *        null, in which case a generated id is used.
	 * @return collection result
	 * @throws FetchletException
	 * @throws ItemBasedException.NoSuchItemException
	 */
	public static CollectionResult getRTMRequest( TargetInstance targetInstance, String dataCollectionId, Properties request, Properties userProperties,
												  Object requestID)
		throws FetchletException, ItemBasedException.NoSuchItemException
	{
        // Goes through the log-access path with no trace table and keeps only the CollectionResult
        // from the Results.
        return getRTMRequestWithLogAccess(targetInstance, dataCollectionId, request, userProperties, requestID, null).getCollectionResult();
	}

	public static Results getRTMRequestWithStatAccess(TargetInstance targetInstance, String dataCollectionId, Properties request,
			Properties userProperties, Object requestID, JaxbTABLE statTable) throws ItemBasedException.NoSuchItemException, FetchletException
	{
		// Passes null as the trace table so that RTMExecutor.call, which checks the trace table
		// first, ends up using the stat table.
		return getRTMRequestWithLogAccess(targetInstance, dataCollectionId, request, userProperties, requestID, null, statTable);
	}

	public static Results getRTMRequestWithLogAccess(TargetInstance targetInstance, String dataCollectionId, Properties request,
			Properties userProperties, Object requestID, JaxbTABLE traceTable) throws ItemBasedException.NoSuchItemException, FetchletException
	{
		// Same path with no stat table, so only the trace table, if any, is used.
		return getRTMRequestWithLogAccess(targetInstance, dataCollectionId, request, userProperties, requestID, traceTable, null);
	}

	private static Results getRTMRequestWithLogAccess(TargetInstance targetInstance, String dataCollectionId, Properties request,
			Properties userProperties, Object requestID, JaxbTABLE traceTable, JaxbTABLE statTable) throws FetchletException, ItemBasedException.NoSuchItemException
	{
		// A null id is replaced by the next value of the shared counter, a Long; from here on the
		// id is always non-null and is turned into a string wherever the tasks map is keyed.
		if (requestID == null)
		{
			requestID = request_id.getAndAdd(1L);
		}
	    // The executor only stores its arguments; nothing runs until CollectionManager executes
	    // the task.
	    RTMExecutor rtmExecutor = 
	    	new RTMExecutor (targetInstance, dataCollectionId, request, userProperties, requestID, traceTable, statTable);

	    //WITHOUT REQUEST PROPERTIES NO TIMEOUT (-1) IS USED. WITH REQUEST PROPERTIES,
	    //THE TIMEOUT PROPERTY IS USED IF GIVEN; OTHERWISE THE SCHEDULED TIMEOUT OF THE
	    //COLLECTION CONTAINING THE METRIC, IF THERE IS SUCH A COLLECTION, AND FAILING
	    //THAT THE DEFAULT TIMEOUT.

        int timeout = -1;
        // Example: with request properties but no METRIC_TIMEOUT, a metric whose collection has a
        // scheduled timeout of 120 seconds gets 120. If the metric is in no collection, or the
        // scheduled value is 0 or at least Integer.MAX_VALUE, the default timeout is used. With no
        // request properties, -1 is passed.
        if (request != null)
        {
        	String t = request.getProperty(TIMEOUT);
        	if (t == null)
        	{
        		//NO TIMEOUT SPECIFIED IN THE REQUEST PROPERTIES ... USE WHAT IS
        		//AVAILABLE HERE.
        		try
        		{
	        		TargetID targetId = targetInstance.getID();
	        		String metricName = dataCollectionId;
	        		//NOW FIND THE COLLECTION, AND THUS THE COLLECTION ITEM,
	        		//FOR THE METRIC
	        		TargetCollection targetCollection = 
	        			CollectionManager.getInstance().getActiveTargetColletion(targetId);
	        		if (targetCollection != null)
	        		{
		        	    String collName = targetCollection.getCollectionName(metricName);
		        	    if (!StringUtils.isEmpty(collName))
		        	    {
		        	    	CollectionItem collItem = targetCollection.getCollectionItem(collName);
		        	    	assert(collItem != null): 
		        	    		String.format ("collection %s (containing metric %s) for target %s is not represented by a collection item",
		        	    						collName, metricName, targetId);
		        	    	// Read in seconds to match the TimeUnit.SECONDS later given to
		        	    	// executeCollectionTask, and cast to int only after the range check.
		        	    	long scheduledTimeout = collItem.getScheduledTimeout(TimeUnit.SECONDS);
		        	    	if (scheduledTimeout > 0L && scheduledTimeout < Integer.MAX_VALUE)
		        	    	{
		        	    		timeout = (int)scheduledTimeout;
		        	    	}
		        	    }
	        		}
        		}
        		catch (Throwable z)
        		{
        			//WE DON'T WANT A FAILURE OF THIS TO KILL THE RTM!
        			logger.error("unable to choose a reasonable default timeout", z);
        		}
        		finally
        		{
        			// Runs in finally so that an error during the lookup above, which was only
        			// logged, still ends with the default timeout.
        			if (timeout == -1)
        			{
        				timeout = (int)CollectionItem.getDefaultTimeout(TimeUnit.SECONDS);
        			}
        		}
        	}
        	else
        	{
        		// Taken as given, in seconds, with no range check before it reaches
        		// executeCollectionTask.
        		timeout = Integer.parseInt(t);
        	}
        	if (logger.isTraceEnabled())
        	{
        		logger.trace(String.format("RTMCollection of %s (on %s): setting timeout to %d seconds", dataCollectionId, targetInstance.getID(), timeout));
        	}
        }

	    //BY WRAPPING UP THE TARGET RTM COLLECTION, THERE'S AN ASSUMPTION THAT THE
	    //EXECUTING THREAD (THE ACTION PROVIDER) CAN BE INTERRUPTED.
	    SingleActionTask<Results> task = 
	    	new SingleActionTask<Results>(formTaskName(targetInstance, dataCollectionId), rtmExecutor);

	    //SO -- IF THE REQUESTED METRIC IS AN INTERNAL METRIC, OR COLLECTION DURING BLACKOUT
	    //IS REQUESTED, THEN WE NEED TO BYPASS QUIESCE CHECKS...
	    boolean byPass = false;
	    // A request for an internal metric sets byPass whatever its method. The COLLECTION_METHOD
	    // value is compared with the enum name exactly here, while getRTMRequest later rejects
	    // unknown names.
	    if (InternalMetrics.isMetricInternal(targetInstance.getID(), new DataItemId(dataCollectionId)) ||
	    	( (request != null) && 
	    	  METHOD.COLLECT_DURING_BLACKOUT.name().equals(request.getProperty(COLLECTION_METHOD))))
	    {
	    	byPass = true;
	    }

	    // The value from executeCollectionTask is cast to Results, the type that RTMExecutor.call
	    // produces.
	    return (Results) CollectionManager.executeCollectionTask
	    	(task, "RTMCollection", "Metric", timeout, TimeUnit.SECONDS, targetInstance.getID(), logger, byPass);
	}

	private static String formTaskName(TargetInstance targetInstance, String dataCollectionId)
	{
		// Example: a target whose ID prints as T and the metric Load give "Real-Time Metric
		// Request;T;Load".
		return RTMREQUEST + ";" + targetInstance.getID().toString() + ";" + dataCollectionId;
	}

	/**
	 * RTMExecutor executes collection
	 */
	static class RTMExecutor implements Action<Results>
	{
		private TargetInstance				targetInstance;
		private String						dataCollectionId;
		private Properties					request;
		private Properties					userProperties;
		private Object						requestID;
		private JaxbTABLE					traceTable;
		private JaxbTABLE					statTable;

		RTMExecutor(TargetInstance targetInstance, String dataCollectionId, Properties request, Properties userProperties, 
				Object requestID, JaxbTABLE traceTable, JaxbTABLE statTable )
		{
			this.targetInstance = targetInstance;
			this.dataCollectionId = dataCollectionId;
			this.request = request;
			this.userProperties = userProperties;
			this.requestID = requestID;
			this.traceTable = traceTable;
			this.statTable = statTable;
		}

		/**
		 * use getActionForID to identify the currently executing collection and
		 * you can take your chances by cancelling it.
		 */
		public boolean cancel()
		{
			// An entry exists only between registration and removal in getRTMRequest. Before or
			// after that window there is nothing to cancel, and true is reported.
			Action<ExecuteTask.ExecutionResult> action = getActionForID(requestID);
			//NOT AVAILABLE MEANS THAT THE ACTION IS BASICALLY DONE. SO,
			//NOT AVAILABLE IS (TRIVIALLY) DONE
			return (action == null) ? true : action.cancel();
		}

		public boolean isInterruptible()
		{
			/*
			 * All the work we do appears to be able to tolerate
			 * being interrupted. This is important iff the
			 * service that calls us can be interruptible and the
			 * cancellation is to be effective.
			 */
			return true;
		}

		public RTMCollection.Results call() throws Exception
		{
			try
			{
				// A fresh handler per call gathers alerts and any exception raised while the row
				// sources run; checkException reads them back afterwards.
				ResponseHandler responseHandler = ResponseHandler.newResponseHandler(logger);
		
				// The trace table takes precedence over the stat table, and tracing is switched
				// off explicitly when neither is given.
				if (traceTable != null)
				{
					RowSourceTrace.set(traceTable);
				}
				else if (statTable != null)
				{
					RowSourceTrace.setStat(statTable);
				}
				else
				{
					RowSourceTrace.getInstance().noTrace();
				}
		
				// Calls the protected overload that takes the ResponseHandler; requestID is
				// already non-null because getRTMRequestWithLogAccess filled it in.
				return RTMCollection.getRTMRequest(targetInstance, dataCollectionId, request, userProperties, responseHandler, requestID);
			}
			finally
			{
				try
				{
					//IF THIS THROWS A TASK CANCELLED, WE DONT REALLY CARE.
 					logger.trace("RTMCollection: Checking if cancelled");
					// Runs in finally, so a pending cancellation such as a timeout is observed and
					// swallowed here. The result or exception of the try block still goes to the
					// caller unchanged.
					CancellationChecker.checkCancellation();
					logger.trace("RTMCollection: cancellation has not occurred");
				}
				catch (TaskCancelledError tce)
				{
					//CANCELLATIONS ARE ACCEPTED; TIMEOUT REASONS ARE ONLY TRACED.
					for (Throwable cancellationReason : tce.getReasons(TaskTimeoutException.class))
					{
						// Only cancellations whose reasons are TaskTimeoutException are traced;
						// the cancellation itself is accepted either way.
						logger.trace("RTMCollection: cancellation has occurred - setting timeout");
						//FOR NOW ... WE'LL ASSERT THAT THE REASON *WAS* TIMEOUT...
						assert(cancellationReason instanceof TaskTimeoutException);
					}
				}
				catch (Throwable t)
				{
					// Any other failure of the check is logged at debug level and also swallowed.
					logger.debug ("RTMCollection: got unexcepted throwable", t);
				}
			}
		}
	}

	/**
	 * Buffered alerts are reported and cleared before the stored exception is looked at, so they
	 * are delivered even when the method then throws. The stored exception is cast to
	 * FetchletException, so any other type would raise ClassCastException.
	 */
	private static void checkException(ResponseHandler responseHandler) throws FetchletException
	{
		if (responseHandler != null)
		{
			if (responseHandler.isAlertsBuffered())
			{
				responseHandler.reportAlert(responseHandler.getAlertList());
				responseHandler.clearBufferedAlertList();
			}
			if (responseHandler.getException() != null)
			{
				FetchletException fetchletException = (FetchletException) responseHandler.getException();
				logger.trace("Real time metric request error");
				throw fetchletException;
			}

		}
	}

	protected static Results getRTMRequest( TargetInstance targetInstance, String dataCollectionId, Properties request,
											Properties userProperties, ResponseHandler responseHandler, Object requestID)
		throws FetchletException, ItemBasedException.NoSuchItemException
	{
		METHOD collectionMethod;
		boolean upload;
		
		// Without request properties the method is USE_CACHE and nothing is uploaded.
		if( request == null)
		{
			collectionMethod = METHOD.USE_CACHE;
			upload = false;
		}
		else
		{
			String method = request.getProperty(COLLECTION_METHOD);
			
			if (method != null)
			{
				try
				{
					// Names must match the constants exactly, such as "FORCE_COLLECTION";
					// "force_collection" fails valueOf and is reported as an
					// IllegalArgumentException naming the property and the value.
					collectionMethod = METHOD.valueOf(method);
				}
				catch (RuntimeException rx)
				{
					throw new IllegalArgumentException(String.format("Invalid %s \"%s\"", COLLECTION_METHOD, method));
				}
			}
			else
			{
				collectionMethod = METHOD.USE_CACHE;
			}
			String uploadStr = request.getProperty(UPLOAD);
			upload = StringUtils.checkTrue(uploadStr);
		}
		
		// This combination is refused as a usage error before the metric is even looked up.
		if( collectionMethod == METHOD.CACHE_ONLY && upload == true)
		{
			throw new FetchletException( FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, "CACHE_ONLY and UPLOAD not supported combination");
		}
		
		DataItemId id = new DataItemId(dataCollectionId);
		// An unknown metric name raises NoSuchItemException. A metric with neither an execution
		// nor a query descriptor is rejected next because it cannot be fetched.
		TargetInstanceItem targetInstanceItem = targetInstance.getMetric(id);
		
		if( targetInstanceItem == null)
			throw new ItemBasedException.NoSuchItemException(targetInstance.getID(), dataCollectionId);
		
		if( targetInstanceItem.getExecutionDesc() == null && targetInstanceItem.getQueryDesc() == null)
		{
			throw new FetchletException( FetchletException.FetchletExceptionType.NO_FETCH_DESCRIPTOR_EXCEPTION, "Can't get query descriptor or execution descriptor");
		}
		
		DataCollectionHistory.historyView histView = null;
		// Only non-external metrics get a history view. For external ones the cache methods are
		// changed to FORCE_COLLECTION, so the still-null histView is never read, either at the
		// CACHE_ONLY return or in the upload decision.
		if (!targetInstanceItem.isExternal())
		{
			histView = DataCollectionHistory.getInstance().getHistoryView( targetInstance, targetInstanceItem.getCollectionItemId(), targetInstanceItem.getTableDesc(), userProperties);
		}
		else
		{
			if (collectionMethod == METHOD.CACHE_ONLY || collectionMethod == METHOD.USE_CACHE)
			{
				collectionMethod = METHOD.FORCE_COLLECTION;
			}
		}

		if( collectionMethod == METHOD.CACHE_ONLY)
		{
			// CACHE_ONLY returns the history result without running row sources and without
			// registering in tasks, so it can neither be cancelled nor hold up a quiesce.
			return new Results(histView.getResult(), targetInstance, targetInstanceItem, null);
		}
		
		// Of the cache methods, only USE_CACHE reaches this point; the override is set before the
		// row source is built.
		if (collectionMethod == METHOD.CACHE_ONLY || collectionMethod == METHOD.USE_CACHE)
			targetInstanceItem.setCacheOverride();
		
		// valueOf throws IllegalArgumentException if the metric type string is not a
		// COLLECTION_TYPE constant.
		CollectionResult.COLLECTION_TYPE collectionType = CollectionResult.COLLECTION_TYPE.valueOf(targetInstanceItem.getMetric_Type());
		CollectionFactory collectionFactory = new CollectionFactory( null, targetInstanceItem.getTableDesc().getKey(), collectionType);
		// The fifth argument is true only for USE_CACHE; FORCE_COLLECTION and
		// COLLECT_DURING_BLACKOUT pass false.
		Rowsource rs = new TableRowSource( targetInstance, dataCollectionId, RTMREQUEST,
										   responseHandler, collectionMethod == METHOD.USE_CACHE, 1, targetInstanceItem.getTableDesc().getColumnDescriptor(), null,
										   userProperties, null, targetInstanceItem.getTableDesc(), collectionFactory, 0, dataCollectionId, 0, targetInstance.getID());
		// The cast gives access to getAction, which is the action registered for cancellation.
		TableRowSource ts = (TableRowSource)rs;
		// Fallback id built from the clock; for example, a time of 1234 ms gives "1234RTMRequest".
		if( requestID == null)
		{
			requestID = Long.toString( System.currentTimeMillis()) + "RTMRequest";
		}

		CollectionResult result;
		Results r;
		try
		{
			if (requestID != null)
			{
				// The quiesce check and the put run under the tasks lock, which
				// quiesceRTMforquiesceId also holds while it scans, so a scan never happens
				// between this check and the registration.
				synchronized (tasks)
				{
					/* REFUSE TO RUN IF AN APPLICATION OF THIS METRIC IS QUIESCED */
					if ((targetInstanceItem.getQueryDesc() != null) &&
						(targetInstanceItem.getQueryDesc().getApplicationIds() != null)) 
					{
						String ids[] = targetInstanceItem.getQueryDesc().getApplicationIds().split(",");
						List<String> asList = Arrays.asList(ids);
						// A non-null return names a quiesced application among the metric's ids,
						// and the request then fails with an alertable exception instead of being
						// registered.
						String appId = CollectionManager.getInstance().quiesced(asList);
						if (appId != null) 
						{
							throw new FetchletException(
							FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
							"Unable to evaluate " + appId + " metric as that application is currently quiesced");
						}
					}
					// Registration happens inside the try, so the finally below removes the entry
					// on every exit path. A second request with the same id string replaces the
					// first entry, and whichever of them finishes first removes it.
					tasks.put(requestID.toString(), new TaskEntry(ts.getAction(), targetInstanceItem));
				}
			}
			// One timestamp is used for both the ExecuteTask and the environment's date string, so
			// both record the same collection time.
			Date collectionTS = new Date();
			ExecuteTask executeTask = new ExecuteTask(targetInstance, collectionTS.getTime());
			executeTask.setEnvironment(TIMUtils.createExecutionEnvironment(targetInstance, targetInstanceItem, RTMREQUEST, "0", "0", false, null, 
										dataCollectionId, null, null, false, targetInstance.getID(), DateAdapter.dateToString(collectionTS)));
			executeTask.setCollectionFactory(collectionFactory);
			// Runs the row-source tree. Alerts and errors raised during the fetch go into
			// responseHandler, and checkException then reports the alerts and throws the error.
			result = executeTask.executeRSTree(rs, null);
			checkException (responseHandler);
			r = new Results (result, targetInstance, targetInstanceItem, rs);
			{ //TYPE-CHECKING RUN OF ABOVE ...

	            // Builds a type-checking row source over the collected result and the metric's
	            // column descriptors, reporting through the same responseHandler; draining it to
	            // the end performs the check.
	            Rowsource typeCheck = new TypeCheckRowSource( targetInstance,
	                    targetInstanceItem.getCollectionItemId().getDataItemId().getDataItemId(),
	                    RTMREQUEST,
	                    responseHandler,
	                    r.getCollectionResult(),
	                    executeTask.getCollectionFactory(),
	                    targetInstanceItem.getTableDesc().getColumnDescriptor(),
	                    targetInstanceItem.getCollectionItemId().getDataItemId().getDataItemId(), 0);
	
	
	            //DRAIN THE TYPE-CHECKING ROW SOURCE
	            try
	            {
	                while(typeCheck._fetch() != null);
	            }
	            catch (Rowsource.RowSourceCancelFetchException e)
	            {
	                // A cancelled fetch caused by a FetchletException rethrows that exception. Any
	                // other cancellation is swallowed, and the collected result is still returned.
	                if (e.getCause() instanceof FetchletException)
	                {
	                    FetchletException fetchletException = (FetchletException)e.getCause();
	                    throw fetchletException;
	                }
	            }
	            catch (RuntimeException e)
	            {
	                // Runtime failures are traced only when row-source tracing is on, and are then
	                // rethrown unchanged.
	                if (RowSourceTrace.getInstance().tracingEnabled())
	                {
	                    RowSourceTrace.getInstance().traceException(typeCheck, e);
	                }
	                throw e;
	            }
			}
			// The row source is rewound before it is handed out in Results and to the upload
			// below.
			rs.rewind();
			// Checked again because the type-check run reports into the same handler and may have
			// added alerts or an exception.
			checkException (responseHandler);
		}
		finally
		{
			// Removal always runs, so a failed or cancelled collection does not stay registered
			// and hold up quiesceRTMforquiesceId until its wait runs out.
			if (requestID != null)
			{
				synchronized (tasks)
				{
					tasks.remove(requestID.toString());
				}
			}
		}

		boolean shouldUpload;
		// Forced and blackout collections always qualify; USE_CACHE qualifies only when the
		// history view holds a result. Because && binds tighter than ||, the histView test applies
		// to USE_CACHE alone, and histView is non-null there because USE_CACHE survives only for
		// non-external metrics.
		if( collectionMethod == METHOD.USE_CACHE && histView.getResult() != null ||
				collectionMethod == METHOD.FORCE_COLLECTION ||
				collectionMethod == METHOD.COLLECT_DURING_BLACKOUT )
			shouldUpload = true;
		else
			shouldUpload =  false;
		
		// For USE_CACHE with an execution descriptor, the cache override set before the
		// collection is cleared again after it.
		if (collectionMethod == METHOD.CACHE_ONLY || collectionMethod == METHOD.USE_CACHE)
			if (targetInstanceItem.getExecutionDesc() != null)
				targetInstanceItem.clearCacheOverride();
		
		// An upload needs both the UPLOAD property and the condition above; the result and the
		// rewound row source are sent with the current time.
		if (upload && shouldUpload)
		{
			DataCollectionMbl mbl = new DataCollectionMbl(targetInstance.getID(), targetInstanceItem, result, rs, RTMREQUEST, new Date());
			try
			{
				UploadManager.getInstance().uploadToDataChannel(mbl, UploadChannel.UPLOADCHANNEL.DATA);		
			}
			catch( UploadException e)
			{
				// An upload failure becomes an alertable FetchletException that carries the
				// collected result.
				throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, "Real Time Metric Collection Upload failure", e, result); 
			}
		}
	
		
		// The Results built right after the first collection step is returned; the type check and
		// the upload do not change it.
		return r;
		
	}
}
