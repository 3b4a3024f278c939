/*
 * The root of an examan document: the racks of one engineered system.
 */
package oracle.sysman.gcagent.addon.examan.model;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExamanSystem", propOrder = { "racks" })
@XmlRootElement(name = "examanSystem")
public class ExamanSystem
{

	@XmlElement(name = "Racks")
	protected List<RackType> racks;

	// The live list, created on first call; entries are added through it.
	public List<RackType> getRacks()
	{
		if (racks == null)
		{
			racks = new ArrayList<RackType>();
		}
		return racks;
	}
}
