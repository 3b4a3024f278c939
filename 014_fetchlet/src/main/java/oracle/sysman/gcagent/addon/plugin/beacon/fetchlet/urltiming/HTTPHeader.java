/*
 * One HTTP header (name and value) of a request or a response; header lists are ArrayLists in
 * which a name stands once, matched ignoring case.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

public class HTTPHeader
{
	private String headerName;
	private String headerValue;
	
	public void setHeaderEntry(String headerName, String headerValue) {
		this.headerName = headerName;
		this.headerValue = headerValue;
	}
	
	public String getHeaderName() {
		return headerName;
	}
	
	public String getHeaderValue() {
		return headerValue;
	}
	
	/**
	 * Puts this header into the list, in place of a header of the same name or at the end.
	 */
	public void setHeaderInList(ArrayList<HTTPHeader> headers) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getHeaderName().equalsIgnoreCase(headerName)) {
				headers.set(i, this);
				return;
			}
		}
		headers.add(this);
	}
	
	/**
	 * Merges the source headers into the target list; a source header replaces a target header of
	 * the same name. FAIL for a missing list or a nameless header.
	 */
	public static int mergeVectors(ArrayList<HTTPHeader> target, ArrayList<HTTPHeader> source) {
		if (target == null || source == null) {
			return URLTimingFetchlet.FAIL;
		}
		for (HTTPHeader header : source) {
			if (header == null || header.getHeaderName() == null) {
				return URLTimingFetchlet.FAIL;
			}
			header.setHeaderInList(target);
		}
		return URLTimingFetchlet.SUCCESS;
	}
}
