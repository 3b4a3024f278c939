/*
 * Binds a DynamicProperties element of the target type metadata: the properties it computes
 * (PROP_LIST, optional ones in OPT_PROP_LIST, ";"-separated), whether a failure breaks the target
 * (IS_CRITICAL), whether it is computed while the target is down (COMPUTE_WHEN_DOWN), the
 * ValidIf conditions under which it applies and the QueryDescriptor whose fetchlet computes them
 * or the ExecutionDescriptor whose tables (the type's metrics) give them.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "validIf",
    "queryDescriptor",
    "executionDescriptor"
})
@XmlRootElement(name = "DynamicProperties")
public class JaxbDynamicProperties {

    @XmlElement(name = "ValidIf")
    protected List<JaxbValidIf> validIf;
    @XmlElement(name = "QueryDescriptor")
    protected JaxbQueryDescriptor queryDescriptor;
    @XmlElement(name = "ExecutionDescriptor")
    protected JaxbExecutionDescriptor executionDescriptor;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "PROP_LIST")
    protected String proplist;
    @XmlAttribute(name = "OPT_PROP_LIST")
    protected String optproplist;
    @XmlAttribute(name = "IS_CRITICAL")
    protected String iscritical;
    @XmlAttribute(name = "COMPUTE_WHEN_DOWN")
    protected String computewhendown;

    /**
     * Gets the live list of the ValidIf children, created on first access.
     */
    public List<JaxbValidIf> getValidIf() {
        if (validIf == null) {
            validIf = new ArrayList<JaxbValidIf>();
        }
        return this.validIf;
    }

    public JaxbQueryDescriptor getQueryDescriptor() {
        return queryDescriptor;
    }

    public JaxbExecutionDescriptor getExecutionDescriptor() {
        return executionDescriptor;
    }

    public String getNAME() {
        return name;
    }

    public String getPROPLIST() {
        return proplist;
    }

    public String getOPTPROPLIST() {
        return optproplist;
    }

    public String getISCRITICAL() {
        return iscritical;
    }

    public String getCOMPUTEWHENDOWN() {
        return computewhendown;
    }

    public boolean isSetPROPLIST() {
        return (this.proplist != null);
    }

    public boolean isSetOPTPROPLIST() {
        return (this.optproplist != null);
    }

}
