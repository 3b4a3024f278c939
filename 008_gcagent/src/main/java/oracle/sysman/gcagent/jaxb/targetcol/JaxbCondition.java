/*
 * An alert condition on a metric column: the operator and the warning and critical thresholds,
 * how many occurrences raise it, its messages, the rows it applies to (key columns), the fix-it
 * job it runs and the uploads it triggers.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Under field access the getter defaults below (OPERATOR, OCCURRENCES, PUSH,
 * GENERATE_INITIAL_CLEAR) apply only to callers: JAXB keeps null for an absent attribute and
 * writes nothing for a null field, so a condition read and written again keeps those attributes
 * absent instead of spelling out the defaults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbCondition
{
    /**
     * Each KeyColumn is a JaxbFilter subtype, so an absent OPERATOR on it reads as EQ, unlike this
     * condition's own OPERATOR, which reads as GT.
     */
    @XmlElement(name = "KeyColumn")
    protected List<JaxbKeyColumn> keyColumn;

    @XmlElement(name = "FixitJob")
    protected JaxbFixitJob fixitJob;

    @XmlElement(name = "UploadTrigger")
    protected List<JaxbUploadTrigger> uploadTrigger;

    /**
     * Every attribute is bound as a String, so JAXB keeps the text as written: thresholds, counts
     * and TRUE/FALSE flags are neither parsed nor checked here, and a non-numeric CRITICAL or
     * OCCURRENCES value reaches the caller unchanged.
     */
    @XmlAttribute(name = "COLUMN_NAME")
    protected String columnname;

    @XmlAttribute(name = "OPERATOR")
    protected String operator;

    /**
     * CRITICAL and WARNING have no default, and the binding accepts either, both or neither;
     * getCRITICAL or getWARNING returns null for a missing one.
     */
    @XmlAttribute(name = "CRITICAL")
    protected String critical;

    @XmlAttribute(name = "WARNING")
    protected String warning;

    @XmlAttribute(name = "OCCURRENCES")
    protected String occurrences;

    @XmlAttribute(name = "NONCONSECUTIVE_OCCURRENCES")
    protected String nonconsecutiveoccurrences;

    @XmlAttribute(name = "NO_CLEAR_ON_NULL")
    protected String noclearonnull;

    @XmlAttribute(name = "MESSAGE")
    protected String message;

    @XmlAttribute(name = "MESSAGE_NLSID")
    protected String messagenlsid;

    @XmlAttribute(name = "CLEAR_MESSAGE")
    protected String clearmessage;

    @XmlAttribute(name = "CLEAR_MESSAGE_NLSID")
    protected String clearmessagenlsid;

    @XmlAttribute(name = "PUSH")
    protected String push;

    @XmlAttribute(name = "GENERATE_INITIAL_CLEAR")
    protected String generateinitclear;

    @XmlAttribute(name = "ALERT_CONTEXT")
    protected String alertcontext;

    @XmlAttribute(name = "STATELESS_ALERT")
    protected String statelessalert;

    /** The live list; add to it to add KeyColumn elements. */
    public List<JaxbKeyColumn> getKeyColumn()
    {
        if (keyColumn == null)
            keyColumn = new ArrayList<JaxbKeyColumn>();
        return keyColumn;
    }

    /**
     * False for a null list and for an empty one alike, so an empty list created by getKeyColumn
     * still counts as having no key columns.
     */
    public boolean isSetKeyColumn()
    {
        return keyColumn != null && !keyColumn.isEmpty();
    }

    public JaxbFixitJob getFixitJob()
    {
        return fixitJob;
    }

    public void setFixitJob(JaxbFixitJob value)
    {
        fixitJob = value;
    }

    public boolean isSetFixitJob()
    {
        return fixitJob != null;
    }

    /** The live list; add to it to add UploadTrigger elements. */
    public List<JaxbUploadTrigger> getUploadTrigger()
    {
        if (uploadTrigger == null)
            uploadTrigger = new ArrayList<JaxbUploadTrigger>();
        return uploadTrigger;
    }

    public boolean isSetUploadTrigger()
    {
        return uploadTrigger != null && !uploadTrigger.isEmpty();
    }

    public String getCOLUMNNAME()
    {
        return columnname;
    }

    public void setCOLUMNNAME(String value)
    {
        columnname = value;
    }

    public boolean isSetCOLUMNNAME()
    {
        return columnname != null;
    }

    /** GT when the attribute is absent. */
    public String getOPERATOR()
    {
        // Example: with no OPERATOR attribute the field is null, so this returns GT while
        // isSetOPERATOR is false; after setOPERATOR("LT") both report the set value;
        // setOPERATOR(null) brings the default back.
        return (operator == null) ? "GT" : operator;
    }

    public void setOPERATOR(String value)
    {
        operator = value;
    }

    /**
     * Use this rather than comparing getOPERATOR with GT to tell an explicit OPERATOR="GT" from an
     * absent attribute: both read as GT, but only the explicit one makes this true.
     */
    public boolean isSetOPERATOR()
    {
        return operator != null;
    }

    public String getCRITICAL()
    {
        return critical;
    }

    public void setCRITICAL(String value)
    {
        critical = value;
    }

    public boolean isSetCRITICAL()
    {
        return critical != null;
    }

    public String getWARNING()
    {
        return warning;
    }

    public void setWARNING(String value)
    {
        warning = value;
    }

    public boolean isSetWARNING()
    {
        return warning != null;
    }

    /** 1 when the attribute is absent. */
    public String getOCCURRENCES()
    {
        // The default is the text 1, not a number; callers parse it like any value read from the
        // attribute, so OCCURRENCES="3" yields the string 3.
        return (occurrences == null) ? "1" : occurrences;
    }

    public void setOCCURRENCES(String value)
    {
        occurrences = value;
    }

    public boolean isSetOCCURRENCES()
    {
        return occurrences != null;
    }

    public String getNONCONSECUTIVEOCCURRENCES()
    {
        return nonconsecutiveoccurrences;
    }

    public void setNONCONSECUTIVEOCCURRENCES(String value)
    {
        nonconsecutiveoccurrences = value;
    }

    public boolean isSetNONCONSECUTIVEOCCURRENCES()
    {
        // Unlike OCCURRENCES, NONCONSECUTIVE_OCCURRENCES has no default here; an absent attribute
        // stays null.
        return nonconsecutiveoccurrences != null;
    }

    public String getNOCLEARONNULL()
    {
        return noclearonnull;
    }

    public void setNOCLEARONNULL(String value)
    {
        noclearonnull = value;
    }

    public boolean isSetNOCLEARONNULL()
    {
        return noclearonnull != null;
    }

    public String getMESSAGE()
    {
        return message;
    }

    public void setMESSAGE(String value)
    {
        message = value;
    }

    public boolean isSetMESSAGE()
    {
        return message != null;
    }

    public String getMESSAGENLSID()
    {
        return messagenlsid;
    }

    public void setMESSAGENLSID(String value)
    {
        messagenlsid = value;
    }

    public boolean isSetMESSAGENLSID()
    {
        return messagenlsid != null;
    }

    public String getCLEARMESSAGE()
    {
        return clearmessage;
    }

    public void setCLEARMESSAGE(String value)
    {
        clearmessage = value;
    }

    public boolean isSetCLEARMESSAGE()
    {
        return clearmessage != null;
    }

    public String getCLEARMESSAGENLSID()
    {
        return clearmessagenlsid;
    }

    public void setCLEARMESSAGENLSID(String value)
    {
        clearmessagenlsid = value;
    }

    public boolean isSetCLEARMESSAGENLSID()
    {
        return clearmessagenlsid != null;
    }

    /** FALSE when the attribute is absent. */
    public String getPUSH()
    {
        // PUSH and GENERATE_INITIAL_CLEAR fall back to the text FALSE; any explicit value, such as
        // false or TRUE, is returned exactly as written, with no case folding.
        return (push == null) ? "FALSE" : push;
    }

    public void setPUSH(String value)
    {
        push = value;
    }

    public boolean isSetPUSH()
    {
        return push != null;
    }

    /** FALSE when the attribute is absent. */
    public String getGENERATEINITCLEAR()
    {
        return (generateinitclear == null) ? "FALSE" : generateinitclear;
    }

    public void setGENERATEINITCLEAR(String value)
    {
        generateinitclear = value;
    }

    public boolean isSetGENERATEINITCLEAR()
    {
        return generateinitclear != null;
    }

    public String getALERTCONTEXT()
    {
        return alertcontext;
    }

    public void setALERTCONTEXT(String value)
    {
        alertcontext = value;
    }

    public boolean isSetALERTCONTEXT()
    {
        return alertcontext != null;
    }

    /**
     * No default: this returns null when STATELESS_ALERT is absent, so callers handle null here
     * rather than getting a FALSE fallback as PUSH gives.
     */
    public String getSTATELESSALERT()
    {
        return statelessalert;
    }

    public void setSTATELESSALERT(String value)
    {
        statelessalert = value;
    }

    public boolean isSetSTATELESSALERT()
    {
        return statelessalert != null;
    }
}
