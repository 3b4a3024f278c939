/*
 * The statistics of one play of a transaction: the PageStat of each played step and the
 * transaction-level success strings still to be found. computeMetrics folds the pages into the
 * transaction's status and times; buildMetricResult gives them as rows, the transaction's row
 * first and then one row per step, each row being
 * TxnName, BeaconName, StepName (null on the transaction's row), Status (1 up, 0 down),
 * TotalTime, ConnectTime, FirstByteTime, ContentTime (ms), Bytes, Elements, HTTPStatus,
 * StatusDescription.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class TxnStat
{
	private static final Logger g_logger = LoggerFactory.getLogger(URLTimingFetchlet.RES_CATEGORY_NAME);
	
	/**
	 * The statistics cannot be given as a result (no step was played).
	 */
	public static class MetricConversionException extends Exception
	{
		public MetricConversionException(String message) {
			super(message);
		}
	}
	
	private ArrayList<StringData> successStringList = new ArrayList<StringData>();
	private ArrayList<StringData> successStringModeList = new ArrayList<StringData>();
	private ArrayList<PageStat> pageStats = new ArrayList<PageStat>();
	private int status = URLTimingFetchlet.DOWN;
	private String statusDesc;
	private int totalTime;
	private int connectTime;
	private int firstByteTime;
	private int contentTime;
	private int bytes;
	private int numElements;
	private int httpStatus;
	
	public ArrayList<StringData> getSuccessStringList() {
		return successStringList;
	}
	
	public ArrayList<StringData> getSuccessStringModeList() {
		return successStringModeList;
	}
	
	public int addPageStat(PageStat pageStat) {
		if (pageStat == null) {
			return URLTimingFetchlet.FAIL;
		}
		pageStats.add(pageStat);
		return URLTimingFetchlet.SUCCESS;
	}
	
	/**
	 * The transaction is up when every played step is up and every transaction-level success
	 * string was found on some page; its description is the first failing step's. Times, bytes
	 * and elements are summed over the steps; the HTTP status is the last step's. FAIL when no
	 * step was played.
	 */
	public int computeMetrics(int statusComp, String txnName) {
		if (pageStats.isEmpty()) {
			g_logger.warn(String.format("computeMetrics: transaction %s played no step.", txnName));
			return URLTimingFetchlet.FAIL;
		}
		status = URLTimingFetchlet.UP;
		statusDesc = null;
		for (PageStat page : pageStats) {
			totalTime += page.getTotalTime();
			connectTime += page.getConnectTime();
			firstByteTime += page.getFirstByteTime();
			contentTime += page.getContentTime();
			bytes += page.getBytes();
			numElements += page.getNumElements();
			httpStatus = page.getHTTPStatus();
			if (status == URLTimingFetchlet.UP) {
				status = page.getStatus();
				statusDesc = page.getStatusDesc();
			}
		}
		if (status == URLTimingFetchlet.UP && !successStringList.isEmpty()) {
			status = URLTimingFetchlet.DOWN;
			statusDesc = "Success string not found: " + successStringList.get(0).getText();
		}
		g_logger.debug(String.format("computeMetrics: transaction %s (status comparison %d) status %d.", txnName, statusComp, status));
		return URLTimingFetchlet.SUCCESS;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void print(String label, String indent) {
		if (g_logger.isDebugEnabled()) {
			String prefix = (indent == null) ? "" : indent;
			g_logger.debug(String.format("%s%s: status %d \"%s\" total %d ms, %d bytes", prefix, label, status, statusDesc, totalTime, bytes));
			for (PageStat page : pageStats) {
				g_logger.debug(prefix + "  " + page);
			}
		}
	}
	
	public CollectionResult buildMetricResult(Request req, CollectionFactory factory) throws MetricConversionException {
		if (pageStats.isEmpty()) {
			throw new MetricConversionException("no step was played");
		}
		CollectionResult result = factory.newRawCollectionResult();
		result.addCollectionRow(row(factory, req, null, status, totalTime, connectTime, firstByteTime, contentTime,
				bytes, numElements, httpStatus, statusDesc));
		for (PageStat page : pageStats) {
			result.addCollectionRow(row(factory, req, page.getRequestStep().getStepName(), page.getStatus(), page.getTotalTime(),
					page.getConnectTime(), page.getFirstByteTime(), page.getContentTime(), page.getBytes(),
					page.getNumElements(), page.getHTTPStatus(), page.getStatusDesc()));
		}
		return result;
	}
	
	private CollectionRow row(CollectionFactory factory, Request req, String stepName, int status, int totalTime,
			int connectTime, int firstByteTime, int contentTime, int bytes, int numElements, int httpStatus, String statusDesc) {
		CollectionRow row = factory.newCollectionRow();
		row.addCollectionRowColumn(new CollectionStringValue(req.getKeyPart1()));
		row.addCollectionRowColumn(new CollectionStringValue(req.getKeyPart2()));
		row.addCollectionRowColumn(new CollectionStringValue(stepName));
		row.addCollectionRowColumn(new CollectionNumericValue(status));
		row.addCollectionRowColumn(new CollectionNumericValue(totalTime));
		row.addCollectionRowColumn(new CollectionNumericValue(connectTime));
		row.addCollectionRowColumn(new CollectionNumericValue(firstByteTime));
		row.addCollectionRowColumn(new CollectionNumericValue(contentTime));
		row.addCollectionRowColumn(new CollectionNumericValue(bytes));
		row.addCollectionRowColumn(new CollectionNumericValue(numElements));
		row.addCollectionRowColumn(new CollectionNumericValue(httpStatus));
		row.addCollectionRowColumn(new CollectionStringValue(statusDesc));
		return row;
	}
}
