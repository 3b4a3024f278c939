/*
 * What one HTTP exchange gave: up or down, HTTP status and its text, the kind of content, where a
 * redirect points, and its timings in milliseconds (connect, first byte, body, total) with its
 * size in bytes.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class ElementStat
{
	public enum Type { HTML, IMAGE, SCRIPT, STYLESHEET, XML, OTHER }
	
	private String url;
	private Type type = Type.OTHER;
	private boolean isText;
	/**
	 * Starts as DOWN, so an exchange that is never marked otherwise counts as down.
	 * PageStat.computeMetrics takes a base page's value as the page's starting status.
	 */
	private int status = URLTimingFetchlet.DOWN;
	private int httpStatus;
	private String httpStatusDesc;
	private String httpRedirectUrl;
	/**
	 * Has no getter. It is only read by toString, which appends " (cached)" when it is set.
	 */
	private boolean cacheHit;
	private long sTime;
	private long eTime;
	/**
	 * PageStat.computeMetrics adds this value for the base page and for each contained element to
	 * the page's connect time.
	 */
	private int connectionTime;
	/**
	 * Has no getter and is only shown by toString.
	 */
	private int numConnections;
	/**
	 * PageStat.computeMetrics sums this over base pages and contained pages only; contained
	 * elements' first-byte times are not added.
	 */
	private int firstByte;
	private int bodyTime;
	/**
	 * For contained elements, PageStat.computeMetrics sums this value and divides by numThreads,
	 * rounding up. For example, 250 and 150 with 2 threads add 200.
	 */
	private int time;
	/**
	 * Summed into the page total with ints, like the times.
	 */
	private int bytes;
	
	public ElementStat(String url) {
		this.url = url;
	}
	
	public String getURL() {
		return url;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public boolean isText() {
		return isText;
	}
	
	public void setIsText(boolean isText) {
		this.isText = isText;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getHTTPStatus() {
		return httpStatus;
	}
	
	public void setHTTPStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
	
	public String getHTTPStatusDesc() {
		return httpStatusDesc;
	}
	
	public void setHTTPStatusDesc(String httpStatusDesc) {
		this.httpStatusDesc = httpStatusDesc;
	}
	
	public String getHttpRedirectUrl() {
		return httpRedirectUrl;
	}
	
	public void setHttpRedirectUrl(String httpRedirectUrl) {
		this.httpRedirectUrl = httpRedirectUrl;
	}
	
	public void setCacheHit(boolean cacheHit) {
		this.cacheHit = cacheHit;
	}
	
	public long getSTime() {
		return sTime;
	}
	
	public void setSTime(long sTime) {
		this.sTime = sTime;
	}
	
	public long getETime() {
		return eTime;
	}
	
	public void setETime(long eTime) {
		this.eTime = eTime;
	}
	
	public int getConnectionTime() {
		return connectionTime;
	}
	
	public void setConnectionTime(int connectionTime) {
		this.connectionTime = connectionTime;
	}
	
	public void setNumConnections(int numConnections) {
		this.numConnections = numConnections;
	}
	
	public int getFirstByte() {
		return firstByte;
	}
	
	public void setFirstByte(int firstByte) {
		this.firstByte = firstByte;
	}
	
	public int getBodyTime() {
		return bodyTime;
	}
	
	public void setBodyTime(int bodyTime) {
		this.bodyTime = bodyTime;
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public int getBytes() {
		return bytes;
	}
	
	public void setBytes(int bytes) {
		this.bytes = bytes;
	}
	
	public String toString() {
		// A null status text is printed as "null" inside the quotes.
		return String.format("%s status=%d http=%d \"%s\" time=%d connect=%d firstByte=%d body=%d bytes=%d connections=%d%s",
				url, status, httpStatus, httpStatusDesc, time, connectionTime, firstByte, bodyTime, bytes,
				numConnections, cacheHit ? " (cached)" : "");
	}
}
