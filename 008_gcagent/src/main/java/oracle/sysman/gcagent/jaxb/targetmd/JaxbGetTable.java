/*
 * Binds the GetTable element of the target type metadata schema: a table of an execution
 * descriptor whose rows are those of the type's data item (Metric) of its NAME.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetTable")
public class JaxbGetTable {

    @XmlAttribute(name = "NAME")
    protected String name;

    public String getNAME() {
        return name;
    }
}
