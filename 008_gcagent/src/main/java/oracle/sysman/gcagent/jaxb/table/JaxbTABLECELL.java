/*
 * Binds the TABLECELL element of the table form schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.table;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TABLECELL")
public class JaxbTABLECELL {

    // The cell's text and the optional link it leads to (util.table.Table fills both).
    @XmlValue
    protected String content;
    @XmlAttribute(name = "HREF")
    protected String href;

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public String getHREF() {
        return href;
    }

    public void setHREF(String value) {
        this.href = value;
    }
}
