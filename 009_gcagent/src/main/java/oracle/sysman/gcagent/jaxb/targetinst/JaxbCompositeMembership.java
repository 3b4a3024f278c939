/*
 * Binds the CompositeMembership element of a target: its MemberOf and Member children, kept in
 * one list in document order, so a caller tells them apart with instanceof.
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "memberOfOrMember"
})
@XmlRootElement(name = "CompositeMembership")
public class JaxbCompositeMembership {

    @XmlElements({
        @XmlElement(name = "MemberOf", type = JaxbMemberOf.class),
        @XmlElement(name = "Member", type = JaxbMember.class)
    })
    protected List<Object> memberOfOrMember;

    /**
     * Gets the live list of the MemberOf and Member children, created on first access.
     */
    public List<Object> getMemberOfOrMember() {
        if (memberOfOrMember == null) {
            memberOfOrMember = new ArrayList<Object>();
        }
        return this.memberOfOrMember;
    }

}
