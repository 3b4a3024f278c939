/*
 * One collection item of a target collection: its schedule and the metrics it collects.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * With field access JAXB reads and writes the fields directly, so the getters and setters are
 * never on the path of unmarshalling or marshalling and only serve code that handles the bound
 * object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbCollectionItem
{
    @XmlElement(name = "Schedule")
    protected JaxbSchedule schedule;

    @XmlElement(name = "MetricColl")
    protected List<JaxbMetricColl> metricColl;

    @XmlAttribute(name = "NAME")
    protected String name;

    public JaxbSchedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule(JaxbSchedule value)
    {
        schedule = value;
    }

    /**
     * True once a Schedule child has been read or a non-null value set; setSchedule(null) makes it
     * false again.
     */
    public boolean isSetSchedule()
    {
        return schedule != null;
    }

    /** The live list; add to it to add MetricColl elements. */
    public List<JaxbMetricColl> getMetricColl()
    {
        if (metricColl == null)
            metricColl = new ArrayList<JaxbMetricColl>();
        return metricColl;
    }

    /**
     * False both when no MetricColl child was read and when getMetricColl only created an empty
     * list, so calling the getter first does not change this answer.
     */
    public boolean isSetMetricColl()
    {
        return metricColl != null && !metricColl.isEmpty();
    }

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
}
