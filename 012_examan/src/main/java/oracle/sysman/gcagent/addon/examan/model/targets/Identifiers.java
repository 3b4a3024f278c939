/*
 * The identifying NAME/VALUE pairs of a target.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "identifier" })
@XmlRootElement(name = "Identifiers")
public class Identifiers
{

	// JAXB fills this list through the field, adding one entry for each Identifier element in
	// document order.
	@XmlElement(name = "Identifier")
	protected List<Identifiers.Identifier> identifier;

	// The list is created empty on first call, so this never returns null. Entries added to it
	// become Identifier elements.
	public List<Identifiers.Identifier> getIdentifier()
	{
		if (identifier == null)
		{
			identifier = new ArrayList<Identifiers.Identifier>();
		}
		return identifier;
	}

	// JAXB binds the NAME and VALUE attributes straight to the fields. Code in this package reads
	// them as protected fields.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Identifier
	{
		@XmlAttribute(name = "NAME")
		protected String name;

		@XmlAttribute(name = "VALUE")
		protected String value;
	}
}
