/*
 * One named parameter of a fix-it job.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Pairs a NAME attribute with the element text; both are Strings stored as read, and neither has a
 * default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbFixitJobProperty
{
    @XmlAttribute(name = "NAME")
    protected String name;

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
     * No isSet method exists for the text; this returns whatever JAXB stored for it.
     */
    public String getContent()
    {
        return content;
    }

    public void setContent(String value)
    {
        content = value;
    }
}
