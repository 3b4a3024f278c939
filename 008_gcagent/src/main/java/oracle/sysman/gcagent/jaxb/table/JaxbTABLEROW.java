/*
 * Binds the TABLEROW element of the table form schema. Only the element itself is bound: its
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
@XmlRootElement(name = "TABLEROW")
public class JaxbTABLEROW {

    // The cells of the row, in column order.
    @XmlElement(name = "TABLECELL")
    protected List<JaxbTABLECELL> tablecell;

    public List<JaxbTABLECELL> getTABLECELL() {
        if (tablecell == null) {
            tablecell = new ArrayList<JaxbTABLECELL>();
        }
        return this.tablecell;
    }
}
