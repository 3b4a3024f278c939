/*
 * The state an examan message reports for its component. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageStatusValues")
@XmlEnum
public enum MessageStatusValues
{
	UP, NA, UNKNOWN;

	public String value()
	{
		return name();
	}

	public static MessageStatusValues fromValue(String v)
	{
		return valueOf(v);
	}
}
