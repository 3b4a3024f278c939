/*
 * Binds the root Targets element of targets.xml: the list of Target children and the agent token,
 * read and written through JAXB field access.
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "target"
})
@XmlRootElement(name = "Targets")
public class JaxbTargets {

    @XmlElement(name = "Target")
    protected List<JaxbTarget> target;
    @XmlAttribute(name = "AGENT_TOKEN")
    protected String agenttoken;

    /**
     * Gets the live list of the Target children, created on first access.
     */
    public List<JaxbTarget> getTarget() {
        if (target == null) {
            target = new ArrayList<JaxbTarget>();
        }
        return this.target;
    }

    public String getAGENTTOKEN() {
        return agenttoken;
    }

    public void setAGENTTOKEN(String value) {
        this.agenttoken = value;
    }

}
