/*
 * Binds the EmdPropertyDefs element of the agent registry schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.registry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EmdPropertyDefs")
public class JaxbEmdPropertyDefs {
}
