/*
 * Keeps only the first COUNT rows when ordered by ORDER_BY_COLUMN (ORDER ASC or DESC).
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * COUNT is a String with no default and is not parsed here, so a missing COUNT gives null and a
 * value such as 10 arrives as text; only ORDER has a fallback.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbLimitRows
{
    @XmlAttribute(name = "COUNT")
    protected String count;

    @XmlAttribute(name = "ORDER_BY_COLUMN")
    protected String orderbycolumn;

    @XmlAttribute(name = "ORDER")
    protected String order;

    public String getCOUNT()
    {
        return count;
    }

    public void setCOUNT(String value)
    {
        count = value;
    }

    public boolean isSetCOUNT()
    {
        return count != null;
    }

    public String getORDERBYCOLUMN()
    {
        return orderbycolumn;
    }

    public void setORDERBYCOLUMN(String value)
    {
        orderbycolumn = value;
    }

    public boolean isSetORDERBYCOLUMN()
    {
        return orderbycolumn != null;
    }

    /** DESC when the attribute is absent. */
    public String getORDER()
    {
        // Example: a LimitRows with COUNT="5" and ORDER_BY_COLUMN set but no ORDER reads as DESC
        // here, while isSetORDER stays false and a marshalled copy still omits ORDER.
        return (order == null) ? "DESC" : order;
    }

    public void setORDER(String value)
    {
        order = value;
    }

    public boolean isSetORDER()
    {
        return order != null;
    }
}
