/*
 * Holds one CredentialSet element: an optional display, two repeatable child lists for credential
 * set columns and allowed credential types, and a set of string attributes. JAXB binds the fields
 * directly through FIELD access, so each getter's default value exists only for readers of the
 * object and is never written out for an unset attribute. Attributes come with get, set and isSet
 * methods, and isSet checks the raw field, which separates explicit values from defaults. The two
 * lists are created lazily by their getters, returned live for in-place editing, and cleared only
 * through their unset methods.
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
 *         &lt;element ref="{}CredentialSetColumn" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element ref="{}AllowedCredType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="NAME" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="CREDENTIAL_TYPE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="OPTIONAL" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="CONTEXT" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="USAGE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="MONITORING" /&gt;
 *       &lt;attribute name="AUTH_TARGET_TYPE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="PREFIX" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="FALSE" /&gt;
 *       &lt;attribute name="SRC_ASSOCTGT" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="CONTEXT_TYPE" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" default="TARGET" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "display",
    "credentialSetColumn",
    "allowedCredType"
})
@XmlRootElement(name = "CredentialSet")
public class JaxbCredentialSet {

    // Optional Display child; propOrder writes it before either list.
    @XmlElement(name = "Display")
    protected JaxbDisplay display;
    // Repeatable CredentialSetColumn children. The field is null until first read through its
    // getter or filled by unmarshalling.
    @XmlElement(name = "CredentialSetColumn")
    protected List<JaxbCredentialSetColumn> credentialSetColumn;
    // Repeatable AllowedCredType children, written after all CredentialSetColumn entries because
    // of the propOrder sequence.
    @XmlElement(name = "AllowedCredType")
    protected List<JaxbAllowedCredType> allowedCredType;
    // Required by the schema, but not enforced here: setNAME accepts null, and getNAME then
    // returns null.
    @XmlAttribute(name = "NAME", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    @XmlAttribute(name = "CREDENTIAL_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String credentialtype;
    // NMTOKEN attribute. CollapsedStringAdapter trims and folds whitespace on unmarshal, so "
    // FALSE " is read as "FALSE".
    @XmlAttribute(name = "PREFIX")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String prefix;
    @XmlAttribute(name = "SRC_ASSOCTGT")
    @XmlSchemaType(name = "anySimpleType")
    protected String srcassoctgt;
    // USAGE is held as free text after whitespace collapsing. The getter substitutes "MONITORING"
    // only when the field is null.
    @XmlAttribute(name = "USAGE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String usage;
    // CONTEXT_TYPE falls back to "TARGET" in its getter when unset.
    @XmlAttribute(name = "CONTEXT_TYPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String contexttype;
    // Declared anySimpleType with no adapter and no default, so its getter returns null when the
    // attribute is absent.
    @XmlAttribute(name = "AUTH_TARGET_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String authtargettype;
    @XmlAttribute(name = "CONTEXT")
    @XmlSchemaType(name = "anySimpleType")
    protected String context;
    // OPTIONAL is stored as text; the getter reports "FALSE" when it is unset.
    @XmlAttribute(name = "OPTIONAL")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String optional;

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
        // Null removes the Display child from output and makes isSetDisplay false.
        this.display = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the display property contains a non-null value.
     *     
     */
    public boolean isSetDisplay() {
        return (this.display!= null);
    }

    /**
     * Gets the value of the credentialSetColumn property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a set method for the credentialSetColumn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCredentialSetColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbCredentialSetColumn }
     * 
     * 
     * @return
     *     The value of the credentialSetColumn property.
     */
    public List<JaxbCredentialSetColumn> getCredentialSetColumn() {
        // Creates the list on first access, so a new object gains an empty ArrayList here and
        // every later call returns that same list.
        if (credentialSetColumn == null) {
            credentialSetColumn = new ArrayList<JaxbCredentialSetColumn>();
        }
        // Returns the live list; entries the caller adds are the ones the marshaller writes.
        return this.credentialSetColumn;
    }

    /**
     * Returns true if the credentialSetColumn list exists and has at least one entry
     * @return true if the credentialSetColumn property contains a non-empty list.
     *     
     */
    public boolean isSetCredentialSetColumn() {
        // An empty list counts as unset. On a new object, isSetCredentialSetColumn() is false even
        // after getCredentialSetColumn() has created the list, and it becomes true after one add.
        return ((this.credentialSetColumn != null)&&(!this.credentialSetColumn.isEmpty()));
    }

    /**
     * Resets the credentialSetColumn property to null.
     *     
     */
    public void unsetCredentialSetColumn() {
        // Clears the field. A list reference obtained earlier is detached and no longer affects
        // this object, and the next get creates a new empty list.
        this.credentialSetColumn = null;
    }

    /**
     * Gets the value of the allowedCredType property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a set method for the allowedCredType property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAllowedCredType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbAllowedCredType }
     * 
     * 
     * @return
     *     The value of the allowedCredType property.
     */
    public List<JaxbAllowedCredType> getAllowedCredType() {
        // Same lazy creation as getCredentialSetColumn; the two lists are independent, and
        // creating one never creates the other.
        if (allowedCredType == null) {
            allowedCredType = new ArrayList<JaxbAllowedCredType>();
        }
        return this.allowedCredType;
    }

    /**
     * Returns true if the allowedCredType list exists and has at least one entry
     * @return true if the allowedCredType property contains a non-empty list.
     *     
     */
    public boolean isSetAllowedCredType() {
        // Empty and missing are treated alike, so this is false until at least one AllowedCredType
        // has been added.
        return ((this.allowedCredType != null)&&(!this.allowedCredType.isEmpty()));
    }

    /**
     * Resets the allowedCredType property to null.
     *     
     */
    public void unsetAllowedCredType() {
        // A reference previously returned by getAllowedCredType stops being attached here, so
        // later additions to it are lost.
        this.allowedCredType = null;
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
        this.name = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the name property contains a non-null value.
     *     
     */
    public boolean isSetNAME() {
        // The only check in this class that the required NAME was supplied; it is false when the
        // attribute was absent.
        return (this.name!= null);
    }

    /**
     * Gets the value of the credentialtype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCREDENTIALTYPE() {
        return credentialtype;
    }

    /**
     * Sets the value of the credentialtype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCREDENTIALTYPE(String value) {
        this.credentialtype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the credentialtype property contains a non-null value.
     *     
     */
    public boolean isSetCREDENTIALTYPE() {
        // CREDENTIAL_TYPE has no default, so this and the getter agree: false goes with a null
        // result.
        return (this.credentialtype!= null);
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPREFIX() {
    	// The caller expects default values if the value has not been set
        if (prefix == null) {
            // An unset PREFIX reads as "FALSE" while isSetPREFIX() stays false.
            return "FALSE";
        } else {
            return prefix;
        }
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPREFIX(String value) {
        this.prefix = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the prefix property contains a non-null value.
     *     
     */
    public boolean isSetPREFIX() {
        return (this.prefix!= null);
    }

    /**
     * Gets the value of the srcassoctgt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSRCASSOCTGT() {
        return srcassoctgt;
    }

    /**
     * Sets the value of the srcassoctgt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSRCASSOCTGT(String value) {
        this.srcassoctgt = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the srcassoctgt property contains a non-null value.
     *     
     */
    public boolean isSetSRCASSOCTGT() {
        return (this.srcassoctgt!= null);
    }

    /**
     * Gets the value of the usage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUSAGE() {
    	// The caller expects default values if the value has not been set
        if (usage == null) {
            // Schema default for USAGE. For example, a CredentialSet with no USAGE attribute
            // reports "MONITORING" here and false from isSetUSAGE.
            return "MONITORING";
        } else {
            return usage;
        }
    }

    /**
     * Sets the value of the usage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUSAGE(String value) {
        this.usage = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the usage property contains a non-null value.
     *     
     */
    public boolean isSetUSAGE() {
        return (this.usage!= null);
    }

    /**
     * Gets the value of the contexttype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCONTEXTTYPE() {
    	// The caller expects default values if the value has not been set
        if (contexttype == null) {
            // Schema default for CONTEXT_TYPE, returned whenever contexttype is null.
            return "TARGET";
        } else {
            return contexttype;
        }
    }

    /**
     * Sets the value of the contexttype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCONTEXTTYPE(String value) {
        this.contexttype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the contexttype property contains a non-null value.
     *     
     */
    public boolean isSetCONTEXTTYPE() {
        return (this.contexttype!= null);
    }

    /**
     * Gets the value of the authtargettype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAUTHTARGETTYPE() {
        // No default, so this returns null when AUTH_TARGET_TYPE is absent.
        return authtargettype;
    }

    /**
     * Sets the value of the authtargettype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAUTHTARGETTYPE(String value) {
        this.authtargettype = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the authtargettype property contains a non-null value.
     *     
     */
    public boolean isSetAUTHTARGETTYPE() {
        return (this.authtargettype!= null);
    }

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCONTEXT() {
        // No default, so this returns null when CONTEXT is absent.
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCONTEXT(String value) {
        this.context = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the context property contains a non-null value.
     *     
     */
    public boolean isSetCONTEXT() {
        return (this.context!= null);
    }

    /**
     * Gets the value of the optional property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOPTIONAL() {
    	// The caller expects default values if the value has not been set
        if (optional == null) {
            // An unset OPTIONAL reads as "FALSE", the same text an explicit FALSE attribute gives.
            return "FALSE";
        } else {
            return optional;
        }
    }

    /**
     * Sets the value of the optional property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOPTIONAL(String value) {
        this.optional = value;
    }

    /**
     * Returns true if the caller can expect a non-null value from the jaxb object
     * @return true if the optional property contains a non-null value.
     *     
     */
    public boolean isSetOPTIONAL() {
        // Tests the raw field, so it is the only way to tell an explicit "FALSE" from the default
        // that getOPTIONAL supplies.
        return (this.optional!= null);
    }

}
