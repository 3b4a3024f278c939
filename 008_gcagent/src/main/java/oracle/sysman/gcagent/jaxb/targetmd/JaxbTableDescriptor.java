/*
 * Binds the TableDescriptor element of the target type metadata schema: the ColumnDescriptor list
 * of a metric.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB writes the field directly rather than through the getter, so
 * columnDescriptor stays null when the element has no ColumnDescriptor child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TableDescriptor")
public class JaxbTableDescriptor {

    @XmlElement(name = "ColumnDescriptor")
    protected List<JaxbColumnDescriptor> columnDescriptor;

    /**
     * Returns the live list, not a copy, so changes a caller makes reach this object; an element
     * with no ColumnDescriptor children yields an empty list, never null.
     */
    public List<JaxbColumnDescriptor> getColumnDescriptor() {
        if (columnDescriptor == null) {
            columnDescriptor = new ArrayList<JaxbColumnDescriptor>();
        }
        return this.columnDescriptor;
    }
}
