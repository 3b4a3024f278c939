/*
 * An association that a target type declares with another type, and the composite rule that
 * derives it from membership: with PARENT the association goes from a member to the composite it
 * belongs to, with MEMBER from the composite to its members.
 */
package oracle.sysman.gcagent.metadata;

public class TargetAssociation
{
  public static enum COMPOSITE_RULE
  {
    NONE, PARENT, MEMBER
  }

  private final String name;

  private final COMPOSITE_RULE rule;

  public TargetAssociation(String name, COMPOSITE_RULE rule)
  {
    this.name = name;
    this.rule = rule;
  }

  public String getName()
  {
    return name;
  }

  public COMPOSITE_RULE getRule()
  {
    return rule;
  }
}
