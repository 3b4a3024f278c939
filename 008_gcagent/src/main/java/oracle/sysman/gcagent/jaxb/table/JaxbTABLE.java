/*
 * Binds the TABLE element of the table form schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.table;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TABLE")
public class JaxbTABLE {

    // The rows of the table, in order.
    @XmlElement(name = "TABLEROW")
    protected List<JaxbTABLEROW> tablerow;

    public List<JaxbTABLEROW> getTABLEROW() {
        if (tablerow == null) {
            tablerow = new ArrayList<JaxbTABLEROW>();
        }
        return this.tablerow;
    }
}
