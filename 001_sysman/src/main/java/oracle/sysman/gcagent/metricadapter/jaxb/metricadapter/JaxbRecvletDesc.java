/*
 * Binds the RecvletDesc element of the metric adapter descriptor schema. Only the element itself is bound: its content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.metricadapter.jaxb.metricadapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RecvletDesc")
public class JaxbRecvletDesc {
}
