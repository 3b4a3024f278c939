/*
 * JAXB registry for the metric adapter descriptor bindings: @XmlRegistry lets JAXB find this class
 * and call its no-argument methods to build each bound type, such as JaxbMetricAdapter,
 * JaxbFetchletDesc and JaxbParam, when creating or reading descriptor objects.
 */
package oracle.sysman.gcagent.metricadapter.jaxb.metricadapter;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
  /**
   * Every factory method returns a new empty instance on each call; nothing is cached or shared,
   * so callers own what they receive.
   */
  public JaxbCredentialParams createJaxbCredentialParams(){
    return new JaxbCredentialParams();
  }
  public JaxbParam createJaxbParam() {
    return new JaxbParam();
  }
  public JaxbCredRefs createJaxbCredRefs() {
    return new JaxbCredRefs();
  }
  public JaxbAdditionalLib createJaxbAdditionalLib() {
    return new JaxbAdditionalLib();
  }
  public JaxbLib createJaxbLib() {
    return new JaxbLib();
  }
  public JaxbHelpInfo createJaxbHelpInfo() {
    return new JaxbHelpInfo();
  }
  public JaxbApplicationIds createJaxbApplicationIds() {
    return new JaxbApplicationIds();
  }
  public JaxbRecvletDesc createJaxbRecvletDesc() {
    return new JaxbRecvletDesc();
  }
  public JaxbDefinitionParams createJaxbDefinitionParams() {
    return new JaxbDefinitionParams();
  }
  public JaxbConnectionParams createJaxbConnectionParams() {
    return new JaxbConnectionParams();
  }
  public JaxbParamCombinations createJaxbParamCombinations() {
    return new JaxbParamCombinations();
  }
  public JaxbFetchletDesc createJaxbFetchletDesc() {
    return new JaxbFetchletDesc();
  }
  public JaxbMetricAdapter createJaxbMetricAdapter() {
    return new JaxbMetricAdapter();
  }
}
