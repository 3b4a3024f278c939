/*
 * The severity of an examan message. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageLevelValues")
@XmlEnum
public enum MessageLevelValues
{
	ERROR, WARN, INFO, UNKNOWN;

	public String value()
	{
		return name();
	}

	public static MessageLevelValues fromValue(String v)
	{
		return valueOf(v);
	}
}
