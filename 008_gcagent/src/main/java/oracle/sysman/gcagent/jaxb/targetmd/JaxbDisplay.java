/*
 * Binds the Display element of the target type metadata schema: the Label the type is shown with.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Display")
public class JaxbDisplay {

    @XmlElement(name = "Label")
    protected JaxbLabel label;

    public JaxbLabel getLabel() {
        return label;
    }
}
