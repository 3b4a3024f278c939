/*
 * Holds one ColumnDescriptor element: four optional child elements followed by about two dozen
 * attributes, all kept as plain strings. The children are a display, a list of category values, a
 * nested table descriptor and a validator. JAXB reads and writes the fields directly because the
 * access type is FIELD, so the getters' default substitution never affects marshalling. An
 * attribute left null is omitted on output, while its getter still reports the schema default.
 * Each attribute has get, set and isSet methods, and isSet tests the raw field, which tells an
 * explicit value apart from a default. The categoryValue list is created lazily on first get and
 * has no setter, only an unset method.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}Display" minOccurs="0"/&gt;
 *         &lt;element ref="{}CategoryValue" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element ref="{}TableDescriptor" minOccurs="0"/&gt;
 *         &lt;element ref="{}Validator" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="TRANSIENT" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="IN_DIFF" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="TRUE" /&gt;
 *       &lt;attribute name="HELP" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="COMPUTE_EXPR" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="TYPE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="NUMBER" /&gt;
 *       &lt;attribute name="REPLACE_FETCHED_VALUE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="COLUMN_NAME" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="IS_DATE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="IS_LONG_TEXT" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="RENDERABLE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="TRUE" /&gt;
 *       &lt;attribute name="NAME" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="NON_THRESHOLDED_ALERTS" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="KEYONLY_THRESHOLDS" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="ROLLUP_TYPE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="MAX" /&gt;
 *       &lt;attribute name="IS_FILENAME" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="IS_KEY" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="STATELESS_ALERTS" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="IS_TIMESTAMP" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="REPLACE_UNPRINTABLE_CHARS" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="DISPLAY_PRIORITY" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="0" /&gt;
 *       &lt;attribute name="COMPONENT_TYPE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="COMPONENT_SNAPSHOT_TYPE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="IS_TARGET_SEPARATOR" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "display", "categoryValue", "tableDescriptor", "validator" })
@XmlRootElement(name = "ColumnDescriptor")
public class JaxbColumnDescriptor {

    // Optional Display child. Null means the element was absent; propOrder on the class makes it
    // the first child written.
    @XmlElement(name = "Display")
    protected JaxbDisplay display;
    // Repeatable CategoryValue children. The field stays null until getCategoryValue is first
    // called or unmarshalling finds at least one such element.
    @XmlElement(name = "CategoryValue")
    protected List<JaxbCategoryValue> categoryValue;
    // Optional nested TableDescriptor. When present, it is written after every CategoryValue entry
    // because of the propOrder sequence.
    @XmlElement(name = "TableDescriptor")
    protected JaxbTableDescriptor tableDescriptor;
    // Optional Validator child, written last among the child elements.
    @XmlElement(name = "Validator")
    protected JaxbValidator validator;
    // Required by the schema, but this class does not enforce it. setNAME accepts null and the
    // object can exist without a name, so code reading getNAME has to handle null.
    @XmlAttribute(name = "NAME", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    // On unmarshal, CollapsedStringAdapter trims leading and trailing whitespace and folds inner
    // runs of whitespace into one space. So an attribute written as " NUMBER " is read back as
    // "NUMBER". The same adapter sits on every NMTOKEN attribute in this class.
    @XmlAttribute(name = "TYPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String type;
    // Flag held as text rather than a boolean, so "TRUE", "true" or any other string is stored
    // exactly as read after whitespace collapsing.
    @XmlAttribute(name = "IS_FILENAME")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String isfilename;
    @XmlAttribute(name = "IS_KEY")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String iskey;
    // The leading underscore avoids the Java keyword transient; the annotation keeps the XML name
    // as TRANSIENT.
    @XmlAttribute(name = "TRANSIENT")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String _transient;
    // Declared anySimpleType with no whitespace adapter, so this class applies no collapsing to
    // the expression text.
    @XmlAttribute(name = "COMPUTE_EXPR")
    @XmlSchemaType(name = "anySimpleType")
    protected String computeexpr;
    @XmlAttribute(name = "REPLACE_FETCHED_VALUE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String replacefetchedvalue;
    // Plain string with no default, so getCOLUMNNAME returns null when the attribute is absent.
    @XmlAttribute(name = "COLUMN_NAME")
    @XmlSchemaType(name = "anySimpleType")
    protected String columnname;
    @XmlAttribute(name = "IS_LONG_TEXT")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String islongtext;
    @XmlAttribute(name = "IS_DATE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String isdate;
    @XmlAttribute(name = "STATELESS_ALERTS")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String statelessalerts;
    @XmlAttribute(name = "IS_TIMESTAMP")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String istimestamp;
    @XmlAttribute(name = "IS_TARGET_SEPARATOR")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String istargetseparator;
    @XmlAttribute(name = "NON_THRESHOLDED_ALERTS")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String nonthresholdedalerts;
    @XmlAttribute(name = "KEYONLY_THRESHOLDS")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String keyonlythresholds;
    @XmlAttribute(name = "RENDERABLE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String renderable;
    // HELP has no default, so an absent attribute reads back as null.
    @XmlAttribute(name = "HELP")
    @XmlSchemaType(name = "anySimpleType")
    protected String help;
    // One of only two attributes here whose schema default is "TRUE"; see getINDIFF.
    @XmlAttribute(name = "IN_DIFF")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String indiff;
    @XmlAttribute(name = "REPLACE_UNPRINTABLE_CHARS")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String replaceunprintablechars;
    @XmlAttribute(name = "ROLLUP_TYPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String rolluptype;
    // Numeric-looking value kept as a string. Callers parse it themselves and get the default "0"
    // from the getter when it is unset.
    @XmlAttribute(name = "DISPLAY_PRIORITY")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String displaypriority;
    // COMPONENT_TYPE and COMPONENT_SNAPSHOT_TYPE are free-form strings without defaults, so both
    // getters may return null.
    @XmlAttribute(name = "COMPONENT_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String componenttype;
    @XmlAttribute(name = "COMPONENT_SNAPSHOT_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String componentsnapshottype;

    /**
     * Gets the value of the display property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbDisplay }
     *     
     */
    public JaxbDisplay getDisplay() {
        return display;
    }

    /**
     * Sets the value of the display property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbDisplay }
     *     
     */
    public void setDisplay(JaxbDisplay value) {
        // Replaces any previous Display. Passing null removes the child from output and makes
        // isSetDisplay false.
        this.display = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the display property contains a non-null value.
     *     
     */
    public boolean isSetDisplay() {
        // True only when a Display object has been set or unmarshalled; setDisplay(null) makes it
        // false again.
        return (this.display!= null);
    }

    /**
     * Gets the value of the categoryValue property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a set method for the categoryValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCategoryValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbCategoryValue }
     * 
     * 
     * @return
     *     The value of the categoryValue property.
     */
    public List<JaxbCategoryValue> getCategoryValue() {
        // Lazy creation means a new object holds no list until the first call. After that the same
        // ArrayList is returned until unsetCategoryValue clears it.
        if (categoryValue == null) {
            categoryValue = new ArrayList<JaxbCategoryValue>();
        }
        // Returns the stored list itself, so what the caller adds is what the marshaller later
        // writes.
        return this.categoryValue;
    }

    /**
     * Returns true if the categoryValue list exists and has at least one entry
     * @return true if the categoryValue property contains a non-empty list.
     *     
     */
    public boolean isSetCategoryValue() {
        // Treats an empty list like a missing one. On a new object, getCategoryValue() followed by
        // isSetCategoryValue() still yields false; after one add it yields true.
        return ((this.categoryValue != null)&&(!this.categoryValue.isEmpty()));
    }

    /**
     * Resets the categoryValue property to null.
     *     
     */
    public void unsetCategoryValue() {
        // Drops the list. A reference obtained earlier from getCategoryValue is left detached, so
        // items added to it afterwards no longer reach this object, and the next get creates a new
        // empty list.
        this.categoryValue = null;
    }

    /**
     * Gets the value of the tableDescriptor property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbTableDescriptor }
     *     
     */
    public JaxbTableDescriptor getTableDescriptor() {
        return tableDescriptor;
    }

    /**
     * Sets the value of the tableDescriptor property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbTableDescriptor }
     *     
     */
    public void setTableDescriptor(JaxbTableDescriptor value) {
        // Passing null removes the nested TableDescriptor from output.
        this.tableDescriptor = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the tableDescriptor property contains a non-null value.
     *     
     */
    public boolean isSetTableDescriptor() {
        // A null tableDescriptor means no TableDescriptor element is written for this column.
        return (this.tableDescriptor!= null);
    }

    /**
     * Gets the value of the validator property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbValidator }
     *     
     */
    public JaxbValidator getValidator() {
        return validator;
    }

    /**
     * Sets the value of the validator property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbValidator }
     *     
     */
    public void setValidator(JaxbValidator value) {
        // Replaces the Validator; null removes it from the marshalled element.
        this.validator = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the validator property contains a non-null value.
     *     
     */
    public boolean isSetValidator() {
        return (this.validator!= null);
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNAME() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNAME(String value) {
        // Stored as given, with no check for null or blank values, even though the schema marks
        // NAME as required.
        this.name = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the name property contains a non-null value.
     *     
     */
    public boolean isSetNAME() {
        // Returns false when NAME is missing. This is the only way the class shows that the
        // required attribute was never supplied.
        return (this.name!= null);
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTYPE() {
    		// The caller expects default values if the value has not been set
        if (type == null) {
            // Matches the schema default for TYPE, so an element without a TYPE attribute reads as
            // "NUMBER" while isSetTYPE() stays false.
            return "NUMBER";
        } else {
            return type;
        }
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTYPE(String value) {
        this.type = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the type property contains a non-null value.
     *     
     */
    public boolean isSetTYPE() {
        // Reflects the raw field, not the getter. After setTYPE(null), getTYPE() returns "NUMBER"
        // and isSetTYPE() returns false.
        return (this.type!= null);
    }

    /**
     * Gets the value of the isfilename property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISFILENAME() {
    		// The caller expects default values if the value has not been set
        if (isfilename == null) {
            // Schema default for IS_FILENAME. It is returned as the text "FALSE", not a Boolean,
            // so callers compare strings.
            return "FALSE";
        } else {
            return isfilename;
        }
    }

    /**
     * Sets the value of the isfilename property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISFILENAME(String value) {
        // Any string is stored as given, including values other than TRUE or FALSE; this method
        // checks nothing.
        this.isfilename = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the isfilename property contains a non-null value.
     *     
     */
    public boolean isSetISFILENAME() {
        return (this.isfilename!= null);
    }

    /**
     * Gets the value of the iskey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISKEY() {
    		// The caller expects default values if the value has not been set
        if (iskey == null) {
            // An absent IS_KEY reads as "FALSE". An explicit value comes back unchanged apart from
            // the whitespace collapsing applied during unmarshal.
            return "FALSE";
        } else {
            return iskey;
        }
    }

    /**
     * Sets the value of the iskey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISKEY(String value) {
        this.iskey = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the iskey property contains a non-null value.
     *     
     */
    public boolean isSetISKEY() {
        return (this.iskey!= null);
    }

    /**
     * Gets the value of the transient property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTRANSIENT() {
    		// The caller expects default values if the value has not been set
        if (_transient == null) {
            // Default for TRANSIENT, used whenever _transient is null, whether because the
            // attribute was absent or because setTRANSIENT(null) was called.
            return "FALSE";
        } else {
            return _transient;
        }
    }

    /**
     * Sets the value of the transient property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTRANSIENT(String value) {
        this._transient = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the transient property contains a non-null value.
     *     
     */
    public boolean isSetTRANSIENT() {
        return (this._transient!= null);
    }

    /**
     * Gets the value of the computeexpr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCOMPUTEEXPR() {
        // No default, so a column without COMPUTE_EXPR gives null here.
        return computeexpr;
    }

    /**
     * Sets the value of the computeexpr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCOMPUTEEXPR(String value) {
        this.computeexpr = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the computeexpr property contains a non-null value.
     *     
     */
    public boolean isSetCOMPUTEEXPR() {
        return (this.computeexpr!= null);
    }

    /**
     * Gets the value of the replacefetchedvalue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREPLACEFETCHEDVALUE() {
    		// The caller expects default values if the value has not been set
        if (replacefetchedvalue == null) {
            // An absent REPLACE_FETCHED_VALUE reads as "FALSE", the same as an explicit "FALSE";
            // only isSetREPLACEFETCHEDVALUE tells the two apart.
            return "FALSE";
        } else {
            return replacefetchedvalue;
        }
    }

    /**
     * Sets the value of the replacefetchedvalue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREPLACEFETCHEDVALUE(String value) {
        this.replacefetchedvalue = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the replacefetchedvalue property contains a non-null value.
     *     
     */
    public boolean isSetREPLACEFETCHEDVALUE() {
        return (this.replacefetchedvalue!= null);
    }

    /**
     * Gets the value of the columnname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCOLUMNNAME() {
        return columnname;
    }

    /**
     * Sets the value of the columnname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCOLUMNNAME(String value) {
        // Null removes COLUMN_NAME from the marshalled output.
        this.columnname = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the columnname property contains a non-null value.
     *     
     */
    public boolean isSetCOLUMNNAME() {
        return (this.columnname!= null);
    }

    /**
     * Gets the value of the islongtext property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISLONGTEXT() {
    		// The caller expects default values if the value has not been set
        if (islongtext == null) {
            // Default text for IS_LONG_TEXT when the attribute was not given.
            return "FALSE";
        } else {
            return islongtext;
        }
    }

    /**
     * Sets the value of the islongtext property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISLONGTEXT(String value) {
        this.islongtext = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the islongtext property contains a non-null value.
     *     
     */
    public boolean isSetISLONGTEXT() {
        return (this.islongtext!= null);
    }

    /**
     * Gets the value of the isdate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISDATE() {
    		// The caller expects default values if the value has not been set
        if (isdate == null) {
            // Unset IS_DATE reads as "FALSE".
            return "FALSE";
        } else {
            return isdate;
        }
    }

    /**
     * Sets the value of the isdate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISDATE(String value) {
        this.isdate = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the isdate property contains a non-null value.
     *     
     */
    public boolean isSetISDATE() {
        return (this.isdate!= null);
    }

    /**
     * Gets the value of the statelessalerts property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSTATELESSALERTS() {
    		// The caller expects default values if the value has not been set
        if (statelessalerts == null) {
            // Unset STATELESS_ALERTS reads as "FALSE".
            return "FALSE";
        } else {
            return statelessalerts;
        }
    }

    /**
     * Sets the value of the statelessalerts property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSTATELESSALERTS(String value) {
        this.statelessalerts = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the statelessalerts property contains a non-null value.
     *     
     */
    public boolean isSetSTATELESSALERTS() {
        return (this.statelessalerts!= null);
    }

    /**
     * Gets the value of the istimestamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISTIMESTAMP() {
    		// The caller expects default values if the value has not been set
        if (istimestamp == null) {
            // Unset IS_TIMESTAMP reads as "FALSE"; it is independent of IS_DATE, and each getter
            // falls back to its own default.
            return "FALSE";
        } else {
            return istimestamp;
        }
    }

    /**
     * Sets the value of the istimestamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISTIMESTAMP(String value) {
        this.istimestamp = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the istimestamp property contains a non-null value.
     *     
     */
    public boolean isSetISTIMESTAMP() {
        return (this.istimestamp!= null);
    }

    /**
     * Gets the value of the istargetseparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getISTARGETSEPARATOR() {
    		// The caller expects default values if the value has not been set
        if (istargetseparator == null) {
            // Unset IS_TARGET_SEPARATOR reads as "FALSE".
            return "FALSE";
        } else {
            return istargetseparator;
        }
    }

    /**
     * Sets the value of the istargetseparator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISTARGETSEPARATOR(String value) {
        this.istargetseparator = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the istargetseparator property contains a non-null value.
     *     
     */
    public boolean isSetISTARGETSEPARATOR() {
        return (this.istargetseparator!= null);
    }

    /**
     * Gets the value of the nonthresholdedalerts property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNONTHRESHOLDEDALERTS() {
    		// The caller expects default values if the value has not been set
        if (nonthresholdedalerts == null) {
            // Unset NON_THRESHOLDED_ALERTS reads as "FALSE".
            return "FALSE";
        } else {
            return nonthresholdedalerts;
        }
    }

    /**
     * Sets the value of the nonthresholdedalerts property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNONTHRESHOLDEDALERTS(String value) {
        this.nonthresholdedalerts = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the nonthresholdedalerts property contains a non-null value.
     *     
     */
    public boolean isSetNONTHRESHOLDEDALERTS() {
        return (this.nonthresholdedalerts!= null);
    }

    /**
     * Gets the value of the keyonlythresholds property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKEYONLYTHRESHOLDS() {
    		// The caller expects default values if the value has not been set
        if (keyonlythresholds == null) {
            // Unset KEYONLY_THRESHOLDS reads as "FALSE".
            return "FALSE";
        } else {
            return keyonlythresholds;
        }
    }

    /**
     * Sets the value of the keyonlythresholds property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKEYONLYTHRESHOLDS(String value) {
        this.keyonlythresholds = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the keyonlythresholds property contains a non-null value.
     *     
     */
    public boolean isSetKEYONLYTHRESHOLDS() {
        return (this.keyonlythresholds!= null);
    }

    /**
     * Gets the value of the renderable property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRENDERABLE() {
    		// The caller expects default values if the value has not been set
        if (renderable == null) {
            // Unlike most flags in this class, RENDERABLE defaults to "TRUE", so an unset column
            // reports itself as renderable.
            return "TRUE";
        } else {
            return renderable;
        }
    }

    /**
     * Sets the value of the renderable property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRENDERABLE(String value) {
        this.renderable = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the renderable property contains a non-null value.
     *     
     */
    public boolean isSetRENDERABLE() {
        return (this.renderable!= null);
    }

    /**
     * Gets the value of the help property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHELP() {
        return help;
    }

    /**
     * Sets the value of the help property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHELP(String value) {
        // Null removes HELP from output; getHELP then returns null, because this attribute has no
        // default.
        this.help = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the help property contains a non-null value.
     *     
     */
    public boolean isSetHELP() {
        return (this.help!= null);
    }

    /**
     * Gets the value of the indiff property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getINDIFF() {
    		// The caller expects default values if the value has not been set
        if (indiff == null) {
            // IN_DIFF defaults to "TRUE", so the getter yields "TRUE" unless the attribute is
            // present with another value.
            return "TRUE";
        } else {
            return indiff;
        }
    }

    /**
     * Sets the value of the indiff property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setINDIFF(String value) {
        this.indiff = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the indiff property contains a non-null value.
     *     
     */
    public boolean isSetINDIFF() {
        return (this.indiff!= null);
    }

    /**
     * Gets the value of the replaceunprintablechars property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREPLACEUNPRINTABLECHARS() {
    		// The caller expects default values if the value has not been set
        if (replaceunprintablechars == null) {
            // Unset REPLACE_UNPRINTABLE_CHARS reads as "FALSE".
            return "FALSE";
        } else {
            return replaceunprintablechars;
        }
    }

    /**
     * Sets the value of the replaceunprintablechars property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREPLACEUNPRINTABLECHARS(String value) {
        this.replaceunprintablechars = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the replaceunprintablechars property contains a non-null value.
     *     
     */
    public boolean isSetREPLACEUNPRINTABLECHARS() {
        return (this.replaceunprintablechars!= null);
    }

    /**
     * Gets the value of the rolluptype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getROLLUPTYPE() {
    		// The caller expects default values if the value has not been set
        if (rolluptype == null) {
            // ROLLUP_TYPE falls back to "MAX", the default in the schema fragment above.
            return "MAX";
        } else {
            return rolluptype;
        }
    }

    /**
     * Sets the value of the rolluptype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setROLLUPTYPE(String value) {
        this.rolluptype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the rolluptype property contains a non-null value.
     *     
     */
    public boolean isSetROLLUPTYPE() {
        return (this.rolluptype!= null);
    }

    /**
     * Gets the value of the displaypriority property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDISPLAYPRIORITY() {
    		// The caller expects default values if the value has not been set
        if (displaypriority == null) {
            // The default priority is the string "0". A caller parsing it with Integer.parseInt
            // gets 0 for an unset attribute, while a non-numeric explicit value makes that parse
            // throw NumberFormatException.
            return "0";
        } else {
            return displaypriority;
        }
    }

    /**
     * Sets the value of the displaypriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDISPLAYPRIORITY(String value) {
        this.displaypriority = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the displaypriority property contains a non-null value.
     *     
     */
    public boolean isSetDISPLAYPRIORITY() {
        // False for an unset priority even though getDISPLAYPRIORITY() returns "0". Code that must
        // know whether a priority was actually given has to call this.
        return (this.displaypriority!= null);
    }

    /**
     * Gets the value of the componenttype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCOMPONENTTYPE() {
        // No default, so this returns null when COMPONENT_TYPE is absent.
        return componenttype;
    }

    /**
     * Sets the value of the componenttype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCOMPONENTTYPE(String value) {
        this.componenttype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the componenttype property contains a non-null value.
     *     
     */
    public boolean isSetCOMPONENTTYPE() {
        return (this.componenttype!= null);
    }

    /**
     * Gets the value of the componentsnapshottype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCOMPONENTSNAPSHOTTYPE() {
        return componentsnapshottype;
    }

    /**
     * Sets the value of the componentsnapshottype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCOMPONENTSNAPSHOTTYPE(String value) {
        this.componentsnapshottype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the componentsnapshottype property contains a non-null value.
     *     
     */
    public boolean isSetCOMPONENTSNAPSHOTTYPE() {
        // As with every isSet method here, only null is tested, so any value passed to the setter,
        // even one made only of spaces, counts as set.
        return (this.componentsnapshottype!= null);
    }

}
