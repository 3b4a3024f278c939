/*
 * One value of a data row, held as the element's text.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrValue", propOrder =
  { "value" })
public class JaxbTnmevrValue
{

  @XmlValue
  protected String value;

  public String getValue()
  {
    return value;
  }

}
