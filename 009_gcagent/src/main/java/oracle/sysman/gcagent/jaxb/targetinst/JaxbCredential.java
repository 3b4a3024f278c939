/*
 * Binds a Credential element of a target: its NAME, its credential type and the Property
 * children that carry the credential values.
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
@XmlRootElement(name = "Credential")
public class JaxbCredential {

    @XmlElement(name = "Property")
    protected List<JaxbProperty> property;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "CRED_TYPE")
    protected String credtype;

    /**
     * Gets the live list of the Property children, created on first access.
     */
    public List<JaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<JaxbProperty>();
        }
        return this.property;
    }

    public String getNAME() {
        return name;
    }

    public String getCREDTYPE() {
        return credtype;
    }

    public void setNAME(String value) {
        this.name = value;
    }

    public void setCREDTYPE(String value) {
        this.credtype = value;
    }

}
