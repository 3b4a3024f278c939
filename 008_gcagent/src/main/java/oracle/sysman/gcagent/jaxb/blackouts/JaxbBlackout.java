/*
 * Binds a Blackout element of the agent's blackouts file (sysman/emd/blackouts.xml): the
 * blackout's names, purpose, how it was made (CREATEDUSING, STARTAPPROXIMATION), its flags
 * (ALLOWJOBS, FORPROXY, NODELEVEL as TRUE or FALSE), the targets it covers (Target: NAME, TYPE) and
 * the components of its schedule (ScheduleComponent: STARTDATE yyyy-MM-dd, STARTTIME HH:mm:ss,
 * ENDDATETIME yyyy-MM-dd HH:mm:ss, DURATION and FREQUENCY each with its units MINUTES, HOURS or
 * DAYS, TIMEZONE the zone the start is given in).
 */
package oracle.sysman.gcagent.jaxb.blackouts;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields below directly when unmarshalling and
 * marshalling, and it never calls the getters or setters. Editing an accessor therefore does not
 * change what is read from or written to the file. The propOrder writes every Target before any
 * ScheduleComponent on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "target",
    "scheduleComponent"
})
@XmlRootElement(name = "Blackout")
public class JaxbBlackout {

    // Each Target child becomes one entry here, in document order. With no Target children the
    // field can stay null, so read it through getTarget.
    @XmlElement(name = "Target")
    protected List<Target> target;
    // A blackout with several ScheduleComponent elements yields one entry per element, kept in
    // document order.
    @XmlElement(name = "ScheduleComponent")
    protected List<ScheduleComponent> scheduleComponent;
    // Every attribute is bound as plain text with no parsing, and an attribute missing from the
    // element leaves its field null.
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "UNIQUENAME")
    protected String uniquename;
    @XmlAttribute(name = "GUID")
    protected String guid;
    @XmlAttribute(name = "DESCRIPTION")
    protected String description;
    @XmlAttribute(name = "PURPOSE")
    protected String purpose;
    @XmlAttribute(name = "CREATEDUSING")
    protected String createdusing;
    @XmlAttribute(name = "STARTAPPROXIMATION")
    protected String startapproximation;
    // The flags stay strings such as TRUE or FALSE, so a caller has to compare the text itself.
    // Nothing here turns them into booleans, and an absent flag reads back as null rather than
    // false.
    @XmlAttribute(name = "ALLOWJOBS")
    protected String allowjobs;
    @XmlAttribute(name = "FORPROXY")
    protected String forproxy;
    @XmlAttribute(name = "NODELEVEL")
    protected String nodelevel;

    /**
     * Gets the live list of the Target children, created on first access.
     */
    public List<Target> getTarget() {
        // Because the list is created on first access, callers never see null. Entries added to it
        // go straight into this object, so a later marshal writes them; no setter exists for the
        // list.
        if (target == null) {
            target = new ArrayList<Target>();
        }
        return this.target;
    }

    /**
     * Gets the live list of the ScheduleComponent children, created on first access.
     */
    public List<ScheduleComponent> getScheduleComponent() {
        // As with getTarget, an empty list marshals to no ScheduleComponent elements at all.
        if (scheduleComponent == null) {
            scheduleComponent = new ArrayList<ScheduleComponent>();
        }
        return this.scheduleComponent;
    }

    // The accessors pass the text through unchanged. Setting a value to null drops that attribute
    // from the marshalled element.
    public String getNAME() {
        return name;
    }

    public void setNAME(String value) {
        this.name = value;
    }

    public String getUNIQUENAME() {
        return uniquename;
    }

    public void setUNIQUENAME(String value) {
        this.uniquename = value;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String value) {
        this.guid = value;
    }

    public String getDESCRIPTION() {
        return description;
    }

    public void setDESCRIPTION(String value) {
        this.description = value;
    }

    public String getPURPOSE() {
        return purpose;
    }

    public void setPURPOSE(String value) {
        this.purpose = value;
    }

    public String getCREATEDUSING() {
        return createdusing;
    }

    public void setCREATEDUSING(String value) {
        this.createdusing = value;
    }

    public String getSTARTAPPROXIMATION() {
        return startapproximation;
    }

    public void setSTARTAPPROXIMATION(String value) {
        this.startapproximation = value;
    }

    public String getALLOWJOBS() {
        return allowjobs;
    }

    public void setALLOWJOBS(String value) {
        this.allowjobs = value;
    }

    public String getFORPROXY() {
        return forproxy;
    }

    public void setFORPROXY(String value) {
        this.forproxy = value;
    }

    public String getNODELEVEL() {
        return nodelevel;
    }

    public void setNODELEVEL(String value) {
        this.nodelevel = value;
    }

    /** A target the blackout covers. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Target {

        /**
         * Neither attribute is required by the binding, so a Target element with neither attribute
         * still yields an entry with two null fields.
         */
        @XmlAttribute(name = "NAME")
        protected String name;
        @XmlAttribute(name = "TYPE")
        protected String type;

        public String getNAME() {
            return name;
        }

        public void setNAME(String value) {
            this.name = value;
        }

        public String getTYPE() {
            return type;
        }

        public void setTYPE(String value) {
            this.type = value;
        }
    }

    /** A window of the blackout's schedule. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ScheduleComponent {

        /**
         * The start is split over two strings, STARTDATE and STARTTIME, while the end is one
         * combined string. None of them is parsed or validated here, so a reader has to join and
         * parse them itself.
         */
        @XmlAttribute(name = "STARTDATE")
        protected String startdate;
        @XmlAttribute(name = "STARTTIME")
        protected String starttime;
        @XmlAttribute(name = "ENDDATETIME")
        protected String enddatetime;
        /**
         * DURATION and FREQUENCY are numbers kept as text and mean something only together with
         * their units attribute. For example, DURATION 2 with HOURS and DURATION 120 with MINUTES
         * describe the same length; converting between them is left to the reader.
         */
        @XmlAttribute(name = "DURATION")
        protected String duration;
        @XmlAttribute(name = "DURATIONUNITS")
        protected String durationunits;
        @XmlAttribute(name = "FREQUENCY")
        protected String frequency;
        @XmlAttribute(name = "FREQUENCYUNITS")
        protected String frequencyunits;
        /**
         * A null here means the element had no TIMEZONE attribute, and nothing in this class picks
         * a default zone.
         */
        @XmlAttribute(name = "TIMEZONE")
        protected String timezone;

        public String getSTARTDATE() {
            return startdate;
        }

        public void setSTARTDATE(String value) {
            this.startdate = value;
        }

        public String getSTARTTIME() {
            return starttime;
        }

        public void setSTARTTIME(String value) {
            this.starttime = value;
        }

        public String getENDDATETIME() {
            return enddatetime;
        }

        public void setENDDATETIME(String value) {
            this.enddatetime = value;
        }

        public String getDURATION() {
            return duration;
        }

        public void setDURATION(String value) {
            this.duration = value;
        }

        public String getDURATIONUNITS() {
            return durationunits;
        }

        public void setDURATIONUNITS(String value) {
            this.durationunits = value;
        }

        public String getFREQUENCY() {
            return frequency;
        }

        public void setFREQUENCY(String value) {
            this.frequency = value;
        }

        public String getFREQUENCYUNITS() {
            return frequencyunits;
        }

        public void setFREQUENCYUNITS(String value) {
            this.frequencyunits = value;
        }

        public String getTIMEZONE() {
            return timezone;
        }

        /**
         * Setters take the text as given, and a value in an unexpected format is written out
         * unchanged on the next marshal.
         */
        public void setTIMEZONE(String value) {
            this.timezone = value;
        }
    }
}
