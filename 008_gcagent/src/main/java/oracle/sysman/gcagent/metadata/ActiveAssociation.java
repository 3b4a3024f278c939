/*
 * An association that a target type declares as active: its targets are associated as they load,
 * and addToAssocGraph tells whether the association orders the loading of the targets (the target
 * it points to loads first).
 */
package oracle.sysman.gcagent.metadata;

public class ActiveAssociation
{
  private final String name;

  private final boolean addToAssocGraph;

  public ActiveAssociation(String name, boolean addToAssocGraph)
  {
    this.name = name;
    this.addToAssocGraph = addToAssocGraph;
  }

  public String getName()
  {
    return name;
  }

  public boolean isAddToAssocGraph()
  {
    return addToAssocGraph;
  }
}
