/*
 * A threshold instruction: the processor adds it to the thresholds of a registered metric.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Like the other instructions, each attribute maps by field access to a string field, and an
 * absent attribute reads as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrThreshold")
public class JaxbTnmevrThreshold
{

  @XmlAttribute(name = "TARGET_TYPE")
  protected String targettype;
  @XmlAttribute(name = "TARGET_NAME")
  protected String targetname;
  @XmlAttribute(name = "METRIC_NAME")
  protected String metricname;
  @XmlAttribute(name = "COLUMN_NAME")
  protected String columnname;
  /**
   * KEY_COLUMNS is a single string. Any splitting into several key values is left to whoever reads
   * this object.
   */
  @XmlAttribute(name = "KEY_COLUMNS")
  protected String keycolumns;
  /**
   * Both threshold values and CRITICAL_OP stay as text; none of them is parsed or compared here. A
   * critical value that is not a number is only found when the threshold is applied.
   */
  @XmlAttribute(name = "CRITICAL_VALUE")
  protected String criticalvalue;
  @XmlAttribute(name = "WARNING_VALUE")
  protected String warningvalue;
  @XmlAttribute(name = "CRITICAL_OP")
  protected String criticalop;
  /**
   * OCCURRENCES has no default here. When the attribute is absent the getter gives null rather
   * than a count.
   */
  @XmlAttribute(name = "OCCURRENCES")
  protected String occurrences;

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

  public String getCOLUMNNAME()
  {
    return columnname;
  }

  public String getKEYCOLUMNS()
  {
    return keycolumns;
  }

  public String getCRITICALVALUE()
  {
    return criticalvalue;
  }

  public String getWARNINGVALUE()
  {
    return warningvalue;
  }

  public String getCRITICALOP()
  {
    return criticalop;
  }

  public String getOCCURRENCES()
  {
    return occurrences;
  }

}
