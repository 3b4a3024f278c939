/*
 * Binds the Blackouts element of the agent registry schema, which is also the root of the agent's
 * blackouts file (sysman/emd/blackouts.xml): one Blackout element per blackout.
 */
package oracle.sysman.gcagent.jaxb.registry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Blackouts")
public class JaxbBlackouts {

    @XmlElement(name = "Blackout")
    protected List<JaxbBlackout> blackout;

    /**
     * Gets the live list of the Blackout children, created on first access.
     */
    public List<JaxbBlackout> getBlackout() {
        if (blackout == null) {
            blackout = new ArrayList<JaxbBlackout>();
        }
        return this.blackout;
    }
}
