/*
 * Binds the RC element of the data collection markup: a further row of a rowset, its values
 * comma-separated in the order of the first row's columns.
 */
package oracle.sysman.gcagent.jaxb.mbl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ROWCSV")
public class JaxbROWCSV {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }
}
