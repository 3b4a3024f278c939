/*
 * Binds the Table element of the target type metadata schema: in a JoinTables, the NAME of a table
 * (GetTable or JoinTables) that the execution descriptor gave before.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Table")
public class JaxbTable {

    @XmlAttribute(name = "NAME")
    protected String name;

    public String getNAME() {
        return name;
    }
}
