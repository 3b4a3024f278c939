/*
 * The outcome of one diagnostic check. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model.diag;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResultValues")
@XmlEnum
public enum ResultValues
{
	OK, ERROR;

	public String value()
	{
		return name();
	}

	public static ResultValues fromValue(String v)
	{
		return valueOf(v);
	}
}
