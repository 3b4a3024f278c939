/*
 * Limits a condition to the rows whose COLUMN_NAME value compares by OPERATOR to the content.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbKeyColumn
{
    @XmlAttribute(name = "COLUMN_NAME")
    protected String columnname;

    @XmlAttribute(name = "OPERATOR")
    protected String operator;

    @XmlValue
    protected String content;

    public String getCOLUMNNAME()
    {
        return columnname;
    }

    public void setCOLUMNNAME(String value)
    {
        columnname = value;
    }

    public boolean isSetCOLUMNNAME()
    {
        return columnname != null;
    }

    /** EQ when the attribute is absent. */
    public String getOPERATOR()
    {
        return (operator == null) ? "EQ" : operator;
    }

    public void setOPERATOR(String value)
    {
        operator = value;
    }

    public boolean isSetOPERATOR()
    {
        return operator != null;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String value)
    {
        content = value;
    }
}
