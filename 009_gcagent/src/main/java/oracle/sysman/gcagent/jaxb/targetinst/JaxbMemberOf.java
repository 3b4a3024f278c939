/*
 * Binds a MemberOf element of a composite membership: a target (TYPE, NAME) that this one belongs
 * to.
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "MemberOf")
public class JaxbMemberOf {

    @XmlAttribute(name = "TYPE")
    protected String type;
    @XmlAttribute(name = "NAME")
    protected String name;

    public String getTYPE() {
        return type;
    }

    public String getNAME() {
        return name;
    }

}
