/*
 * Text with the name of the charset it came in (or is to be sent in), and the encoding helpers
 * the fetchlet applies to URLs, post data and captured values. The text is held as Java text, so
 * a change of charset changes the charset name the text is tagged with, and the bytes it stands
 * for when it is encoded.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringData
{
	/** Characters that stay as they are in a URL (RFC 3986 reserved and unreserved, and %). */
	private static final String URL_SAFE = "-._~:/?#[]@!$&'()*+,;=%";
	private static final Pattern CHAR_REF = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");
	
	private String text;
	private String charset;
	
	public StringData(String text, String charset) {
		this.text = text;
		this.charset = charset;
	}
	
	/**
	 * Decodes the bytes in the given charset; an unknown or missing charset decodes them as
	 * iso-8859-1, which keeps every byte.
	 */
	public StringData(byte[] bytes, String charset) {
		Charset cs = StandardCharsets.ISO_8859_1;
		if (charset != null && isSupportedCharset(charset)) {
			cs = Charset.forName(charset);
		}
		this.text = new String(bytes, cs);
		this.charset = charset;
	}
	
	/** Whether this JVM knows the charset; false too for a name that is no legal charset name. */
	public static boolean isSupportedCharset(String charset) {
		try {
			return Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * A copy of this text tagged with the target charset; when the target is null and useSource is
	 * set, the source charset is kept.
	 */
	public StringData changeCharset(String fromCharset, String toCharset, boolean useSource) {
		return new StringData(text, (toCharset == null && useSource) ? fromCharset : toCharset);
	}
	
	public static StringData changeCharsetText(String text, String fromCharset, String toCharset) {
		return new StringData(text, (toCharset == null) ? fromCharset : toCharset);
	}
	
	/**
	 * The first max characters of the text; null stays null.
	 */
	public static String truncate(String text, int max) {
		if (text == null || text.length() <= max) {
			return text;
		}
		return text.substring(0, max);
	}
	
	/**
	 * Percent-encodes, as UTF-8, every character that may not stand in a URL (spaces, controls,
	 * quotes, non-ASCII), leaving the URL's structure and any existing %XX as they are.
	 */
	public static String urlEncodeSafety(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && (Character.isLetterOrDigit(c) || URL_SAFE.indexOf(c) >= 0)) {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Form-encodes the text in the given charset (UTF-8 when none); null when the text is null or
	 * the charset is unknown.
	 */
	public static String urlEncode(String text, String charset) {
		if (text == null) {
			return null;
		}
		try {
			return URLEncoder.encode(text, (charset == null) ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Replaces the numeric and the common named character references (&amp;amp; &amp;#38;
	 * &amp;#x26; ...) by the characters they stand for.
	 */
	public static String charRefDecode(StringData data) {
		if (data == null || data.getText() == null) {
			return null;
		}
		Matcher m = CHAR_REF.matcher(data.getText());
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ref = m.group(1);
			String ch;
			if (ref.startsWith("#x") || ref.startsWith("#X")) {
				ch = numericRef(ref.substring(2), 16, m.group(0));
			} else if (ref.startsWith("#")) {
				ch = numericRef(ref.substring(1), 10, m.group(0));
			} else if ("amp".equals(ref)) {
				ch = "&";
			} else if ("lt".equals(ref)) {
				ch = "<";
			} else if ("gt".equals(ref)) {
				ch = ">";
			} else if ("quot".equals(ref)) {
				ch = "\"";
			} else if ("apos".equals(ref)) {
				ch = "'";
			} else {
				ch = "\u00a0";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(ch));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * The character a numeric reference stands for; the reference itself when it is out of range.
	 */
	private static String numericRef(String digits, int radix, String original) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return original;
		}
	}
}
