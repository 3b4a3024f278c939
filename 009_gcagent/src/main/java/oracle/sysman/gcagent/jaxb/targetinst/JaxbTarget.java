/*
 * Binds one Target element of targets.xml: its identifying and state attributes and its Property,
 * Credential, CompositeMembership and AssocTargetInstance children.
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

/**
 * JAXB binds the fields directly (field access): the child lists and the membership are read and
 * written in propOrder sequence, and the thirteen attributes are plain Strings that stay null when
 * absent. The list getters create their lists on first access, while the isSet methods answer
 * whether a list has entries without creating it. Some attributes have only a getter and others
 * only a setter, which fixes which of them code can read or change.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property", "credential", "compositeMembership", "assocTargetInstance"
})
@XmlRootElement(name = "Target")
public class JaxbTarget {

    @XmlElement(name = "Property")
    protected List<JaxbProperty> property;
    @XmlElement(name = "Credential")
    protected List<JaxbCredential> credential;
    // Holds at most one membership element, not a list; it stays null when absent and has no
    // setter, so only unmarshalling fills it.
    @XmlElement(name = "CompositeMembership")
    protected JaxbCompositeMembership compositeMembership;
    @XmlElement(name = "AssocTargetInstance")
    protected List<JaxbAssocTargetInstance> assocTargetInstance;
    @XmlAttribute(name = "TYPE")
    protected String type;
    @XmlAttribute(name = "NAME")
    protected String name;
    // DISPLAY_NAME can only be read and TYPE_DISPLAY_NAME can only be written from code, since
    // each has just one accessor.
    @XmlAttribute(name = "DISPLAY_NAME")
    protected String displayname;
    @XmlAttribute(name = "TYPE_DISPLAY_NAME")
    protected String typedisplayname;
    @XmlAttribute(name = "IDENTIFIER")
    protected String identifier;
    @XmlAttribute(name = "ON_HOST")
    protected String onhost;
    @XmlAttribute(name = "VERSION")
    protected String version;
    @XmlAttribute(name = "TIMEZONE_REGION")
    protected String timezoneregion;
    @XmlAttribute(name = "STATUS")
    protected String status;
    // DISABLED and IS_MASTER keep their flags as text, so callers compare strings rather than
    // booleans, and null means the attribute was missing.
    @XmlAttribute(name = "DISABLED")
    protected String disabled;
    @XmlAttribute(name = "IS_MASTER")
    protected String ismaster;
    // BROKEN_CODE and BROKEN_REASON have setters but no getters, so code here can only write them
    // for marshalling.
    @XmlAttribute(name = "BROKEN_CODE")
    protected String brokencode;
    @XmlAttribute(name = "BROKEN_REASON")
    protected String brokenreason;

    /**
     * Gets the live list of the Property children, created on first access.
     */
    public List<JaxbProperty> getProperty() {
        // Creating the list here lets callers add to it directly and have the additions
        // marshalled; a list never touched stays null and yields no Property elements.
        if (property == null) {
            property = new ArrayList<JaxbProperty>();
        }
        return this.property;
    }

    public boolean isSetProperty() {
        // Tests for null first so that asking does not create the list the way getProperty would;
        // it is false for both a missing and an empty list.
        return ((this.property != null) && (!this.property.isEmpty()));
    }

    /**
     * Gets the live list of the Credential children, created on first access.
     */
    public List<JaxbCredential> getCredential() {
        if (credential == null) {
            credential = new ArrayList<JaxbCredential>();
        }
        return this.credential;
    }

    public boolean isSetCredential() {
        // Same null-first test as isSetProperty, so checking never creates the Credential list.
        return ((this.credential != null) && (!this.credential.isEmpty()));
    }

    public JaxbCompositeMembership getCompositeMembership() {
        return compositeMembership;
    }

    /**
     * Gets the live list of the AssocTargetInstance children, created on first access.
     */
    public List<JaxbAssocTargetInstance> getAssocTargetInstance() {
        if (assocTargetInstance == null) {
            assocTargetInstance = new ArrayList<JaxbAssocTargetInstance>();
        }
        return this.assocTargetInstance;
    }

    public boolean isSetAssocTargetInstance() {
        // Same null-first test, so checking never creates the AssocTargetInstance list.
        return ((this.assocTargetInstance != null) && (!this.assocTargetInstance.isEmpty()));
    }

    public String getTYPE() {
        return type;
    }

    public void setTYPE(String value) {
        this.type = value;
    }

    public String getNAME() {
        return name;
    }

    public void setNAME(String value) {
        this.name = value;
    }

    public String getDISPLAYNAME() {
        return displayname;
    }

    public void setTYPEDISPLAYNAME(String value) {
        this.typedisplayname = value;
    }

    public String getIDENTIFIER() {
        return identifier;
    }

    public String getONHOST() {
        return onhost;
    }

    public void setONHOST(String value) {
        this.onhost = value;
    }

    public String getVERSION() {
        return version;
    }

    public String getTIMEZONEREGION() {
        return timezoneregion;
    }

    public void setTIMEZONEREGION(String value) {
        this.timezoneregion = value;
    }

    public String getSTATUS() {
        return status;
    }

    public void setSTATUS(String value) {
        this.status = value;
    }

    public String getDISABLED() {
        return disabled;
    }

    public void setDISABLED(String value) {
        this.disabled = value;
    }

    public String getISMASTER() {
        return ismaster;
    }

    public void setISMASTER(String value) {
        this.ismaster = value;
    }

    public void setBROKENCODE(String value) {
        this.brokencode = value;
    }

    public void setBROKENREASON(String value) {
        this.brokenreason = value;
    }

}
