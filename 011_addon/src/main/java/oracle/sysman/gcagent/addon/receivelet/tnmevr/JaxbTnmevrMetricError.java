/*
 * A metric error instruction: reported as is through the callbacks' reportError.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds each attribute directly to its field, so the attribute names in the
 * annotations set the XML form, not the getter names. No attribute is marked required, so an
 * absent one leaves its getter returning null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrMetricError")
public class JaxbTnmevrMetricError
{

  @XmlAttribute(name = "TARGET_TYPE")
  protected String targettype;
  @XmlAttribute(name = "TARGET_NAME")
  protected String targetname;
  @XmlAttribute(name = "METRIC_NAME")
  protected String metricname;
  @XmlAttribute(name = "DATE")
  protected String date;
  @XmlAttribute(name = "MESSAGE")
  protected String message;
  /**
   * ISWARNING is kept as text, as DATE is. Nothing here parses or checks either value, so a
   * malformed flag or date only shows up where a caller reads it.
   */
  @XmlAttribute(name = "ISWARNING")
  protected String iswarning;

  public String getTARGETTYPE()
  {
    return targettype;
  }

  public String getTARGETNAME()
  {
    return targetname;
  }

  public String getMETRICNAME()
  {
    return metricname;
  }

  public String getDATE()
  {
    return date;
  }

  public String getMESSAGE()
  {
    return message;
  }

  public String getISWARNING()
  {
    return iswarning;
  }

}
