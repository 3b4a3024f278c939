/*
 * Represents a blackout made from the command line, whose schedule may carry a start time that
 * stays approximate until start() supplies the real one. The inner Schedule holds that flag.
 * setScheduleParameters sets it, start() clears it once and marks the blackout dirty, and stop()
 * sets the end time to now. populateCommon reads the flag back from a JAXB binding, and getBinding
 * writes it out as STARTAPPROXIMATION alongside CREATEDUSING set to COMMAND_LINE.
 */
package oracle.sysman.gcagent.metadata.impl.blackouts;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.client.TMSchedule;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.gcagent.common.ScheduleUtils;
import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;
import oracle.sysman.gcagent.metadata.BlackoutSchedule;
import oracle.sysman.gcagent.metadata.impl.BlackoutCompositeSchedule;
import oracle.sysman.gcagent.metadata.impl.BlackoutFactory;
import oracle.sysman.gcagent.metadata.impl.BlackoutImpl;
import oracle.sysman.gcagent.metadata.impl.InvalidBlackoutException;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class EMAgentBlackout
  extends BlackoutImpl
{
  private static final Logger s_log = LoggingManager.getLogger(EMAgentBlackout.class);

 
  public EMAgentBlackout(String name, String uniqueName)
  {
    super(name, uniqueName, null);

    // Starts with an empty Schedule. The methods below act only while m_schedule is this inner
    // Schedule type, and otherwise do nothing or fall back to defaults.
    m_schedule = new Schedule();
  }
  
  public EMAgentBlackout(String name)
  {
    this(name, null);
  }

  public void populate(JaxbBlackout b)
    throws InvalidBlackoutException
  {
    if (b == null)
      throw new IllegalArgumentException("b == null");

    // A blackout made from the console is accepted only with the PATCHING purpose, and any other
    // console blackout is rejected before any field is read.
    if ("CONSOLE".equals(b.getCREATEDUSING()) && !"PATCHING".equals(b.getPURPOSE()))
      throw new IllegalArgumentException("b.getCREATEDUSING == CONSOLE && b.getPURPOSE != PATCHING");

    populateCommon(b);
  }

  public JaxbBlackout getBinding()
  {
    JaxbBlackout jBlackout = super.getBinding();

    // Always marks the binding as made from the command line, whatever CREATEDUSING was read in.
    jBlackout.setCREATEDUSING("COMMAND_LINE");

    // set the schedule start-time approximation
    if (isStartDateTimeApproximate())
      jBlackout.setSTARTAPPROXIMATION("TRUE");

    return (jBlackout);
  }

  public String toString()
  {
    StringWriter writer = new StringWriter();

    try
    {
      JAXBContext jc = BlackoutFactory.getJAXBContext();
      Marshaller m = jc.createMarshaller();
      // Marshals as an XML fragment, without the XML declaration. On any failure the error is
      // logged and whatever text was written so far, possibly empty, is returned.
      m.setProperty("jaxb.fragment", true);
      m.marshal(getBinding(), writer);
    }
    catch (Exception x)
    {
      s_log.error(x.getMessage());
    }

    return (writer.toString());
  }
  
  public class Schedule
    extends BlackoutCompositeSchedule
  {
    public Schedule(Date startDateTime, long duration, TMSchedule.TimeUnit units)
    {
      try
        {
          Date startDate = null;
          String startTime = null;
          if (startDateTime != null)
          {
            // Splits the instant into a date truncated to the day and a separate time-of-day
            // string, the form addScheduleComponent takes.
            startDate = ScheduleUtils.truncateDate(startDateTime);
            startTime = ScheduleUtils.getTimeComponent(startDateTime);
          }
    
          Duration d = null;
          // A zero or negative duration leaves the component with no duration.
          if (duration > 0)
            d = new Duration(duration, units);
    
          addScheduleComponent(
            startDate, startTime,
            null, d,
            null, null);
        }
      
      catch (ParseException px)
      {
        // On a parse failure the error is only logged, and the schedule is left with no component.
        s_log.error("unable to parse time components", px);
      }
    }
    
    public Schedule()
    {
      // just an instance
    }

    public void adjustStartDateTime(Date startDateTime)
    {
      // Only the first call while the flag is set moves the start. Later calls do nothing until
      // the flag is set again.
      if (m_startDateTimeApproximate)
      {
        if (s_log.isDebugEnabled())
          s_log.debug("adjusting approximate start-date time for blackout \"" + EMAgentBlackout.this.getName() + "\" to be more precise");
        super.adjustStartDateTime(startDateTime);
        m_startDateTimeApproximate = false;
        // Sets bit value 4 in the outer blackout's m_dirty, which makes isDirty() return true.
        EMAgentBlackout.this.m_dirty |= 4;
      }
    }

    public Date getEndDateTime()
    {
      return (super.getEndDateTime());
    }

    public void setEndDateTime(Date endDateTime)
    {
      super.setEndDateTime(endDateTime);
    }

    public boolean equals(Object o)
    {
      // Two schedules are equal only if their approximate flags also match, on top of the base
      // comparison.
      if (o instanceof Schedule)
        return (m_startDateTimeApproximate == ((Schedule)o).m_startDateTimeApproximate
          && super.equals(o));

      else
        return (false);
    }
    
    public Schedule clone()
    {
      // Components are cloned one by one and null clones are skipped. The new schedule's
      // approximate flag stays at its default of false.
      Schedule s = new Schedule();
      
      for (ScheduleComponent comp : getScheduleComponents())
      {
        ScheduleComponent compClone = comp.clone();
        if ( compClone != null )
        {
          s.addScheduleComponent(compClone);
        }
      }
      return s;
    }
    
    private boolean m_startDateTimeApproximate = false;
  }
  
  public BlackoutSchedule getSchedule()
  {
    return (m_schedule);
  }
  
  public void setScheduleParameters(Date startDate,
                                    long duration,
                                    TMSchedule.TimeUnit units)
  {
    Schedule commandLineSchedule = new Schedule(startDate, duration, units);

    // flag that the start-time is an approximation (to be fixed later)
    commandLineSchedule.m_startDateTimeApproximate = true;
    
    m_schedule = commandLineSchedule;
  }

  public boolean isStartDateTimeApproximate()
  {
    boolean startDateTimeApproximate = false;
    
    // Any schedule that is not this inner Schedule counts as precise.
    if (m_schedule instanceof Schedule)
      startDateTimeApproximate = ((Schedule)m_schedule).m_startDateTimeApproximate;

    return (startDateTimeApproximate);
  }

  public void setStartDateTimePrecise()
  {
    if (m_schedule instanceof Schedule)
      ((Schedule)m_schedule).m_startDateTimeApproximate = false;
  }
  
  public void start(Date startDateTime)
  {
    if (m_schedule instanceof Schedule)
      ((Schedule)m_schedule).adjustStartDateTime(startDateTime);
  }

  public void stop()
  {
    // Ending now also marks the start as precise, so a later start() will not move it.
    if (m_schedule instanceof Schedule)
    {
      ((Schedule)m_schedule).setEndDateTime(new Date());
      ((Schedule)m_schedule).m_startDateTimeApproximate = false;
    }
  }
  
  public boolean isStopped()
  {
    // Without an inner Schedule the blackout counts as stopped. Otherwise it is stopped only once
    // an end time exists and is strictly earlier than now.
    boolean stopped = true;
      
    if (m_schedule instanceof Schedule)
    {
      Date endDateTime = ((Schedule)m_schedule).getEndDateTime();
      stopped = ((endDateTime != null) && endDateTime.before(new Date()));
    }

    return (stopped);
  }
  
  public Object clone()
  {
    // The single-argument constructor gives the clone a fresh empty Schedule, which it keeps when
    // this blackout's schedule is not the inner type. Targets are added one by one and share the
    // same TargetID objects.
    EMAgentBlackout clone = new EMAgentBlackout(getName());
    
    clone.setUniqueName(getUniqueName());
    clone.setGuid(getGuid());
    clone.setDescription(getDescription());
    clone.setPurpose(getPurpose());
    clone.setAllowingJobs(isAllowingJobs());
    clone.setForProxy(isForProxy());
    clone.setNodeLevel(isNodeLevel());
    for (TargetID target : getTargets())
    {
      clone.addTarget(target);
    }
    
    if (m_schedule instanceof Schedule)
      clone.m_schedule = ((Schedule)m_schedule).clone();
    
    return clone;
  }

  public boolean isDirty()
  {
    return (m_dirty != 0);
  }

  protected void populateCommon(JaxbBlackout b)
    throws InvalidBlackoutException
  {
    super.populateCommon(b);
    
    // determine whether the start-date/time is approximate
    String startApproximation = b.getSTARTAPPROXIMATION();
    // A null or empty attribute leaves the flag as it was. Otherwise parseBoolean turns "true" in
    // any letter case into true and every other text into false.
    if (startApproximation != null && !startApproximation.isEmpty())
    {
      BlackoutSchedule schedule = getSchedule();

      // set approximate flag
      if (schedule instanceof Schedule)
        ((Schedule)schedule).m_startDateTimeApproximate = Boolean.parseBoolean(startApproximation);
    }
  }
}
