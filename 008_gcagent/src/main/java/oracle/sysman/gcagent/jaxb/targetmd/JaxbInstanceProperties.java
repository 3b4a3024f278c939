/*
 * Binds the InstanceProperties element of the target type metadata: the properties targets of the
 * type are defined with (InstanceProperty) and the ones the agent computes (DynamicProperties).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "InstanceProperties")
public class JaxbInstanceProperties {

    @XmlElement(name = "InstanceProperty")
    protected List<JaxbInstanceProperty> instanceProperty;
    @XmlElement(name = "DynamicProperties")
    protected List<JaxbDynamicProperties> dynamicProperties;

    public List<JaxbInstanceProperty> getInstanceProperty() {
        if (instanceProperty == null) {
            instanceProperty = new ArrayList<JaxbInstanceProperty>();
        }
        return this.instanceProperty;
    }

    public List<JaxbDynamicProperties> getDynamicProperties() {
        if (dynamicProperties == null) {
            dynamicProperties = new ArrayList<JaxbDynamicProperties>();
        }
        return this.dynamicProperties;
    }
}
