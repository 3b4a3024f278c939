/*
 * Binds the Registry element of the agent registry schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.registry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistryType")
public class JaxbRegistry {

    /** The instance collection files of the agent's targets (read by the collection merge). */
    @XmlElement(name = "TargetCollections")
    protected JaxbTargetCollections targetCollections;

    public JaxbTargetCollections getTargetCollections() {
        return targetCollections;
    }
}
