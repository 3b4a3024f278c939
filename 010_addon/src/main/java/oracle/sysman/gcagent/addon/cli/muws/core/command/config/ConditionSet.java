/*
 * A named condition on a command's options: its items joined by AND (all given) or OR (exactly
 * one given), where it shows in the usage (index, -1 for not shown), whether it shows in brackets
 * and whether its options go together (all or none).
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionSet
{
  public enum Operator
  {
    AND, OR
  }

  @XmlAttribute
  private String name;
  @XmlAttribute
  private Operator operator = Operator.AND;
  @XmlAttribute
  private int index = -1;
  @XmlAttribute
  private boolean groupDisplay;
  @XmlAttribute
  private boolean groupOption;
  @XmlElement(name = "Item")
  private List<SetItem> items = new ArrayList<SetItem>();

  public String getName() { return name; }
  public Operator getOperator() { return operator; }
  public int getIndex() { return index; }
  public boolean isGroupDisplay() { return groupDisplay; }
  public boolean isGroupOption() { return groupOption; }
  public List<SetItem> getItems() { return items; }
}
