/*
 * Binds a CategoryProp condition of a ValidIf: the property NAME must have one of the values of
 * CHOICES (";"-separated).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "CategoryProp")
public class JaxbCategoryProp {

    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "CHOICES")
    protected String choices;

    public String getNAME() {
        return name;
    }

    public String getCHOICES() {
        return choices;
    }

}
