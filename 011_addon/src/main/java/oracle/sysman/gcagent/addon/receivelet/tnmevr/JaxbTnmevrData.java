/*
 * One data instruction of a tnmevr script: the rows of values that the processor reports for
 * a target's metric, through the threshold check when THRESHOLD is true.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrData", propOrder =
  { "tnmevrRow" })
public class JaxbTnmevrData
{

  protected List<JaxbTnmevrRow> tnmevrRow;
  @XmlAttribute(name = "TARGET_TYPE")
  protected String targettype;
  @XmlAttribute(name = "TARGET_NAME")
  protected String targetname;
  @XmlAttribute(name = "METRIC_NAME")
  protected String metricname;
  @XmlAttribute(name = "THRESHOLD")
  protected boolean threshold;

  public List<JaxbTnmevrRow> getTnmevrRow()
  {
    if (tnmevrRow == null)
    {
      tnmevrRow = new ArrayList<JaxbTnmevrRow>();
    }
    return tnmevrRow;
  }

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

  public boolean isTHRESHOLD()
  {
    return threshold;
  }

}
