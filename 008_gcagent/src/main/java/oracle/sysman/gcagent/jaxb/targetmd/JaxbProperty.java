/*
 * Binds the Property element of the target type metadata schema: a NAME, a SCOPE and the element's
 * text as its value (which may name target properties as %NAME%; with SCOPE INSTANCE it is the name
 * of a target property).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Property")
public class JaxbProperty {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "SCOPE")
    protected String scope;

    public String getValue() {
        return value;
    }

    public String getNAME() {
        return name;
    }

    public String getSCOPE() {
        return scope;
    }
}
