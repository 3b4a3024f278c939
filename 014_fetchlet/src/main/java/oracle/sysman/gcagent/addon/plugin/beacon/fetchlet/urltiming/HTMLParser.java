/*
 * Scans an HTML page for what a browser would load or follow: anchors (the links that link
 * substitution and session parameters look at), images, scripts, stylesheets, embeds, frames,
 * iframes and meta refreshes (the contained elements fetchStep loads), and the forms with their
 * inputs and selects. URLs are made absolute against the page's URL (or its base element).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class HTMLParser
{
	private static final Logger g_logger = LoggerFactory.getLogger(URLTimingFetchlet.HTML_CATEGORY_NAME);
	
	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z]+)([^>]*)>|<!--.*?-->", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([^;\\s\"']+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern REFRESH_URL = Pattern.compile("url\\s*=\\s*['\"]?([^'\"]+)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Fills the document's links and elements and, when parseForms is set and a list is given,
	 * adds the page's forms to it. A page charset declared in a meta element is taken when the
	 * response header named none. Always SUCCESS: what cannot be read is left out.
	 */
	public static int parse(HTTPDoc document, ArrayList<HTMLForm> forms, Context ctx, boolean parseForms) {
		String text = document.getDocumentText().getText();
		String base = document.getDocumentURL();
		HTMLForm form = null;
		FormSelect select = null;
		String optionValue = null;
		int optionEnd = -1;
		
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			if (m.group(2) == null) {
				continue;	/* comment */
			}
			String tag = m.group(2).toLowerCase();
			boolean closing = m.group(1).length() > 0;
			if (select != null && optionEnd >= 0 && (closing || "option".equals(tag))) {
				String optionText = text.substring(optionEnd, m.start()).trim();
				select.addOption(optionText, optionValue != null ? optionValue : optionText);
				optionValue = null;
				optionEnd = -1;
			}
			if (closing) {
				if ("form".equals(tag)) {
					form = null;
				} else if ("select".equals(tag)) {
					select = null;
				}
				continue;
			}
			Map<String, String> attrs = attributes(m.group(3));
			if ("base".equals(tag) && attrs.get("href") != null) {
				base = makeURL(base, attrs.get("href"));
			} else if ("a".equals(tag) || "area".equals(tag)) {
				add(document.getDocumentLinks(), base, attrs.get("href"), HTMLElement.ANCHOR);
			} else if ("img".equals(tag)) {
				add(document.getDocumentElements(), base, attrs.get("src"), HTMLElement.IMAGE);
			} else if ("frame".equals(tag)) {
				add(document.getDocumentElements(), base, attrs.get("src"), HTMLElement.FRAME);
			} else if ("iframe".equals(tag)) {
				add(document.getDocumentElements(), base, attrs.get("src"), HTMLElement.IFRAME);
			} else if ("script".equals(tag)) {
				add(document.getDocumentElements(), base, attrs.get("src"), HTMLElement.SCRIPT);
			} else if ("embed".equals(tag)) {
				add(document.getDocumentElements(), base, attrs.get("src"), HTMLElement.EMBED);
			} else if ("link".equals(tag) && "stylesheet".equalsIgnoreCase(attrs.get("rel"))) {
				add(document.getDocumentElements(), base, attrs.get("href"), HTMLElement.STYLESHEET);
			} else if ("meta".equals(tag)) {
				String content = attrs.get("content");
				if ("refresh".equalsIgnoreCase(attrs.get("http-equiv")) && content != null) {
					Matcher url = REFRESH_URL.matcher(content);
					if (url.find()) {
						add(document.getDocumentElements(), base, url.group(1).trim(), HTMLElement.META_REDIRECT);
					}
				} else if (document.getDocumentCharSet() == null) {
					String charset = attrs.get("charset");
					if (charset == null && "content-type".equalsIgnoreCase(attrs.get("http-equiv"))) {
						charset = parseCharsetFromHeader(content);
					}
					if (charset != null) {
						document.setDocumentCharSet(charset);
					}
				}
			} else if (parseForms && forms != null && "form".equals(tag)) {
				String name = attrs.get("name") != null ? attrs.get("name") : attrs.get("id");
				String parsedCharset = document.getDocumentText().getCharset();
				form = new HTMLForm(name, document.getDocumentCharSet() != null ? document.getDocumentCharSet() : parsedCharset, parsedCharset);
				forms.add(form);
			} else if (form != null && ("input".equals(tag) || "textarea".equals(tag)) && attrs.get("name") != null) {
				form.getFields().add(new FormField(attrs.get("name"), attrs.get("value")));
			} else if (form != null && "select".equals(tag) && attrs.get("name") != null) {
				select = new FormSelect(attrs.get("name"));
				form.getSelects().add(select);
			} else if (select != null && "option".equals(tag)) {
				optionValue = attrs.get("value");
				optionEnd = m.end();
			}
		}
		g_logger.debug(String.format("parse: %s has %d links and %d elements.", document.getDocumentURL(),
				document.getDocumentLinks().size(), document.getDocumentElements().size()));
		return URLTimingFetchlet.SUCCESS;
	}
	
	private static void add(ArrayList<HTMLElement> list, String base, String url, int type) {
		if (url != null && url.length() > 0 && !url.startsWith("javascript:") && !url.startsWith("#")) {
			list.add(new HTMLElement(makeURL(base, StringData.charRefDecode(new StringData(url, null))), type));
		}
	}
	
	private static Map<String, String> attributes(String text) {
		Map<String, String> attrs = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find()) {
			String value = m.group(2);
			if (value != null && (value.startsWith("\"") || value.startsWith("'"))) {
				value = value.substring(1, value.length() - 1);
			}
			attrs.put(m.group(1).toLowerCase(), value);
		}
		return attrs;
	}
	
	/**
	 * The URL the reference names, read against the base URL; the reference as it is when either
	 * cannot be read.
	 */
	public static String makeURL(String base, String reference) {
		if (reference == null) {
			return null;
		}
		try {
			return new URL(new URL(base), reference.trim()).toString();
		} catch (MalformedURLException e) {
			return reference;
		}
	}
	
	/**
	 * The charset parameter of a Content-Type value ("text/html; charset=UTF-8" gives UTF-8); null
	 * when there is none.
	 */
	public static String parseCharsetFromHeader(String contentType) {
		if (contentType == null) {
			return null;
		}
		Matcher m = CHARSET.matcher(contentType);
		return m.find() ? m.group(1) : null;
	}
}
