/*
 * The ordered Property list of one examan component.
 */
package oracle.sysman.gcagent.addon.examan.model;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesType", propOrder = { "property" })
public class PropertiesType
{

	@XmlElement(name = "Property")
	protected List<PropertyType> property;

	// The live list, created on first call; entries are added through it.
	public List<PropertyType> getProperty()
	{
		if (property == null)
		{
			property = new ArrayList<PropertyType>();
		}
		return property;
	}
}
