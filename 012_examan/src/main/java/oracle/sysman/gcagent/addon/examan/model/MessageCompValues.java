/*
 * The rack component kind that an examan message or a component filter names. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageCompValues")
@XmlEnum
public enum MessageCompValues
{
	EXAMAN, COMPUTE, CELL, IB_SWITCH, IP_SWITCH, KVM, PDU, ILOM;

	public String value()
	{
		return name();
	}

	public static MessageCompValues fromValue(String v)
	{
		return valueOf(v);
	}
}
