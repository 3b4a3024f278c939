/*
 * A pause instruction: the processor sleeps SECONDS seconds.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrPause")
public class JaxbTnmevrPause
{

  /**
   * SECONDS arrives as raw text and is not checked here. An absent attribute gives null, so
   * whatever turns it into a sleep time must handle null and non-numbers.
   */
  @XmlAttribute(name = "SECONDS")
  protected String seconds;

  public String getSECONDS()
  {
    return seconds;
  }

}
