/*
 * The key columns of a check's rows.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class KeyList
{
	@XmlElement(name = "Key")
	protected List<Key> key;

	/**
	 * With no Key elements an empty list is made on the first call and kept, so the result is
	 * never null and is the live list itself.
	 */
	public List<Key> getKey()
	{
		if (key == null)
		{
			key = new ArrayList<Key>();
		}
		return key;
	}
}
