/*
 * A schedule that runs every INTERVAL TIME_UNITs (Sec, Min, Hr, Day).
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Both attributes are plain Strings without defaults: INTERVAL="5" with TIME_UNIT="Min" reads back
 * as the texts 5 and Min, and turning them into a period is left to the caller.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbIntervalSchedule
{
    @XmlAttribute(name = "INTERVAL")
    protected String interval;

    @XmlAttribute(name = "TIME_UNIT")
    protected String timeunit;

    public String getINTERVAL()
    {
        return interval;
    }

    public void setINTERVAL(String value)
    {
        interval = value;
    }

    public boolean isSetINTERVAL()
    {
        return interval != null;
    }

    public String getTIMEUNIT()
    {
        return timeunit;
    }

    public void setTIMEUNIT(String value)
    {
        timeunit = value;
    }

    /**
     * Null when TIME_UNIT is absent; this class supplies no fallback unit.
     */
    public boolean isSetTIMEUNIT()
    {
        return timeunit != null;
    }
}
