/*
 * The job a condition runs when it fires: its TYPE and the job parameters.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbFixitJob
{
    @XmlElement(name = "Property")
    protected List<JaxbFixitJobProperty> property;

    @XmlAttribute(name = "TYPE")
    protected String type;

    /** The live list; add to it to add Property elements. */
    public List<JaxbFixitJobProperty> getProperty()
    {
        if (property == null)
            property = new ArrayList<JaxbFixitJobProperty>();
        return property;
    }

    public boolean isSetProperty()
    {
        return property != null && !property.isEmpty();
    }

    public String getTYPE()
    {
        return type;
    }

    public void setTYPE(String value)
    {
        type = value;
    }

    public boolean isSetTYPE()
    {
        return type != null;
    }
}
