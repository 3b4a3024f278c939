/*
 * Binds a RemoteMonitoringSpecification element of the target type metadata: where a remotely
 * monitored host keeps the agent's staging directory (EM_STAGE_DIR), Java (JAVA_HOME) and Perl
 * (PERL_BIN), and the ValidIf conditions under which it applies.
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
@XmlType(name = "", propOrder = {
    "validIf"
})
@XmlRootElement(name = "RemoteMonitoringSpecification")
public class JaxbRemoteMonitoringSpecification {

    @XmlElement(name = "ValidIf")
    protected List<JaxbValidIf> validIf;
    @XmlAttribute(name = "EM_STAGE_DIR")
    protected String emstagedir;
    @XmlAttribute(name = "JAVA_HOME")
    protected String javahome;
    @XmlAttribute(name = "PERL_BIN")
    protected String perlbin;

    /**
     * Gets the live list of the ValidIf children, created on first access.
     */
    public List<JaxbValidIf> getValidIf() {
        if (validIf == null) {
            validIf = new ArrayList<JaxbValidIf>();
        }
        return this.validIf;
    }

    public String getEMSTAGEDIR() {
        return emstagedir;
    }

    public String getJAVAHOME() {
        return javahome;
    }

    public String getPERLBIN() {
        return perlbin;
    }

}
