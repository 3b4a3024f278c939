/*
 * A URL as a key of the request's URL step map, which ties a link of a page to the later steps
 * that request the same URL (Request.urlStepMapContains compares them without the values of the
 * session parameters, so a link that carries a new session id still finds its step).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class URLData
{
	private String url;
	
	public URLData(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * The value of the named parameter in the query of the link (or in a ;name=value path
	 * parameter); null when the link does not carry it.
	 */
	public static String getParameterValue(String link, String param) {
		if (link == null || param == null) {
			return null;
		}
		for (String part : link.split("[?&;#]")) {
			if (part.startsWith(param + "=")) {
				return part.substring(param.length() + 1);
			}
		}
		return null;
	}
}
