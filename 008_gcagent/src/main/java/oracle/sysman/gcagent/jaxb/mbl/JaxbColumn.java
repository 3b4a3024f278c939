/*
 * Binds the CI element of the data collection markup: a column (named by NM) of a rowset's first
 * row, its value as text.
 */
package oracle.sysman.gcagent.jaxb.mbl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Column")
public class JaxbColumn {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "NM")
    protected String name;

    public String getValue() {
        return value;
    }
}
