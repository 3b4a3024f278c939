/*
 * Binds the PushDescriptor element of the target type metadata schema: the receivelet that pushes
 * the metric (RECVLET_ID) and the Property list handed to it.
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
@XmlRootElement(name = "PushDescriptor")
public class JaxbPushDescriptor {

    @XmlElement(name = "Property")
    protected List<JaxbProperty> property;
    @XmlAttribute(name = "RECVLET_ID")
    protected String recvletid;

    public List<JaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<JaxbProperty>();
        }
        return this.property;
    }

    public String getRECVLETID() {
        return recvletid;
    }
}
