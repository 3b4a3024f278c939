/*
 * Binds the CredentialRef element of the target type metadata schema: the NAME of a credential of
 * the target (targets.xml) that the query's fetchlet gets under the same name.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CredentialRef")
public class JaxbCredentialRef {

    @XmlAttribute(name = "NAME")
    protected String name;

    public String getNAME() {
        return name;
    }
}
