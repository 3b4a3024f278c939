/*
 * Binds the QueryDescriptor element of the target type metadata schema: the fetchlet that collects
 * the metric (FETCHLET_ID), the Property list handed to it and the CredentialRef list of the
 * credentials it uses.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "QueryDescriptor")
public class JaxbQueryDescriptor {

    @XmlElement(name = "Property")
    protected List<JaxbProperty> property;
    @XmlElement(name = "CredentialRef")
    protected List<JaxbCredentialRef> credentialRef;
    @XmlAttribute(name = "FETCHLET_ID")
    protected String fetchletid;

    public List<JaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<JaxbProperty>();
        }
        return this.property;
    }

    public List<JaxbCredentialRef> getCredentialRef() {
        if (credentialRef == null) {
            credentialRef = new ArrayList<JaxbCredentialRef>();
        }
        return this.credentialRef;
    }

    public String getFETCHLETID() {
        return fetchletid;
    }
}
