/*
 * Binds the JoinTables XML element through JAXB field access: any mix of ComputeColumn, Table,
 * Column and Where children lands in one shared content list, and the NAME, OUTER and BOTH_SIDE
 * attributes land in String fields. JAXB fills and reads the fields directly, so the accessors
 * serve only Java callers. The content list is created on first access and handed out live. OUTER
 * and BOTH_SIDE read as "FALSE" when absent, and their isSet methods tell an absent attribute from
 * one that holds FALSE.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <choice maxOccurs="unbounded">
 *         <element ref="{}ComputeColumn" minOccurs="0"/>
 *         <element ref="{}Table" minOccurs="0"/>
 *         <element ref="{}Column" minOccurs="0"/>
 *         <element ref="{}Where" minOccurs="0"/>
 *       </choice>
 *       <attribute ref="{}NAME use="required""/>
 *       <attribute ref="{}OUTER"/>
 *       <attribute ref="{}BOTH_SIDE"/>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "JoinTables")
public class JaxbJoinTables {

    // One list holds all four child kinds, because the schema lets them interleave any number of
    // times; this keeps their relative document order. A caller must test each entry's type, for
    // example with instanceof JaxbTable, before casting it.
    @XmlElementRefs({
        @XmlElementRef(name = "ComputeColumn", type = JaxbComputeColumn.class, required = false),
        @XmlElementRef(name = "Table", type = JaxbTable.class, required = false),
        @XmlElementRef(name = "Column", type = JaxbColumn.class, required = false),
        @XmlElementRef(name = "Where", type = JaxbWhere.class, required = false)
    })
    protected List<Object> content;
    // required = true only marks NAME as mandatory in the mapping. Nothing in this class checks
    // it, so getNAME returns null when the input had no NAME.
    @XmlAttribute(name = "NAME", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    // CollapsedStringAdapter trims the attribute and turns inner runs of whitespace into single
    // spaces when XML is read, so OUTER=" TRUE " arrives as "TRUE". A value passed to setOUTER is
    // stored unchanged.
    @XmlAttribute(name = "OUTER")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String outer;
    // Read with the same whitespace collapsing as outer, and likewise left null when the attribute
    // is absent.
    @XmlAttribute(name = "BOTH_SIDE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String bothside;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * {@link JaxbComputeColumn }
     * {@link JaxbTable }
     * {@link JaxbColumn }
     * {@link JaxbWhere }
     * 
     * 
     */
    public List<Object> getContent() {
        // Lazy creation lets callers add children without a null check. Every later call returns
        // this same list object until the field is replaced.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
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
     * Returns true if NAME has been set in code
     * @return
     */
    public boolean isSetNAME() {
      // Presence is a plain null test, so any non-null NAME counts as set, whatever its text.
      return (this.name != null);
    }

    /**
     * Gets the value of the outer property, or "FALSE" when it is unset.
     */
    public String getOUTER() {
        // Only the getter supplies the default; the field stays null. Because of that, marshalling
        // with field access omits OUTER instead of writing FALSE, and isSetOUTER still returns
        // false.
        if (outer == null) {
            return "FALSE";
        } else {
            return outer;
        }
    }

    /**
     * Sets the value of the outer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOUTER(String value) {
        this.outer = value;
    }
    
    /**
     * Returns true if OUTER has been set in code
     * @return
     */
    public boolean isSetOUTER() {
      // Lets callers tell a missing OUTER from an explicit FALSE, which getOUTER alone cannot.
      return (this.outer != null);
    }

    /**
     * Gets the value of the bothside property, or "FALSE" when it is unset.
     */
    public String getBOTHSIDE() {
        // Same default as getOUTER: a missing BOTH_SIDE reads as "FALSE" while the stored field
        // remains null.
        if (bothside == null) {
            return "FALSE";
        } else {
            return bothside;
        }
    }

    /**
     * Sets the value of the bothside property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBOTHSIDE(String value) {
        this.bothside = value;
    }
    
    /**
     * Returns true if BOTHSIDE has been set in code
     * @return
     */
    public boolean isSetBOTHSIDE() {
      return (this.bothside != null);
    }

}
