/*
 * The statistics of one page: the exchange for the page itself (the base page), the contained
 * elements it loaded, and the pages it led to (HTTP and meta redirects, frames), which are
 * PageStats made with this one as parent. A child shares its parent's success-string lists, so a
 * success string found on a redirect target or in a frame counts for the page. computeMetrics
 * folds them into the page's status and times.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

public class PageStat
{
	private ElementStat basePage;
	private ArrayList<ElementStat> elementStats = new ArrayList<ElementStat>();
	private ArrayList<PageStat> containedPageStats = new ArrayList<PageStat>();
	private StepDefinition requestStep;
	private ArrayList<StringData> pageSuccessStrings;
	private ArrayList<StringData> pageSuccessStringModes;
	private ArrayList<StringData> txnSuccessStrings;
	private ArrayList<StringData> txnSuccessStringModes;
	
	private int status;
	private String statusDesc;
	private int httpStatus;
	private int totalTime;
	private int connectTime;
	private int firstByteTime;
	private int contentTime;
	private int bytes;
	private int numElements;
	
	public PageStat(String url, PageStat parent) {
		basePage = new ElementStat(url);
		if (parent == null) {
			pageSuccessStrings = new ArrayList<StringData>();
			pageSuccessStringModes = new ArrayList<StringData>();
		} else {
			parent.containedPageStats.add(this);
			pageSuccessStrings = parent.pageSuccessStrings;
			pageSuccessStringModes = parent.pageSuccessStringModes;
			txnSuccessStrings = parent.txnSuccessStrings;
			txnSuccessStringModes = parent.txnSuccessStringModes;
		}
	}
	
	public ElementStat getBasePage() {
		return basePage;
	}
	
	public StepDefinition getRequestStep() {
		return requestStep;
	}
	
	public void setRequestStep(StepDefinition requestStep) {
		this.requestStep = requestStep;
	}
	
	public ArrayList<StringData> getPageSuccessStrings() {
		return pageSuccessStrings;
	}
	
	public ArrayList<StringData> getPageSuccessStringModes() {
		return pageSuccessStringModes;
	}
	
	public ArrayList<StringData> getTxnSuccessStrings() {
		return txnSuccessStrings;
	}
	
	public void setTxnSuccessStrings(ArrayList<StringData> txnSuccessStrings) {
		this.txnSuccessStrings = txnSuccessStrings;
	}
	
	public ArrayList<StringData> getTxnSuccessStringModes() {
		return txnSuccessStringModes;
	}
	
	public void setTxnSuccessStringModes(ArrayList<StringData> txnSuccessStringModes) {
		this.txnSuccessStringModes = txnSuccessStringModes;
	}
	
	public void addElementStat(ElementStat elementStat) {
		elementStats.add(elementStat);
	}
	
	public void removeContainedPageStat(PageStat pageStat) {
		containedPageStats.remove(pageStat);
	}
	
	/**
	 * The page is up when its base page and every page it led to are up and all its own success
	 * strings were found; a broken contained element does not take it down. Times are summed over
	 * the chain, except that the contained elements are taken as loaded numThreads at a time, so
	 * their summed time is divided by numThreads. The HTTP status is the last one of the redirect
	 * chain. Always SUCCESS.
	 */
	public int computeMetrics(StepDefinition step, int numThreads) {
		status = basePage.getStatus();
		statusDesc = basePage.getHTTPStatusDesc();
		httpStatus = basePage.getHTTPStatus();
		totalTime = basePage.getTime();
		connectTime = basePage.getConnectionTime();
		firstByteTime = basePage.getFirstByte();
		contentTime = basePage.getBodyTime();
		bytes = basePage.getBytes();
		numElements = elementStats.size();
		
		int elementTime = 0;
		for (ElementStat element : elementStats) {
			elementTime += element.getTime();
			connectTime += element.getConnectionTime();
			bytes += element.getBytes();
		}
		totalTime += (numThreads > 1) ? (elementTime + numThreads - 1) / numThreads : elementTime;
		
		for (PageStat contained : containedPageStats) {
			contained.computeMetrics(step, numThreads);
			totalTime += contained.totalTime;
			connectTime += contained.connectTime;
			firstByteTime += contained.firstByteTime;
			contentTime += contained.contentTime;
			bytes += contained.bytes;
			numElements += contained.numElements;
			if (URLTimingFetchlet.isRedirect(httpStatus)) {
				httpStatus = contained.httpStatus;
			}
			if (status == URLTimingFetchlet.UP && contained.status != URLTimingFetchlet.UP) {
				status = contained.status;
				statusDesc = contained.statusDesc;
			} else if (status == URLTimingFetchlet.UP) {
				statusDesc = contained.statusDesc;
			}
		}
		
		if (status == URLTimingFetchlet.UP && pageSuccessStrings != null && !pageSuccessStrings.isEmpty()) {
			status = URLTimingFetchlet.DOWN;
			statusDesc = "Success string not found: " + pageSuccessStrings.get(0).getText();
		}
		return URLTimingFetchlet.SUCCESS;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getStatusDesc() {
		return statusDesc;
	}
	
	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
	
	public int getHTTPStatus() {
		return httpStatus;
	}
	
	public int getTotalTime() {
		return totalTime;
	}
	
	public int getConnectTime() {
		return connectTime;
	}
	
	public int getFirstByteTime() {
		return firstByteTime;
	}
	
	public int getContentTime() {
		return contentTime;
	}
	
	public int getBytes() {
		return bytes;
	}
	
	public int getNumElements() {
		return numElements;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(basePage.toString());
		for (ElementStat element : elementStats) {
			sb.append("\n  element ").append(element);
		}
		for (PageStat contained : containedPageStats) {
			sb.append("\n  page ").append(contained.toString().replace("\n", "\n  "));
		}
		return sb.toString();
	}
}
