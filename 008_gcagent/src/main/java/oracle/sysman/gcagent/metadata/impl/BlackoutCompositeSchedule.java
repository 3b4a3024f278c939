/*
 * A blackout's schedule made of components. A component is a window that opens at its start (a
 * day and a time of day, read in the component's time zone or the default one; without a start it
 * is open from any time), lasts for its duration (for good without one), opens again every
 * frequency when it has one, and ends at its end date-time at the latest. The schedule is in effect
 * when any component is; its end is the latest end of its components, none while one of them has
 * none. Components are read from and written to the ScheduleComponent elements of a blackout's
 * binding.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import oracle.sysman.emSDK.agent.client.TMSchedule;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.ScheduleUtils;
import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;
import oracle.sysman.gcagent.metadata.BlackoutSchedule;

public class BlackoutCompositeSchedule implements BlackoutSchedule
{
  /** A length of time in units. */
  public static class Duration
  {
    private final long m_length;
    private final TMSchedule.TimeUnit m_units;

    public Duration(long length, TMSchedule.TimeUnit units)
    {
      m_length = length;
      m_units = units;
    }

    long toMillis()
    {
      return m_units.toMillis(m_length);
    }

    public boolean equals(Object o)
    {
      return (o instanceof Duration && m_length == ((Duration)o).m_length && m_units == ((Duration)o).m_units);
    }

    public int hashCode()
    {
      return Objects.hash(m_length, m_units);
    }
  }

  /** One window of the schedule. */
  public static class ScheduleComponent
    implements Cloneable
  {
    private Date m_startDateTime;
    private Date m_endDateTime;
    private Duration m_duration;
    private Duration m_frequency;
    private String m_timeZone;

    boolean isInEffect(Date time)
    {
      if (m_endDateTime != null && !time.before(m_endDateTime))
        return (false);
      if (m_startDateTime == null)
        return (true);
      if (time.before(m_startDateTime))
        return (false);
      long offset = time.getTime() - m_startDateTime.getTime();
      if (m_frequency != null)
        offset %= m_frequency.toMillis();
      return (m_duration == null || offset < m_duration.toMillis());
    }

    Date getEndDateTime()
    {
      Date end = null;
      if (m_startDateTime != null && m_duration != null && m_frequency == null)
        end = new Date(m_startDateTime.getTime() + m_duration.toMillis());
      if (m_endDateTime != null && (end == null || m_endDateTime.before(end)))
        end = m_endDateTime;
      return (end);
    }

    public ScheduleComponent clone()
    {
      try
      {
        return ((ScheduleComponent)super.clone());
      }
      catch (CloneNotSupportedException x)
      {
        return (null);
      }
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof ScheduleComponent))
        return (false);
      ScheduleComponent c = (ScheduleComponent)o;
      return (Objects.equals(m_startDateTime, c.m_startDateTime) && Objects.equals(m_endDateTime, c.m_endDateTime)
        && Objects.equals(m_duration, c.m_duration) && Objects.equals(m_frequency, c.m_frequency)
        && Objects.equals(m_timeZone, c.m_timeZone));
    }

    public int hashCode()
    {
      return Objects.hash(m_startDateTime, m_endDateTime, m_duration, m_frequency, m_timeZone);
    }
  }

  private final List<ScheduleComponent> m_components = new ArrayList<ScheduleComponent>();

  /**
   * Adds a window that opens on startDate (its day is taken) at startTime (HH:mm:ss in timeZone,
   * midnight without one), closes at endDateTime at the latest, lasts for duration and opens
   * again every frequency; any of them may be null.
   */
  public void addScheduleComponent(Date startDate, String startTime, Date endDateTime, Duration duration,
                                   Duration frequency, String timeZone)
    throws ParseException
  {
    ScheduleComponent comp = new ScheduleComponent();
    if (startDate != null)
    {
      SimpleDateFormat format = new SimpleDateFormat(ScheduleUtils.DATE_TIME_FORMAT);
      if (timeZone != null)
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
      comp.m_startDateTime = format.parse(DateAdapter.dateToString(startDate, ScheduleUtils.DATE_FORMAT) + " "
        + (startTime == null ? "00:00:00" : startTime));
    }
    comp.m_endDateTime = endDateTime;
    comp.m_duration = duration;
    comp.m_frequency = frequency;
    comp.m_timeZone = timeZone;
    addScheduleComponent(comp);
  }

  public void addScheduleComponent(ScheduleComponent component)
  {
    m_components.add(component);
  }

  public List<ScheduleComponent> getScheduleComponents()
  {
    return (m_components);
  }

  /**
   * Moves the schedule to start at startDateTime: each component moves by as much as the earliest
   * start does, and a component without a start takes startDateTime.
   */
  public void adjustStartDateTime(Date startDateTime)
  {
    Date earliest = null;
    for (ScheduleComponent comp : m_components)
      if (comp.m_startDateTime != null && (earliest == null || comp.m_startDateTime.before(earliest)))
        earliest = comp.m_startDateTime;
    long shift = (earliest == null) ? 0L : startDateTime.getTime() - earliest.getTime();
    for (ScheduleComponent comp : m_components)
      comp.m_startDateTime = (comp.m_startDateTime == null) ? startDateTime : new Date(comp.m_startDateTime.getTime() + shift);
  }

  public Date getEndDateTime()
  {
    Date end = null;
    for (ScheduleComponent comp : m_components)
    {
      Date compEnd = comp.getEndDateTime();
      if (compEnd == null)
        return (null);
      if (end == null || compEnd.after(end))
        end = compEnd;
    }
    return (end);
  }

  /** Ends every component at endDateTime at the latest. */
  public void setEndDateTime(Date endDateTime)
  {
    for (ScheduleComponent comp : m_components)
      comp.m_endDateTime = endDateTime;
  }

  public boolean isInEffect(Date time)
  {
    for (ScheduleComponent comp : m_components)
      if (comp.isInEffect(time))
        return (true);
    return (false);
  }

  public boolean equals(Object o)
  {
    return (o instanceof BlackoutCompositeSchedule && m_components.equals(((BlackoutCompositeSchedule)o).m_components));
  }

  public int hashCode()
  {
    return (m_components.hashCode());
  }

  /** Adds the components of the binding's ScheduleComponent elements. */
  void populate(List<JaxbBlackout.ScheduleComponent> bindings)
    throws InvalidBlackoutException
  {
    for (JaxbBlackout.ScheduleComponent b : bindings)
    {
      try
      {
        addScheduleComponent(
          b.getSTARTDATE() == null ? null : DateAdapter.StringTodate(b.getSTARTDATE(), ScheduleUtils.DATE_FORMAT), b.getSTARTTIME(),
          b.getENDDATETIME() == null ? null : DateAdapter.StringTodate(b.getENDDATETIME(), ScheduleUtils.DATE_TIME_FORMAT),
          getDuration(b.getDURATION(), b.getDURATIONUNITS()),
          getDuration(b.getFREQUENCY(), b.getFREQUENCYUNITS()), b.getTIMEZONE());
      }
      catch (ParseException | IllegalArgumentException | NullPointerException x)
      {
        throw new InvalidBlackoutException("invalid schedule component: " + x.getMessage(), x);
      }
    }
  }

  /** A zero or negative length gives no duration, as none does; a length needs its units. */
  private static Duration getDuration(String length, String units)
  {
    if (length == null || Long.parseLong(length) <= 0)
      return (null);
    return (new Duration(Long.parseLong(length), TMSchedule.TimeUnit.valueOf(units)));
  }

  /** Adds a ScheduleComponent element per component to the binding's list. */
  void fillBinding(List<JaxbBlackout.ScheduleComponent> bindings)
  {
    for (ScheduleComponent comp : m_components)
    {
      JaxbBlackout.ScheduleComponent b = new JaxbBlackout.ScheduleComponent();
      if (comp.m_startDateTime != null)
      {
        SimpleDateFormat format = new SimpleDateFormat(ScheduleUtils.DATE_TIME_FORMAT);
        if (comp.m_timeZone != null)
          format.setTimeZone(TimeZone.getTimeZone(comp.m_timeZone));
        String[] start = format.format(comp.m_startDateTime).split(" ");
        b.setSTARTDATE(start[0]);
        b.setSTARTTIME(start[1]);
      }
      b.setENDDATETIME(DateAdapter.dateToString(comp.m_endDateTime, ScheduleUtils.DATE_TIME_FORMAT));
      if (comp.m_duration != null)
      {
        b.setDURATION(Long.toString(comp.m_duration.m_length));
        b.setDURATIONUNITS(comp.m_duration.m_units.name());
      }
      if (comp.m_frequency != null)
      {
        b.setFREQUENCY(Long.toString(comp.m_frequency.m_length));
        b.setFREQUENCYUNITS(comp.m_frequency.m_units.name());
      }
      b.setTIMEZONE(comp.m_timeZone);
      bindings.add(b);
    }
  }
}
