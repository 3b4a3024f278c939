/*
 * Holds one event instruction from a tnmevr script. JAXB fills the String fields directly from the
 * element's attributes and fills the list from its nested tnmevrEventContext children. The
 * processor in tnmevr later reads everything through the getters to build and report an alert.
 * Every attribute is optional and stays raw text here, because the processor converts DATE and the
 * context values. Only SEVERITY has a default and only the context list is created on demand, so
 * every other getter may return null.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for tnmevrEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="tnmevrEvent">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}tnmevrEventContext" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="COLUMN_VALUE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="ADVISORY" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="ACTION_PARAMS" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="ACTION_NLS" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="ACTION" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="MESSAGE_PARAMS" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="MESSAGE_NLS" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="MESSAGE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="SEVERITY" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="KEY_VALUE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="COLUMN_NAME" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="METRIC_NAME" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="TARGET_TYPE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="TARGET_NAME" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="DATE" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrEvent", propOrder =
  { "tnmevrEventContext" })
public class JaxbTnmevrEvent
{

  // Context children in document order, bound through field access as repeated tnmevrEventContext
  // elements. It may still be null until getTnmevrEventContext creates it.
  protected List<JaxbTnmevrEventContext> tnmevrEventContext;
  // Column value of the event. It goes to callbacks.formatMsg when MESSAGE is absent and is always
  // copied into the AlertDescription.
  @XmlAttribute(name = "COLUMN_VALUE")
  @XmlSchemaType(name = "anySimpleType")
  protected String               columnvalue;
  // Copied unchanged into the AlertDescription after the action values. Nothing here or in the
  // processor checks its content or replaces a null.
  @XmlAttribute(name = "ADVISORY")
  @XmlSchemaType(name = "anySimpleType")
  protected String               advisory;
  // ACTION, ACTION_NLS and ACTION_PARAMS are forwarded together to the AlertDescription. Unlike
  // the message values, they never get a fallback when null.
  @XmlAttribute(name = "ACTION_PARAMS")
  @XmlSchemaType(name = "anySimpleType")
  protected String               actionparams;
  @XmlAttribute(name = "ACTION_NLS")
  @XmlSchemaType(name = "anySimpleType")
  protected String               actionnls;
  @XmlAttribute(name = "ACTION")
  @XmlSchemaType(name = "anySimpleType")
  protected String               action;
  // MESSAGE_PARAMS and MESSAGE_NLS are read only when MESSAGE is non-null. Otherwise the processor
  // takes all three message values from the callbacks' MsgFormatter instead.
  @XmlAttribute(name = "MESSAGE_PARAMS")
  @XmlSchemaType(name = "anySimpleType")
  protected String               messageparams;
  @XmlAttribute(name = "MESSAGE_NLS")
  @XmlSchemaType(name = "anySimpleType")
  protected String               messagenls;
  // Acts as the switch for message text. When it is null, the processor asks formatMsg for text,
  // NLS id and params built from metric, column, column value, key value and severity.
  @XmlAttribute(name = "MESSAGE")
  @XmlSchemaType(name = "anySimpleType")
  protected String               message;
  // Bound as xs:string rather than anySimpleType. Field access means unmarshalling bypasses
  // getSEVERITY, so the field itself stays null when the attribute is absent and marshalling then
  // omits it.
  @XmlAttribute(name = "SEVERITY")
  protected String               severity;
  // Sent to formatMsg as the only entry of a one-element key array, and passed as the key value of
  // the AlertDescription.
  @XmlAttribute(name = "KEY_VALUE")
  @XmlSchemaType(name = "anySimpleType")
  protected String               keyvalue;
  // Names the metric column the alert is raised on. It is used for formatMsg, the AlertDescription
  // and reportEvent alike.
  @XmlAttribute(name = "COLUMN_NAME")
  @XmlSchemaType(name = "anySimpleType")
  protected String               columnname;
  // Together with the target, selects the registered Metric whose column descriptions validate
  // each context entry's column name.
  @XmlAttribute(name = "METRIC_NAME")
  @XmlSchemaType(name = "anySimpleType")
  protected String               metricname;
  // TARGET_TYPE and TARGET_NAME form the TargetID. The processor drops the whole event when that
  // target was never added through addMetric.
  @XmlAttribute(name = "TARGET_TYPE")
  @XmlSchemaType(name = "anySimpleType")
  protected String               targettype;
  @XmlAttribute(name = "TARGET_NAME")
  @XmlSchemaType(name = "anySimpleType")
  protected String               targetname;
  // Raw date text, parsed by the processor with pattern yyyy-MM-dd HH:mm:ss. Null or empty means
  // the current time, and unparsable text is turned into a reportError call instead of an event.
  @XmlAttribute(name = "DATE")
  @XmlSchemaType(name = "anySimpleType")
  protected String               date;

  /**
   * Gets the value of the tnmevrEventContext property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the tnmevrEventContext property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getTnmevrEventContext().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link JaxbTnmevrEventContext }
   * 
   * 
   */
  public List<JaxbTnmevrEventContext> getTnmevrEventContext()
  {
    // Created on first call so callers never receive null. An event with no context therefore
    // yields an empty list, and the processor builds an empty alert context from it.
    if (tnmevrEventContext == null)
    {
      tnmevrEventContext = new ArrayList<JaxbTnmevrEventContext>();
    }
    return this.tnmevrEventContext;
  }

  /**
   * Gets the value of the cOLUMNVALUE property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getCOLUMNVALUE()
  {
    return columnvalue;
  }

  /**
   * Sets the value of the cOLUMNVALUE property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setCOLUMNVALUE(String value)
  {
    this.columnvalue = value;
  }

  /**
   * Gets the value of the aDVISORY property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getADVISORY()
  {
    return advisory;
  }

  /**
   * Sets the value of the aDVISORY property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setADVISORY(String value)
  {
    this.advisory = value;
  }

  /**
   * Gets the value of the aCTIONPARAMS property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getACTIONPARAMS()
  {
    return actionparams;
  }

  /**
   * Sets the value of the aCTIONPARAMS property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setACTIONPARAMS(String value)
  {
    this.actionparams = value;
  }

  /**
   * Gets the value of the aCTIONNLS property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getACTIONNLS()
  {
    return actionnls;
  }

  /**
   * Sets the value of the aCTIONNLS property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setACTIONNLS(String value)
  {
    this.actionnls = value;
  }

  /**
   * Gets the value of the aCTION property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getACTION()
  {
    return action;
  }

  /**
   * Sets the value of the aCTION property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setACTION(String value)
  {
    this.action = value;
  }

  /**
   * Gets the value of the mESSAGEPARAMS property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMESSAGEPARAMS()
  {
    return messageparams;
  }

  /**
   * Sets the value of the mESSAGEPARAMS property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMESSAGEPARAMS(String value)
  {
    this.messageparams = value;
  }

  /**
   * Gets the value of the mESSAGENLS property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMESSAGENLS()
  {
    return messagenls;
  }

  /**
   * Sets the value of the mESSAGENLS property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMESSAGENLS(String value)
  {
    this.messagenls = value;
  }

  /**
   * Gets the value of the mESSAGE property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMESSAGE()
  {
    return message;
  }

  /**
   * Sets the value of the mESSAGE property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMESSAGE(String value)
  {
    this.message = value;
  }

  /**
   * Gets the value of the sEVERITY property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getSEVERITY()
  {
    // A missing severity reads as CRITICAL, so an event without SEVERITY is formatted and reported
    // at that level. Calling setSEVERITY(null) returns to this default.
    if (severity == null)
    {
      return "CRITICAL";
    }
    return severity;
  }

  /**
   * Sets the value of the sEVERITY property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setSEVERITY(String value)
  {
    // Stores the value as given. Null is allowed and only makes getSEVERITY fall back to CRITICAL;
    // the field does not change.
    this.severity = value;
  }

  /**
   * Gets the value of the kEYVALUE property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getKEYVALUE()
  {
    return keyvalue;
  }

  /**
   * Sets the value of the kEYVALUE property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setKEYVALUE(String value)
  {
    this.keyvalue = value;
  }

  /**
   * Gets the value of the cOLUMNNAME property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getCOLUMNNAME()
  {
    return columnname;
  }

  /**
   * Sets the value of the cOLUMNNAME property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setCOLUMNNAME(String value)
  {
    this.columnname = value;
  }

  /**
   * Gets the value of the mETRICNAME property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMETRICNAME()
  {
    return metricname;
  }

  /**
   * Sets the value of the mETRICNAME property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMETRICNAME(String value)
  {
    this.metricname = value;
  }

  /**
   * Gets the value of the tARGETTYPE property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getTARGETTYPE()
  {
    return targettype;
  }

  /**
   * Sets the value of the tARGETTYPE property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setTARGETTYPE(String value)
  {
    this.targettype = value;
  }

  /**
   * Gets the value of the tARGETNAME property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getTARGETNAME()
  {
    return targetname;
  }

  /**
   * Sets the value of the tARGETNAME property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setTARGETNAME(String value)
  {
    this.targetname = value;
  }

  /**
   * Gets the value of the dATE property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDATE()
  {
    // Returns the unparsed text; the caller decides how empty or null is handled.
    return date;
  }

  /**
   * Sets the value of the dATE property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDATE(String value)
  {
    this.date = value;
  }

}
