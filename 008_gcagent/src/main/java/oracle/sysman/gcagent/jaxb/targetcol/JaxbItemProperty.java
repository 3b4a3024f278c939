/*
 * A named property of a metric collection; ENCRYPTED=TRUE marks an encrypted value.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * NAME, ENCRYPTED and the text are Strings stored as read; this class neither decrypts nor checks
 * the content, whatever ENCRYPTED says.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbItemProperty
{
    @XmlAttribute(name = "NAME")
    protected String name;

    @XmlAttribute(name = "ENCRYPTED")
    protected String encrypted;

    @XmlValue
    protected String content;

    public String getNAME()
    {
        return name;
    }

    public void setNAME(String value)
    {
        name = value;
    }

    public boolean isSetNAME()
    {
        return name != null;
    }

    /**
     * Returns null rather than FALSE when the attribute is absent, and isSetENCRYPTED is the way
     * to tell that case from an explicit value.
     */
    public String getENCRYPTED()
    {
        return encrypted;
    }

    public void setENCRYPTED(String value)
    {
        encrypted = value;
    }

    public boolean isSetENCRYPTED()
    {
        return encrypted != null;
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
