/*
 * Binds the Metric element of the target type metadata schema: the metric's NAME and TYPE, its
 * TableDescriptor (the columns), the QueryDescriptor of a metric that a fetchlet collects, the
 * PushDescriptor of a metric that a receivelet pushes and the ExecutionDescriptor of a metric whose
 * rows come from other metrics' tables; CONFIG, USAGE_TYPE and IS_TEST_METRIC flag a
 * configuration metric, how the metric is used and a metric that tests a new target.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Metric")
public class JaxbMetric {

    @XmlElement(name = "TableDescriptor")
    protected JaxbTableDescriptor tableDescriptor;
    @XmlElement(name = "QueryDescriptor")
    protected JaxbQueryDescriptor queryDescriptor;
    @XmlElement(name = "PushDescriptor")
    protected JaxbPushDescriptor pushDescriptor;
    @XmlElement(name = "ExecutionDescriptor")
    protected JaxbExecutionDescriptor executionDescriptor;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "TYPE")
    protected String type;
    @XmlAttribute(name = "CONFIG")
    protected String config;
    @XmlAttribute(name = "USAGE_TYPE")
    protected String usageType;
    @XmlAttribute(name = "IS_TEST_METRIC")
    protected String isTestMetric;

    public JaxbTableDescriptor getTableDescriptor() {
        return tableDescriptor;
    }

    public JaxbQueryDescriptor getQueryDescriptor() {
        return queryDescriptor;
    }

    public JaxbPushDescriptor getPushDescriptor() {
        return pushDescriptor;
    }

    public JaxbExecutionDescriptor getExecutionDescriptor() {
        return executionDescriptor;
    }

    public String getNAME() {
        return name;
    }

    public String getTYPE() {
        return type;
    }

    public String getCONFIG() {
        return config;
    }

    public String getUSAGETYPE() {
        return usageType;
    }

    public String getISTESTMETRIC() {
        return isTestMetric;
    }
}
