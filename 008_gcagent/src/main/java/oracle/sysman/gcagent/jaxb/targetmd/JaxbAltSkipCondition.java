/*
 * Binds the AltSkipCondition element of the target type metadata schema: the metric (METRIC) and
 * column (COLUMN) whose alert state tells whether a target is up, and the association (ASSOC_TARGET)
 * naming the target they are read from.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AltSkipCondition")
public class JaxbAltSkipCondition {

    @XmlAttribute(name = "METRIC", required = true)
    protected String metric;
    @XmlAttribute(name = "COLUMN", required = true)
    protected String column;
    @XmlAttribute(name = "ASSOC_TARGET")
    protected String assocTarget;

    public String getMETRIC() {
        return metric;
    }

    public String getCOLUMN() {
        return column;
    }

    public String getASSOCTARGET() {
        return assocTarget;
    }
}
