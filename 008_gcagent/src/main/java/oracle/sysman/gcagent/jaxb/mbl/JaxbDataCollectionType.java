/*
 * Binds the DC element of the data collection markup: the collection name (CN), time stamp (TS),
 * target identifier, name and type (TI, TN, TT), the error flag (MCE) and its rowsets (RS).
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
@XmlType(name = "DataCollectionType")
public class JaxbDataCollectionType {

    @XmlElement(name = "RS")
    protected List<JaxbRowsetType> rowset;
    @XmlAttribute(name = "CN")
    protected String cn;
    @XmlAttribute(name = "TS")
    protected String ts;
    @XmlAttribute(name = "TI")
    protected String ti;
    @XmlAttribute(name = "TN")
    protected String tn;
    @XmlAttribute(name = "TT")
    protected String tt;
    @XmlAttribute(name = "MCE")
    protected String mce;

    public List<JaxbRowsetType> getROWSET() {
        if (rowset == null) {
            rowset = new ArrayList<JaxbRowsetType>();
        }
        return this.rowset;
    }
}
