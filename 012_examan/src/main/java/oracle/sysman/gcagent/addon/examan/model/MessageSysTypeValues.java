/*
 * The engineered system, or examan itself, that an examan message concerns. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MessageSysTypeValues")
@XmlEnum
public enum MessageSysTypeValues
{
	EXAMAN, EXADATA, SUPERCLUSTER, EXALOGIC, BIGDATA;

	public String value()
	{
		return name();
	}

	public static MessageSysTypeValues fromValue(String v)
	{
		return valueOf(v);
	}
}
