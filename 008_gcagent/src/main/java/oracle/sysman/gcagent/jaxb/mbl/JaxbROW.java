/*
 * Binds the RH element of the data collection markup: the first row of a rowset, one CI element
 * a column.
 */
package oracle.sysman.gcagent.jaxb.mbl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ROW")
public class JaxbROW {

    @XmlElement(name = "CI")
    protected List<JaxbColumn> column;

    public List<JaxbColumn> getColumn() {
        if (column == null) {
            column = new ArrayList<JaxbColumn>();
        }
        return this.column;
    }
}
