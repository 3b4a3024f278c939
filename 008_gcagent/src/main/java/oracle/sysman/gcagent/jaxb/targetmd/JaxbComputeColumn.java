/*
 * Binds the ComputeColumn element of the target type metadata schema: in a JoinTables, the metric's
 * column of its NAME is computed by the expression COMPUTE_EXPR over the joined row.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ComputeColumn")
public class JaxbComputeColumn {

    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "COMPUTE_EXPR")
    protected String computeexpr;

    public String getNAME() {
        return name;
    }

    public String getCOMPUTEEXPR() {
        return computeexpr;
    }
}
