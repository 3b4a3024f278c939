/*
 * A fetched document: its URL, its text with the charset it was decoded in, the charset the page
 * declares, and the links and contained elements that HTMLParser finds in it.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

public class HTTPDoc
{
	private String documentURL;
	private StringData documentText;
	private String documentCharSet;
	private ArrayList<HTMLElement> documentLinks = new ArrayList<HTMLElement>();
	private ArrayList<HTMLElement> documentElements = new ArrayList<HTMLElement>();
	
	/**
	 * Outcome of makeSafeCharset: SUCCESS or FAIL.
	 */
	public static class SafeCharsetResult
	{
		private int result;
		
		private SafeCharsetResult(int result) {
			this.result = result;
		}
		
		public int getResult() {
			return result;
		}
	}
	
	public String getDocumentURL() {
		return documentURL;
	}
	
	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}
	
	public StringData getDocumentText() {
		return documentText;
	}
	
	public void setDocumentText(StringData documentText) {
		this.documentText = documentText;
	}
	
	public boolean hasBuffer() {
		return documentText != null && documentText.getText() != null;
	}
	
	public String getDocumentCharSet() {
		return documentCharSet;
	}
	
	public void setDocumentCharSet(String documentCharSet) {
		this.documentCharSet = documentCharSet;
	}
	
	public ArrayList<HTMLElement> getDocumentLinks() {
		return documentLinks;
	}
	
	public ArrayList<HTMLElement> getDocumentElements() {
		return documentElements;
	}
	
	/**
	 * Takes the charset the text was decoded in as the document's charset; FAIL when that charset
	 * is one this JVM cannot encode or decode, since the text and the values sent back could then
	 * not be converted.
	 */
	public SafeCharsetResult makeSafeCharset(Context ctx) {
		String charset = documentText.getCharset();
		if (charset != null) {
			if (!StringData.isSupportedCharset(charset)) {
				return new SafeCharsetResult(URLTimingFetchlet.FAIL);
			}
			documentCharSet = charset;
		}
		return new SafeCharsetResult(URLTimingFetchlet.SUCCESS);
	}
}
