/*
 * The collection of one metric: its properties, row filters and limit, upload settings and alert
 * conditions.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access lets JAXB put the three lists and the LimitRows child straight into the fields; the
 * list getters only create an empty list when none was read, and the UPLOAD_IF_SEVERITY default
 * applies to reads through its getter, not to marshalled output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbMetricColl
{
    @XmlElement(name = "ItemProperty")
    protected List<JaxbItemProperty> itemProperty;

    /**
     * The list keeps the Filter elements in document order, each with its own COLUMN_NAME,
     * OPERATOR and text.
     */
    @XmlElement(name = "Filter")
    protected List<JaxbFilter> filter;

    /**
     * Bound to a single field rather than a list, and null when no LimitRows child was read, so
     * callers check isSetLimitRows before using its COUNT or ORDER.
     */
    @XmlElement(name = "LimitRows")
    protected JaxbLimitRows limitRows;

    @XmlElement(name = "Condition")
    protected List<JaxbCondition> condition;

    @XmlAttribute(name = "NAME")
    protected String name;

    @XmlAttribute(name = "UPLOAD")
    protected String upload;

    @XmlAttribute(name = "UPLOAD_IF_SEVERITY")
    protected String uploadifseverity;

    /**
     * Named transientValue because transient is a Java keyword and cannot be used as a field name;
     * the XML attribute is still TRANSIENT.
     */
    @XmlAttribute(name = "TRANSIENT")
    protected String transientValue;

    /** The live list; add to it to add ItemProperty elements. */
    public List<JaxbItemProperty> getItemProperty()
    {
        if (itemProperty == null)
            itemProperty = new ArrayList<JaxbItemProperty>();
        return itemProperty;
    }

    public boolean isSetItemProperty()
    {
        return itemProperty != null && !itemProperty.isEmpty();
    }

    /** The live list; add to it to add Filter elements. */
    public List<JaxbFilter> getFilter()
    {
        if (filter == null)
            filter = new ArrayList<JaxbFilter>();
        return filter;
    }

    public boolean isSetFilter()
    {
        return filter != null && !filter.isEmpty();
    }

    public JaxbLimitRows getLimitRows()
    {
        return limitRows;
    }

    public void setLimitRows(JaxbLimitRows value)
    {
        limitRows = value;
    }

    public boolean isSetLimitRows()
    {
        return limitRows != null;
    }

    /** The live list; add to it to add Condition elements. */
    public List<JaxbCondition> getCondition()
    {
        if (condition == null)
            condition = new ArrayList<JaxbCondition>();
        return condition;
    }

    public boolean isSetCondition()
    {
        // Also false for an empty list, so a metric whose Condition list was only created by
        // getCondition counts as having no conditions.
        return condition != null && !condition.isEmpty();
    }

    public String getNAME()
    {
        return name;
    }

    public void setNAME(String value)
    {
        name = value;
    }

    public boolean isSetNAME()
    {
        return name != null;
    }

    /**
     * Unlike UPLOAD_IF_SEVERITY, UPLOAD has no default here; an absent attribute stays null.
     */
    public String getUPLOAD()
    {
        return upload;
    }

    public void setUPLOAD(String value)
    {
        upload = value;
    }

    public boolean isSetUPLOAD()
    {
        return upload != null;
    }

    /** CHANGE_ONLY (the upload severity of ExecuteTask's nested runs) when the attribute is absent. */
    public String getUPLOADIFSEVERITY()
    {
        // Example: with no attribute this returns CHANGE_ONLY and isSetUPLOADIFSEVERITY is false;
        // an explicit value is returned exactly as written.
        return (uploadifseverity == null) ? "CHANGE_ONLY" : uploadifseverity;
    }

    public void setUPLOADIFSEVERITY(String value)
    {
        uploadifseverity = value;
    }

    public boolean isSetUPLOADIFSEVERITY()
    {
        return uploadifseverity != null;
    }

    public String getTRANSIENT()
    {
        return transientValue;
    }

    public void setTRANSIENT(String value)
    {
        transientValue = value;
    }

    /**
     * TRANSIENT has no TRUE/FALSE fallback: an absent attribute leaves the field null and this
     * false.
     */
    public boolean isSetTRANSIENT()
    {
        return transientValue != null;
    }
}
