/*
 * Holds one PropertyBindingType element from a plugin document: two required string attributes,
 * NAME and TARGET_PROPERTY, which JAXB reads and writes straight into the fields because access is
 * set to FIELD. Each attribute has a getter, a setter and an isSet check.
 */
package oracle.sysman.gcagent.jaxb.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PropertyBindingType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PropertyBindingType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="NAME" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="TARGET_PROPERTY" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyBindingType")
public class JaxbPropertyBindingType {

    /**
     * With field access, JAXB fills this field directly during unmarshalling without calling
     * setTARGETPROPERTY, and an absent attribute leaves it null.
     */
    @XmlAttribute(name = "TARGET_PROPERTY", required = true)
    protected String targetproperty;
    @XmlAttribute(name = "NAME", required = true)
    protected String name;

    /**
     * Gets the value of the targetproperty property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getTARGETPROPERTY() {
        return targetproperty;
    }

    /**
     * Sets the value of the targetproperty property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setTARGETPROPERTY(String value) {
        this.targetproperty = value;
    }

    /**
     * Returns true if this property has a value.
     * 
     */
    public boolean isSetTARGETPROPERTY() {
        // Only null counts as unset, so an empty string still returns true.
        return (this.targetproperty!= null);
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getNAME() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setNAME(String value) {
        this.name = value;
    }

    /**
     * Returns true if this property has a value.
     * 
     */
    public boolean isSetNAME() {
        // Same null test as for TARGET_PROPERTY; an empty NAME still counts as set.
        return (this.name!= null);
    }

}
