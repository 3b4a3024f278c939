/*
 * Binds a TypeProperty element of the target type metadata: a property (NAME, VALUE) that every
 * target of the type has.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TypeProperty")
public class JaxbTypeProperty {

    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "VALUE")
    protected String value;

    public String getNAME() {
        return name;
    }

    public String getVALUE() {
        return value;
    }
}
