/*
 * Binds the TypeProperties element of the target type metadata: the TypeProperty list.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB binds the field directly, so typeProperty stays null when the element
 * has no TypeProperty child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TypeProperties")
public class JaxbTypeProperties {

    @XmlElement(name = "TypeProperty")
    protected List<JaxbTypeProperty> typeProperty;

    /**
     * Creates the list on the first call, so callers never see null; the list returned is the
     * field itself, and adding to it changes this object.
     */
    public List<JaxbTypeProperty> getTypeProperty() {
        if (typeProperty == null) {
            typeProperty = new ArrayList<JaxbTypeProperty>();
        }
        return this.typeProperty;
    }
}
