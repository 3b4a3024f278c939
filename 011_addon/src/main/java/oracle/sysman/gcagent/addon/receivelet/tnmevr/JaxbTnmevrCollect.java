/*
 * A collect instruction: asks the agent to run the named collection of a target now.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The three fields are bound directly from the element's attributes; any attribute left out of the
 * XML leaves its field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrCollect")
public class JaxbTnmevrCollect
{

  @XmlAttribute(name = "TARGET_TYPE")
  protected String targettype;
  @XmlAttribute(name = "TARGET_NAME")
  protected String targetname;
  @XmlAttribute(name = "COLLECTION_NAME")
  protected String collectionname;

  /**
   * Getter names keep the upper-case attribute spelling; each returns the bound string as read,
   * possibly null.
   */
  public String getTARGETTYPE()
  {
    return targettype;
  }

  public String getTARGETNAME()
  {
    return targetname;
  }

  /**
   * The collection name alone does not say which target runs it; it is read together with the
   * target type and name above.
   */
  public String getCOLLECTIONNAME()
  {
    return collectionname;
  }

}
