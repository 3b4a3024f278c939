/*
 * One context column of an event instruction: a column name of the metric and its value.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrEventContext")
public class JaxbTnmevrEventContext
{

  @XmlAttribute(name = "COLUMN_NAME")
  protected String columnname;
  @XmlAttribute(name = "VALUE")
  protected String value;

  public String getCOLUMNNAME()
  {
    return columnname;
  }

  public String getVALUE()
  {
    return value;
  }

}
