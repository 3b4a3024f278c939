/*
 * Dynamic data of a metric query: groups of operations, each rewriting one query property.
 * <DynamicData><Operations property="P"><Operation type="Credential" valueRef="set.Password"
 * pattern="%PWD%"/></Operations></DynamicData>
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DynamicData")
@XmlAccessorType(XmlAccessType.FIELD)
public class DynamicData
{
  @XmlElement(name = "Operations")
  private List<Operations> operations = new ArrayList<Operations>();

  public List<Operations> getOperations()
  {
    return operations;
  }
}
