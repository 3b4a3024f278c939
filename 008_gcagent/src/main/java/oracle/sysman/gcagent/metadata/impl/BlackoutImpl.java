/*
 * A blackout of the agent: its name and unique name, GUID, description, purpose, how it was made
 * (CREATEDUSING), whether jobs may run on its targets during it, whether it is for a proxy, whether
 * it covers the whole node (every target of the agent), the targets it covers and its schedule.
 * populateCommon reads all of it from a JAXB binding and getBinding writes it back; m_dirty holds
 * bits that subclasses set when they change a blackout that was read, so that it is written again.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;
import oracle.sysman.gcagent.metadata.BlackoutSchedule;

public class BlackoutImpl
{
  private final String m_name;
  private String m_uniqueName;
  private String m_guid;
  private String m_description;
  private String m_purpose;
  private String m_createdUsing;
  private boolean m_allowingJobs;
  private boolean m_forProxy;
  private boolean m_nodeLevel;
  private final List<TargetID> m_targets = new ArrayList<TargetID>();

  protected BlackoutCompositeSchedule m_schedule;
  protected int m_dirty;

  public BlackoutImpl(String name, String uniqueName, BlackoutCompositeSchedule schedule)
  {
    m_name = name;
    m_uniqueName = uniqueName;
    m_schedule = schedule;
  }

  public String getName()
  {
    return (m_name);
  }

  public String getUniqueName()
  {
    return (m_uniqueName);
  }

  public void setUniqueName(String uniqueName)
  {
    m_uniqueName = uniqueName;
  }

  public String getGuid()
  {
    return (m_guid);
  }

  public void setGuid(String guid)
  {
    m_guid = guid;
  }

  public String getDescription()
  {
    return (m_description);
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public String getPurpose()
  {
    return (m_purpose);
  }

  public void setPurpose(String purpose)
  {
    m_purpose = purpose;
  }

  public boolean isAllowingJobs()
  {
    return (m_allowingJobs);
  }

  public void setAllowingJobs(boolean allowingJobs)
  {
    m_allowingJobs = allowingJobs;
  }

  public boolean isForProxy()
  {
    return (m_forProxy);
  }

  public void setForProxy(boolean forProxy)
  {
    m_forProxy = forProxy;
  }

  public boolean isNodeLevel()
  {
    return (m_nodeLevel);
  }

  public void setNodeLevel(boolean nodeLevel)
  {
    m_nodeLevel = nodeLevel;
  }

  public List<TargetID> getTargets()
  {
    return (m_targets);
  }

  public void addTarget(TargetID target)
  {
    m_targets.add(target);
  }

  public BlackoutSchedule getSchedule()
  {
    return (m_schedule);
  }

  public JaxbBlackout getBinding()
  {
    JaxbBlackout b = new JaxbBlackout();
    b.setNAME(m_name);
    b.setUNIQUENAME(m_uniqueName);
    b.setGUID(m_guid);
    b.setDESCRIPTION(m_description);
    b.setPURPOSE(m_purpose);
    b.setCREATEDUSING(m_createdUsing);
    b.setALLOWJOBS(Boolean.toString(m_allowingJobs).toUpperCase());
    b.setFORPROXY(Boolean.toString(m_forProxy).toUpperCase());
    b.setNODELEVEL(Boolean.toString(m_nodeLevel).toUpperCase());
    for (TargetID target : m_targets)
    {
      JaxbBlackout.Target t = new JaxbBlackout.Target();
      t.setNAME(target.getName());
      t.setTYPE(target.getTypeName());
      b.getTarget().add(t);
    }
    if (m_schedule != null)
      m_schedule.fillBinding(b.getScheduleComponent());
    return (b);
  }

  /**
   * Reads the blackout from its binding; the schedule's components are added to the schedule the
   * blackout has (a new one when it has none). A binding without NAME, a Target without NAME or
   * TYPE and a schedule value that does not parse make the blackout invalid.
   */
  protected void populateCommon(JaxbBlackout b)
    throws InvalidBlackoutException
  {
    if (b.getNAME() == null || b.getNAME().isEmpty())
      throw new InvalidBlackoutException("blackout without a NAME");
    m_uniqueName = b.getUNIQUENAME();
    m_guid = b.getGUID();
    m_description = b.getDESCRIPTION();
    m_purpose = b.getPURPOSE();
    m_createdUsing = b.getCREATEDUSING();
    m_allowingJobs = Boolean.parseBoolean(b.getALLOWJOBS());
    m_forProxy = Boolean.parseBoolean(b.getFORPROXY());
    m_nodeLevel = Boolean.parseBoolean(b.getNODELEVEL());
    for (JaxbBlackout.Target t : b.getTarget())
    {
      if (t.getNAME() == null || t.getTYPE() == null)
        throw new InvalidBlackoutException("blackout " + b.getNAME() + ": a Target without NAME or TYPE");
      m_targets.add(TargetID.generateID(t.getTYPE(), t.getNAME()));
    }
    if (m_schedule == null)
      m_schedule = new BlackoutCompositeSchedule();
    m_schedule.populate(b.getScheduleComponent());
  }
}
