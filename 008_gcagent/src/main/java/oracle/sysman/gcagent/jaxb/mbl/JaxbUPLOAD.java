/*
 * Binds the UP element that wraps one upload: the agent URL (EU), the protocol version of the
 * management server (OPV), the upload type (UT), the merge time stamp (MTS) and the messages
 * (metadata, alerts, target state changes, ...) that the upload carries, in the order added.
 */
package oracle.sysman.gcagent.jaxb.mbl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UP")
public class JaxbUPLOAD {

    @XmlAnyElement(lax = true)
    protected List<Object> metadataOrAlertOrTargetStateChange;
    @XmlAttribute(name = "EU")
    protected String emdurl;
    @XmlAttribute(name = "OPV")
    protected String omsprotocolversion;
    @XmlAttribute(name = "UT")
    protected String uploadtype;
    @XmlAttribute(name = "MTS")
    @XmlSchemaType(name = "dateTime")
    protected Calendar mergetimestamp;

    public List<Object> getMetadataOrAlertOrTargetStateChange() {
        if (metadataOrAlertOrTargetStateChange == null) {
            metadataOrAlertOrTargetStateChange = new ArrayList<Object>();
        }
        return this.metadataOrAlertOrTargetStateChange;
    }

    public void setEMDURL(String value) {
        this.emdurl = value;
    }

    public void setOMSPROTOCOLVERSION(String value) {
        this.omsprotocolversion = value;
    }

    public void setUPLOADTYPE(String value) {
        this.uploadtype = value;
    }

    public void setMERGETIMESTAMP(Calendar value) {
        this.mergetimestamp = value;
    }
}
