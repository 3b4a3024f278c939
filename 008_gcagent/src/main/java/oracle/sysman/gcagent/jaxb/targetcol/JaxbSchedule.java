/*
 * When a collection item runs.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * With FIELD access JAXB reads and writes intervalSchedule directly, so the accessors below serve
 * callers only and don't change the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbSchedule
{
    @XmlElement(name = "IntervalSchedule")
    protected JaxbIntervalSchedule intervalSchedule;

    public JaxbIntervalSchedule getIntervalSchedule()
    {
        return intervalSchedule;
    }

    public void setIntervalSchedule(JaxbIntervalSchedule value)
    {
        intervalSchedule = value;
    }

    /**
     * False when no IntervalSchedule child was read, or after setting null.
     */
    public boolean isSetIntervalSchedule()
    {
        return intervalSchedule != null;
    }
}
