/*
 * Binds the MetricAdapter root element of the metric adapter descriptor schema: the fetchlets and
 * receivelets the adapter describes, in document order.
 */
package oracle.sysman.gcagent.metricadapter.jaxb.metricadapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB fills the two list fields directly rather than through the getters. The
 * propOrder puts every FetchletDesc element before any RecvletDesc element when the adapter is
 * written out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"fetchletDesc", "recvletDesc"})
@XmlRootElement(name = "MetricAdapter")
public class JaxbMetricAdapter {

  @XmlElement(name = "FetchletDesc")
  protected List<JaxbFetchletDesc> fetchletDesc;
  @XmlElement(name = "RecvletDesc")
  protected List<JaxbRecvletDesc> recvletDesc;

  // Creates the list on the first call when no FetchletDesc element was read, so callers never get
  // null. The list returned is the field itself, so adding to it changes what is marshalled.
  public List<JaxbFetchletDesc> getFetchletDesc() {
    if (fetchletDesc == null) {
      fetchletDesc = new ArrayList<JaxbFetchletDesc>();
    }
    return this.fetchletDesc;
  }

  // Works as getFetchletDesc does, for the RecvletDesc elements.
  public List<JaxbRecvletDesc> getRecvletDesc() {
    if (recvletDesc == null) {
      recvletDesc = new ArrayList<JaxbRecvletDesc>();
    }
    return this.recvletDesc;
  }
}
