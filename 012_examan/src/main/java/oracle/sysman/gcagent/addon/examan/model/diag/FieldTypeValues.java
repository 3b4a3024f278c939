/*
 * The component kind that a diagnostic check ran against. Each constant is written in XML under its own name; value and fromValue convert to and from
 * that text.
 */
package oracle.sysman.gcagent.addon.examan.model.diag;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FieldTypeValues")
@XmlEnum
public enum FieldTypeValues
{
	COMPUTE;

	public String value()
	{
		return name();
	}

	public static FieldTypeValues fromValue(String v)
	{
		return valueOf(v);
	}
}
