/*
 * Implements the callbacks a receivelet uses to push metric data, events, errors, status changes
 * and on-demand collection requests into the agent. Pushed data is dropped if the target was
 * blacked out at collection time. It may be checked against the receivelet manager's conditions,
 * has transient columns removed, and is wrapped in a data-collection object that goes on the data
 * upload channel. Events are matched to a condition by column name, given any missing configured
 * context columns, and sent through Threshold when stateful before being raised. Each callback
 * first clears the target's cancel status, and on-demand collections share a bounded counter of
 * outstanding submissions.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.receivelet.MsgFormatter;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.mbl.DataCollectionMbl;
import oracle.sysman.gcagent.metadata.BlackoutManager;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItem;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.collecteditems.alert.Alert;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.target.rowsource.TableScanRowSource;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.TaskName;
import oracle.sysman.gcagent.task.executor.TaskExecutor;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.upload.UploadChannel;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ReceiveletCBImpl implements ReceiveletCallbacks
{
	/**
	 * Caps how many on-demand collection tasks may be submitted and not yet finished at once; it
	 * defaults to 5 and is read again on every submit.
	 */
	private static final ConfigProperty<Integer> MAX_OUTSTANDING_SUBMITS = Config.newIntProperty("_maxOutStandingSubmits", 5);	
	private static Logger logger = LoggingManager.getLogger(ReceiveletCBImpl.class);

	/**
	 * Resolves the target from TargetManager; an unregistered target becomes an INTERNAL_EXCEPTION
	 * instead of a null, so every callback fails the same way for unknown targets.
	 */
	private  TargetInstance getTargetInstance(TargetID targetId) throws ReceiveletException {
		
		TargetInstance targetInstance=TargetManager.getInstance().getTarget(targetId);
		if (targetInstance == null)
			throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION, "unknown target ", targetId);
		return targetInstance;
		
	}

	/**
	 * Looks up the metric definition by name on the target; an unknown metric name raises
	 * INTERNAL_EXCEPTION tagged with the target's ID.
	 */
	private  TargetInstanceItem getItem(TargetInstance targetInstance, String metricName) throws ReceiveletException
	{
		DataItemId id	= new DataItemId(metricName);
		TargetInstanceItem item=targetInstance.getMetric(id);
		if (item == null)
			throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION, "unknown metric: " + metricName, targetInstance.getID());
		return item;
		
	}
	/**
	 * Entry point for data that is threshold-checked before upload. A null result is ignored
	 * silently. Data collected during a blackout is dropped before thresholds are evaluated, so it
	 * raises no alerts either. Unknown targets or metrics throw before anything is reported.
	 */
	public void reportDataWithThresholding(Receivelet receivelet, TargetID targetId, String metricName,  CollectionResult result, String receiveletId, ArrayList<Fetchlet.ColumnDesc> columns) throws ReceiveletException
	{
		
		if (result == null)
			return;
		clearCancelStatus(targetId);
		Date collectionTimestamp = result.getCollection_Timestamp();
				
		// Discard the data if this target was blacked out at the time of the data collection
		// (i.e. data timestamp falls within the blackout period).
		if (BlackoutManager.getInstance().wasBlackedOutAt(targetId, collectionTimestamp)) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("receivelet %s discarding \"%s\" metric data from %tm-%<td-%<tY %<tH:%<tM:%<tS for target %s "
						+ "due to blackout", receiveletId, metricName, collectionTimestamp, targetId));
			}

			return;
		}

		// Check thresholds and report alerts if needed
		@SuppressWarnings("unchecked")
		ReceiveletManager receiveletManager          = ReceiveletInteractionMgr.getInstance().getReceiveletManager(receiveletId);
		// Conditions come from the manager registered under the receiveletId argument; reportEvent
		// instead derives the ID from the receivelet's class.
		List<Condition>   conditions				 = receiveletManager.getConditions(targetId, metricName);
		TargetInstance    targetInstance			     = getTargetInstance(targetId);
		TargetInstanceItem item          			 = getItem(targetInstance, metricName);
		
		// Collects the alerts produced by the threshold check so they can be reported as one
		// batch.
		ResponseHandler responseHandler			= ResponseHandler.newResponseHandler(logger); 	
		
		
		// With no conditions the threshold step is skipped entirely and the data is still
		// reported.
		if (conditions != null && !conditions.isEmpty()) {
			// All conditions are passed to the check, but the environment is built from the first
			// one only: its collection item name and the data's timestamp formatted by
			// DateAdapter.
			Condition   c 			= conditions.get(0);
			Properties  environment = new Properties();
			environment.setProperty("COLLECTION_NAME", c.getCollectionItemName());
			environment.setProperty("COLLECTION_TS",   DateAdapter.dateToString (collectionTimestamp));
			
			// Check thresholds
			CheckThreshold.checkThresholds(targetInstance, item, result, conditions, responseHandler,  environment, null, null, false, true);

			List<AlertDescription> alertList = responseHandler.getAlertList();
			// Report alerts
			if ( alertList!=null) {
				// Alerts are reported before the data upload, and the buffer is emptied
				// afterwards.
				responseHandler.reportAlert(alertList);

				// Clear the buffered alert list
				responseHandler.clearBufferedAlertList();
			}
		}
		
		// Report the metric data (coming from data collection)
		reportDataWithTransientColumns(receivelet, item,  targetId, metricName, result, receiveletId, columns);
					

	}
	/**
	 * Called at the start of every callback, so the cancel status that ReceiveletInteractionMgr
	 * keeps for the target is reset each time the receivelet calls in for it.
	 */
	private void clearCancelStatus(TargetID targetId) {
		ReceiveletInteractionMgr.getInstance().clearCancelStatus(targetId);
				
	}
	/**
	 * Removes columns whose metadata descriptor is marked transient from both the column list and
	 * every row, then delegates to reportData. Metadata column i is assumed to line up with
	 * columns.get(i) and with value i of each row, so columns needs at least as many entries as
	 * there are descriptors. With no transient column the original result goes through unchanged;
	 * if every column is transient nothing is uploaded.
	 */
	private void reportDataWithTransientColumns(Receivelet receivelet,
			TargetInstanceItem item, TargetID targetId, String metricName,
			CollectionResult result, String receiveletId,
			ArrayList<Fetchlet.ColumnDesc> columns) throws ReceiveletException {
		
		boolean found = false;
		// Bit i is set when metadata column i is transient; the bitset is later used as a
		// positional mask over each row's values.
		BitSet transients = new BitSet(item.getTableDesc().getColumnDescriptor().size());
		int i = 0;
		int totalTransients = 0;
		ArrayList<Fetchlet.ColumnDesc> trueColumns = new ArrayList<Fetchlet.ColumnDesc>(
				columns.size());
		// For descriptors A, B (transient) and C, this sets bit 1, counts one transient and keeps
		// the column descriptions at positions 0 and 2.
		for (ColumnDescriptor c : item.getTableDesc().getColumnDescriptor()) {
			if (c.isTransient()) {
				found = true;
				transients.set(i);
				totalTransients++;
			} else {
				trueColumns.add(columns.get(i));
			}
			i++;
		}

		if (!found) {
			reportData(receivelet, targetId, metricName, result, receiveletId,columns);
			return;
		}
		if (totalTransients == item.getTableDesc()
				.getColumnDescriptor().size())
			return;

		// The filtered rows go into a new table result carrying the original collection timestamp,
		// so the blackout check in reportData sees the same time.
		CollectionFactory factory = new CollectionFactory(null, null,
				CollectionResult.COLLECTION_TYPE.TABLE);
		CollectionResult newResults = factory
				.newTableCollectionResult(result
						.getCollection_Timestamp());

		@SuppressWarnings("rawtypes")
		Iterator it = result.getCollectionRow();
		while (it.hasNext()) {
			CollectionRow currentRow = (CollectionRow) it.next();
			CollectionRow newRow = factory.newCollectionRow();


			// j tracks each value's position so it can be tested against the mask; a row of values
			// a, b, c with bit 1 set becomes a, c.
			int j = 0;
			Iterator<CollectionValue> v = currentRow
					.getCollectionValueIterator();
			while (v.hasNext()) {
				CollectionValue value = v.next();
				if (transients.get(j++))
					continue;
				newRow.addCollectionRowColumn(value);
			}
			newResults.addCollectionRow(newRow);
		}

		reportData(receivelet, targetId, metricName, newResults,
				receiveletId, trueColumns);
		
	}
	/**
	 * Uploads metric data for a target as a single collection item. Blackout is checked here as
	 * well because this is also a public callback in its own right. The result must be non-null.
	 * Upload failures are not thrown to the receivelet; they are turned into a critical alert.
	 */
	public void reportData(Receivelet receivelet, TargetID targetId, String metricName, CollectionResult result, String receiveletId, ArrayList<Fetchlet.ColumnDesc> columns) throws ReceiveletException
	{
		clearCancelStatus(targetId);
		Date collectionTimestamp	= result.getCollection_Timestamp();
		
		// Discard the data if this target was blacked out at the time of the data collection
		// (i.e. data timestamp falls within the blackout period).
		if (BlackoutManager.getInstance().wasBlackedOutAt(targetId, collectionTimestamp)) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("receivelet %s discarding \"%s\" metric data from %tm-%<td-%<tY %<tH:%<tM:%<tS for target %s "
						+ "due to blackout", receiveletId, metricName, collectionTimestamp, targetId));
			}
			
			return;
		}


		// Convert Fetchlet.ColumnDesc to DataCollection.ColumnDescriptor
		ArrayList<ColumnDescriptor> cols = new ArrayList<ColumnDescriptor>(columns.size());
		// Converts each fetchlet column description into the agent's descriptor type, keeping the
		// same order.
		for (Fetchlet.ColumnDesc c : columns) {
			cols.add(new ColumnDescriptor(c));
		}

		// The DataCollection.MetricBLObject requires rowSource argument.  Create a dummy rowSource
		Rowsource rs = new TableScanRowSource(null, metricName, receiveletId, null, result, cols,
											  new CollectionFactory(null, null),
											  metricName, 0);
		

		// Report the metric data (coming from data collection)
		TargetInstance targetInstance			     = getTargetInstance(targetId);
		TargetInstanceItem item          			 = getItem(targetInstance, metricName);
		// Wraps the result, the placeholder row source and the metric definition as the only item
		// of the upload.
		DataCollectionMbl.CollectionItem mblItem     = new DataCollectionMbl.CollectionItem(result, rs, item);
		List<DataCollectionMbl.CollectionItem> listItem = new ArrayList<DataCollectionMbl.CollectionItem>(1);
		listItem.add(mblItem);
		// When no collection is mapped to this target and metric, the receivelet's factory ID
		// becomes the collection name of the upload.
		String collectionName = CollectionManager.getInstance().getCollectionName(targetId, metricName);

		// Report upload failures as alerts
		
		DataCollectionMbl mbl = new DataCollectionMbl(targetId, listItem, collectionName != null ? collectionName : getReceiveletId(receivelet), new Date());
		try {
			// An UploadException here becomes an ALERTABLE_EXCEPTION and is raised as a critical
			// METRIC_COLLECTION_ALERT through reportError instead of being thrown.
			UploadManager.getInstance().uploadToDataChannel(mbl, UploadChannel.UPLOADCHANNEL.DATA);
		} catch (UploadException e) {
			ReceiveletException r = new ReceiveletException(ReceiveletException.ReceiveletExceptionType.ALERTABLE_EXCEPTION, "Upload Exception", targetId, e);
			reportError(receivelet,r);
		}
		try {
			// Asks the upload manager to send right away; a failure of this request is ignored and
			// never reaches the caller.
			UploadManager.getInstance().uploadNow(1);
		} catch (UploadManager.uploadException e) {
			// Ignore
		}
	}
	
	/**
	 * Raises the alert unless the target was blacked out at the alert's own timestamp. An
	 * UploadException from raising goes to the caller, which reportEvent turns into an error
	 * alert.
	 */
	private void sendAlert(AlertDescription alert, TargetID targetId, String metricName, String column_name) throws UploadException {
		// Discard the alert if the target was blacked out at the time of occurrence
		// (i.e. timestamp of the alert falls within the blackout period).
		Date alertTimestamp = alert.getAlertTS();
		if (BlackoutManager.getInstance().wasBlackedOutAt(targetId, alertTimestamp)) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("receivelet discarding \"%s\" metric alert on column %s from %tm-%<td-%<tY %<tH:%<tM:%<tS for target %s "
						+ "due to blackout", metricName, column_name, alertTimestamp, targetId));
			}
			return;
		}
		Alert.raise(alert);
	}
	
	// The ReportEvent logic can be summarized as follows:
	// 1. Find a condition based on the key (which is target id +
	//    metric name + column name)
	// 2. Find whether the alert is a stateful alert or
	//    stateless alert
	// 3. If stateless, simply send the alert
	// 4. If stateful, let the threshold logic decide whether we have to send it
	@Override
	public void reportEvent(Receivelet receivelet, TargetID targetId, String metricName, String column_name, AlertDescription alert, boolean statefulAlert) throws ReceiveletException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("ReportEvent: for metric "+metricName);
		}
		clearCancelStatus(targetId);
		@SuppressWarnings("unchecked")
		ReceiveletManager receiveletManager          = ReceiveletInteractionMgr.getInstance().getReceiveletManager(getReceiveletId(receivelet));
		List<Condition>   conditions				 = receiveletManager.getConditions(targetId, metricName);
		Condition         matchedCondition           = null;
		TargetInstance    targetInstance			 = getTargetInstance(targetId);
		TargetInstanceItem item          			 = getItem(targetInstance, metricName);
		// Stops at the first condition whose column name equals column_name exactly.
		for(Condition c:conditions)
		{
			if(c.getColumnName().compareTo(column_name)==0)
			{
				matchedCondition = c;
				 //for each alert context, check if it was added in receivelet context. If not, add it in alert context with null column value.
				if (c.getAlertContext()!=null) // get the column from the condition object. This allows to be consistent with which columns are configured with alerting
				{
					// The condition's alert context is a semicolon-separated column list and each
					// name is trimmed, so "a; b" yields columns a and b.
					StringTokenizer tokenizer = new StringTokenizer(c.getAlertContext(),";",false);
					while(tokenizer.hasMoreTokens()) {
						boolean found = false;
						String column = tokenizer.nextToken().trim();
						List<AlertContext> listContext=alert.getContext();
						for (AlertContext context: listContext)
						{
							// When the alert already carries this column, a missing type is filled
							// from the metric metadata. A type that differs from the metadata is
							// reported as a warning error, and the alert is still processed
							// afterwards.
							if(context.getColumnName().compareTo(column)==0)
							{
								found=true;
								ArrayList<Fetchlet.ColumnDesc> colDesc = item.getTableDesc().getColumnDesc();
								for (Fetchlet.ColumnDesc col : colDesc) {
									if(col.getColumnName().compareTo(column)==0) {
										// here, even if the column value is not there, we still can determine the column type based on metadata
										if (context.getColumnType() == null) {
											context.setColumnType(col.getColumnType().toString());
										}
										// check if the type matches the column type - raise an alert if it doesn't
										else {
											if (!col.getColumnType().toString().equals(context.getColumnType())) { // column type in metadata does not match column type in context
												reportError(receivelet, targetId, metricName, DateAdapter.dateToString(new Date()), "For input string: \"" + context.getColumnValue() +  "\"", true, matchedCondition.getCollectionItemName());
											}
										}
										break;
									}
								}
								break;
							}
						}
						// A column named by the condition but absent from the alert gets a context
						// entry with a null value typed NUMERIC, so every configured context
						// column appears on the alert.
						if(found==false) // the column was not provided in the receivelet context
						{
							AlertContext context = new AlertContext(column, null, Fetchlet.ColumnType.NUMERIC.toString()); // context with a null value
	                        alert.getContext().add(context);
						}
					}
				}
				break;
			}
		}
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("ReportEvent - checking");
			}
			// Without a matching condition the caller's statefulAlert flag is kept; with
			// assertions enabled, a stateful alert without a condition is accepted only for
			// targets of type oracle_emd.
			if (matchedCondition == null) {
				assert !statefulAlert||"oracle_emd".equals(targetId.getTypeName()):alert;
			} else {
				// With a condition the metadata decides: the column's stateless flag overrides the
				// caller's statefulAlert argument.
				int colIdx=Threshold.getColIdx(item, column_name);
				boolean stateless_alert = item.getTableDesc().getColumnDescriptor().get(colIdx).getStateless();
				if (stateless_alert)
					statefulAlert = false;
				else
					statefulAlert = true;
			}
			if (matchedCondition != null)
				alert.setCollectionName(matchedCondition.getCollectionItemName());

			boolean send = true;
			// Stateful alerts go through Threshold, keyed by receivelet ID, target, metric and
			// column, which returns whether the alert should be sent; any severity other than
			// clear is treated as a violation.
			if (statefulAlert) { // stateful alert checking
				if (alert.getSeverity() == AlertDescription.AlertSeverity.SEVERITY_CLEAR)
					send = Threshold.getInstance().threshold_clear(getReceiveletId(receivelet), targetId, metricName, column_name, alert, alert.getCollectionName(),  matchedCondition);
				else // assume THRESHOLD_VIOLATION
					send = Threshold.getInstance().threshold_violation(getReceiveletId(receivelet), targetId, metricName, column_name, alert, alert.getCollectionName(),  matchedCondition);
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("ReportEvent - sending is "+send);
			}
			if (send) {
				sendAlert(alert, targetId, metricName, column_name);
			}
		}
		catch (UploadException e)
		{
			// A failure while raising the alert becomes a critical receivelet error alert instead
			// of an exception.
			ReceiveletException r = new ReceiveletException(ReceiveletException.ReceiveletExceptionType.ALERTABLE_EXCEPTION, "Upload Exception", targetId, e);
			reportError(receivelet,r);
		}
		logger.debug("ReportEvent end");
	}

	/**
	 * Maps the receivelet's class to its factory ID, so every instance of the same class reports
	 * under the same ID.
	 */
	protected static String getReceiveletId(Receivelet receivelet) {
		 return ReceiveletFactory.getID(receivelet.getClass());
	}
	
	/**
	 * Raises a critical collection alert for an exception, using the receivelet ID as the metric
	 * name, the exception's text as the message and the fixed collection name "Receivelet".
	 */
	private void reportError(Receivelet receivelet,ReceiveletException exception)
	{
		AlertDescription.AlertSeverity severity =AlertDescription.AlertSeverity.SEVERITY_CRITICAL;
			
		AlertDescription alert= new AlertDescription(exception.getTargetId(), ReceiveletCBImpl.getReceiveletId(receivelet), null, severity, exception.toString(), null, AlertDescription.AlertType.METRIC_COLLECTION_ALERT, "Receivelet");
		report(alert);
		
	}

	/**
	 * Raises the alert without any blackout check; an UploadException is only logged and not
	 * thrown, so error reporting does not fail its caller for that reason.
	 */
	private void report(
			AlertDescription alert) {
		logger.debug("ReportError.report");
		try {
			Alert.raise(alert);
		} catch (UploadException e) {
			logger.error(e.getMessage(), e);
		}
	}
  /**
   * Builds a METRIC_COLLECTION_ALERT with warning severity when isWarning is set and critical
   * severity otherwise, using the given collection name.
   */
  private void reportError(Receivelet	   receivelet,
                               TargetID          targetId,
                               String            metricName,
                               String            timestamp,
                               String            errMsg,
                               boolean 		   isWarning,
                               String            collectionName)
    {
    
    	if (logger.isDebugEnabled())
			logger.debug("ReportError for metric " + metricName);
    	
    	AlertDescription.AlertSeverity severity = AlertDescription.AlertSeverity.SEVERITY_UNDEFINED;
    	if (isWarning)
    		severity = AlertDescription.AlertSeverity.SEVERITY_WARNING;
    	else
    		severity = AlertDescription.AlertSeverity.SEVERITY_CRITICAL;
    	
		AlertDescription alert= new AlertDescription(targetId, metricName, null, severity, errMsg, null, AlertDescription.AlertType.METRIC_COLLECTION_ALERT, collectionName);
		report(alert);
    } // End of reportError
  /**
   * Public form that uses the receivelet's ID as the collection name.
   */
  @Override
  public void reportError(Receivelet	   receivelet,
          TargetID          targetId,
          String            metricName,
          String            timestamp,
          String            errMsg,
          boolean 		   isWarning)

  {
		reportError(receivelet, targetId, metricName, timestamp, errMsg, isWarning, getReceiveletId(receivelet));
  } 
	/**
	 * Recomputes the target's response metric from the given exception; an unknown target is
	 * reported as a critical error alert instead of being thrown.
	 */
	public void reportTargetStatusChange(Receivelet receivelet,TargetID targetId, Exception e)
	{
		clearCancelStatus(targetId);
		try
		{
			ResponseMetric.computeResponseMetric(getTargetInstance(targetId),e);
		} catch (ReceiveletException e1) {
			reportError(receivelet,e1);
		}
	}
	/**
	 * Delegates with no collection row.
	 */
	public MsgFormatter formatMsg(Receivelet receivelet,
			TargetID targetId, String metricName, String columnName, String columnValue, String[] keyArray, AlertDescription.AlertSeverity severity) throws ReceiveletException
	{
		return formatMsg(receivelet, targetId, metricName, columnName, columnValue, keyArray, null, severity);
	}
	/**
	 * Builds a formatter from the column, value, keys, row and severity; the row may be null, as
	 * the overload above passes it.
	 */
	@Override
	public MsgFormatter formatMsg(Receivelet receivelet,
			TargetID targetId, String metricName, String columnName, String columnValue, String[] keyArray, CollectionRow row, AlertDescription.AlertSeverity severity) throws ReceiveletException
	{
		return new MsgFormatterImpl(receivelet,targetId,metricName,columnName,columnValue,keyArray, row, severity); // pass collection row
	}
	
	/**
	 * Background task that runs one collection for a target on demand. Failures, whether gathered
	 * in the exception list or thrown, are logged at info level, showing only the first listed
	 * one. The shared submits counter is decremented in finally, so a failing task also frees its
	 * slot.
	 */
	private class OnDemandExecuteCollection extends AbstractTemplateTask {
		private TargetID targetId;
		private String collectionItemName;
		private String receiveletId;

		public OnDemandExecuteCollection(TaskName name, String receiveletId, TargetID targetId, String collectionItemName) {
			super(name);
			this.receiveletId = receiveletId;
			this.targetId = targetId;
			this.collectionItemName = collectionItemName;
		}

		@Override
		public void run() {
			CollectionManager cmgr = CollectionManager.getInstance();
			List<FetchletException> exceptions = new ArrayList<FetchletException>();
			try {
				cmgr.runCollection(targetId, collectionItemName, exceptions);
				if (!exceptions.isEmpty())
					logger.info("Receivelet "+receiveletId + " on demand execution of collection "+getName().getTaskName()+" failed due to: ", exceptions.get(0));
			} catch (Exception e) {
				logger.info("Receivelet "+receiveletId + " on demand execution of collection "+getName().getTaskName()+" failed due to: ", e);
			} finally {
				submits.decrementAndGet();
			}
		}
	}

	/**
	 * Number of submitted on-demand tasks not yet finished on this instance;
	 * collectConfigCollection increments it and each task's run decrements it when it ends.
	 */
	private AtomicInteger submits = new AtomicInteger(0);

	/**
	 * Queues an on-demand run of the named collection on the ONDEMAND executor. The counter is
	 * incremented before the limit is checked, so concurrent callers never pass the check on the
	 * same count. With the default limit of 5 and five tasks outstanding, a sixth call raises the
	 * count to 6, puts it back to 5 and throws USEAGE_EXCEPTION.
	 */
	public void collectConfigCollection(Receivelet receivelet, TargetID targetId, String collectionName) throws ReceiveletException {
		// usage checks
		GeneralUtils.checkNullArg(receivelet, "null receivelet");
		GeneralUtils.checkNullArg(targetId, "null targetId");
		GeneralUtils.checkNullArg(collectionName, "null collectionName");

		// use string rep of target/category to map to a task name
		CollectionItem.CollectionItemTaskName collectionItemTaskName = CollectionItem.CollectionItemTaskName.generateCollectionItemTaskName(targetId, "Real-time collection "+collectionName, collectionName);

		// submit collection
		TaskExecutor executor = TaskExecutors.getExecutor(TaskExecutors.ONDEMAND);
		// The task name combines the target, a "Real-time collection" label and the collection
		// name.
		OnDemandExecuteCollection task = new OnDemandExecuteCollection(collectionItemTaskName, getReceiveletId(receivelet), targetId, collectionName);
		int outstandingSubmits = submits.incrementAndGet();
		if (outstandingSubmits > MAX_OUTSTANDING_SUBMITS.get().intValue()) {
			submits.decrementAndGet();
			throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.USEAGE_EXCEPTION, "Too many on demand submits", targetId);
		}
		executor.submit(task);
	}

}
