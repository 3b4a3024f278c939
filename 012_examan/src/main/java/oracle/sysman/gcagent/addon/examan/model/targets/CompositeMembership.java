/*
 * Binds the CompositeMembership XML element, which keeps its Member and MemberOf children in one
 * list so their mixed document order survives unmarshalling and marshalling.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "memberOfOrMember" })
@XmlRootElement(name = "CompositeMembership")
public class CompositeMembership
{

	@XmlElements({ @XmlElement(name = "Member", type = Member.class),
			@XmlElement(name = "MemberOf", type = MemberOf.class) })
	protected List<Object> memberOfOrMember;

	// Creates the list on first call and then returns that live list, so entries are added through
	// it; each item is written under the element name its class maps to above.
	public List<Object> getMemberOfOrMember()
	{
		if (memberOfOrMember == null)
		{
			memberOfOrMember = new ArrayList<Object>();
		}
		return this.memberOfOrMember;
	}

}
