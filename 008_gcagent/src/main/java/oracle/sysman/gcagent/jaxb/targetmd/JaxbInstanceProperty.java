/*
 * Binds an InstanceProperty element of the target type metadata: a property that targets of the
 * type are defined with, whether it holds a credential, may be left out (OPTIONAL) or is computed
 * (IS_COMPUTED), and its mixed content (text and Display elements).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "InstanceProperty")
public class JaxbInstanceProperty {

    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "CREDENTIAL")
    protected String credential;
    @XmlAttribute(name = "OPTIONAL")
    protected String optional;
    @XmlAttribute(name = "IS_COMPUTED")
    protected String iscomputed;

    /**
     * Gets the live list of the content, created on first access.
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    public String getNAME() {
        return name;
    }

    public String getCREDENTIAL() {
        return credential;
    }

    public String getOPTIONAL() {
        return optional;
    }

    public String getISCOMPUTED() {
        return iscomputed;
    }

}
