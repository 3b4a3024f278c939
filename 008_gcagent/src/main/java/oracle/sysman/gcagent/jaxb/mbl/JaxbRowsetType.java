/*
 * Binds the RS element of the data collection markup: its first row (RH, with named columns) and
 * the further rows (RC, comma-separated values).
 */
package oracle.sysman.gcagent.jaxb.mbl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RowsetType", propOrder = { "row", "rowcsv" })
public class JaxbRowsetType {

    @XmlElement(name = "RH")
    protected JaxbROW row;
    @XmlElement(name = "RC")
    protected List<JaxbROWCSV> rowcsv;
    @XmlAttribute(name = "TS")
    protected String ts;
    @XmlAttribute(name = "MN")
    protected String mn;

    public JaxbROW getROW() {
        return row;
    }

    public List<JaxbROWCSV> getROWCSV() {
        if (rowcsv == null) {
            rowcsv = new ArrayList<JaxbROWCSV>();
        }
        return this.rowcsv;
    }
}
