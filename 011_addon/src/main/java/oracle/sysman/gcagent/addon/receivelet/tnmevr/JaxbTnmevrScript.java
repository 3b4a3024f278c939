/*
 * Root of a tnmevr script file (element tnmevrScript): the instructions in the order the
 * processor plays them, and LOOP, which makes it play them again and again.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root type has an empty name, so it is anonymous. It holds its instructions as repeated child
 * elements, kept in list order, plus one LOOP attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
  { "tnmevrInstruction" })
@XmlRootElement(name = "tnmevrScript")
public class JaxbTnmevrScript
{

  // This stays null after unmarshalling a script with no instructions. Read it through the getter,
  // which fills in an empty list.
  protected List<JaxbTnmevrScript.JaxbTnmevrInstruction> tnmevrInstruction;
  @XmlAttribute(name = "LOOP")
  protected String loop;

  // Returns the live list, not a copy, so adding to it changes the script. For an empty script the
  // first call stores and returns a new empty list, so callers never get null.
  public List<JaxbTnmevrScript.JaxbTnmevrInstruction> getTnmevrInstruction()
  {
    if (tnmevrInstruction == null)
    {
      tnmevrInstruction = new ArrayList<JaxbTnmevrScript.JaxbTnmevrInstruction>();
    }
    return tnmevrInstruction;
  }

  // LOOP is raw attribute text and is null when the attribute is absent. No true/false parsing
  // happens here.
  public String getLOOP()
  {
    return loop;
  }

  /**
   * One step of the script; exactly one of its children is expected to be set.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder =
    { "tnmevrData", "tnmevrEvent", "tnmevrMetricError", "tnmevrPause", "tnmevrRefreshStateDelay", "tnmevrCollect", "tnmevrThreshold" })
  public static class JaxbTnmevrInstruction
  {
    // Each instruction field is null unless its child element appeared. Nothing here enforces that
    // only one is set, so if several are, which one counts depends on the order a reader tests
    // them. The propOrder above fixes the order in which they are written out.
    protected JaxbTnmevrData              tnmevrData;
    protected JaxbTnmevrEvent             tnmevrEvent;
    protected JaxbTnmevrMetricError       tnmevrMetricError;
    protected JaxbTnmevrPause             tnmevrPause;
    protected JaxbTnmevrRefreshStateDelay tnmevrRefreshStateDelay;
    protected JaxbTnmevrCollect           tnmevrCollect;
    protected JaxbTnmevrThreshold         tnmevrThreshold;

    public JaxbTnmevrData getTnmevrData()
    {
      return tnmevrData;
    }

    public JaxbTnmevrEvent getTnmevrEvent()
    {
      return tnmevrEvent;
    }

    public JaxbTnmevrMetricError getTnmevrMetricError()
    {
      return tnmevrMetricError;
    }

    public JaxbTnmevrPause getTnmevrPause()
    {
      return tnmevrPause;
    }

    public JaxbTnmevrRefreshStateDelay getTnmevrRefreshStateDelay()
    {
      return tnmevrRefreshStateDelay;
    }

    public JaxbTnmevrCollect getTnmevrCollect()
    {
      return tnmevrCollect;
    }

    public JaxbTnmevrThreshold getTnmevrThreshold()
    {
      return tnmevrThreshold;
    }
  }

}
