/*
 * Binds the Label element of the target type metadata schema: the text a type or property is shown
 * with, and the id of its translation (NLSID).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Label")
public class JaxbLabel {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "NLSID")
    protected String nlsid;

    public String getValue() {
        return value;
    }
}
