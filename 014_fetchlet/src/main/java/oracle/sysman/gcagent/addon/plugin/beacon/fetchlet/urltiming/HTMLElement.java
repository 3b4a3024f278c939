/*
 * A link or a contained element found by HTMLParser: its absolute URL and its element type (51
 * image, 52 frame, 55 meta refresh, 56 script, 60 stylesheet, 66 iframe, 69 embed, 0 anchor).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class HTMLElement
{
	public static final int ANCHOR = 0;
	public static final int IMAGE = 51;
	public static final int FRAME = 52;
	public static final int META_REDIRECT = 55;
	public static final int SCRIPT = 56;
	public static final int STYLESHEET = 60;
	public static final int IFRAME = 66;
	public static final int EMBED = 69;
	
	private String url;
	private int type;
	
	public HTMLElement(String url, int type) {
		this.url = url;
		this.type = type;
	}
	
	public String getURL() {
		return url;
	}
	
	public int getType() {
		return type;
	}
}
