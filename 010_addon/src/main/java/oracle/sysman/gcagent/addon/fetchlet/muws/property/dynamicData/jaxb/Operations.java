/*
 * The operations that rewrite one query property, applied in order.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access makes JAXB bind the fields directly, so the getters below need no setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operations
{
  /**
   * Name of the query property these operations rewrite; null when the attribute is absent.
   */
  @XmlAttribute
  private String property;
  /**
   * Each Operation child element becomes one entry, in document order; with none, the list stays
   * empty.
   */
  @XmlElement(name = "Operation")
  private List<Operation> operation = new ArrayList<Operation>();

  public String getProperty()
  {
    return property;
  }

  /**
   * Returns the field's own list, so changes to it change this group.
   */
  public List<Operation> getOperation()
  {
    return operation;
  }
}
