/*
 * The target definitions of targets.xml, kept in the bound JaxbTargets and indexed by target id.
 * Putting a definition whose id is already there replaces it in place, so the file keeps its
 * order; a new one is added at the end.
 */
package oracle.sysman.gcagent.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;

public class JaxbTargetsWrapper
{
  private final JaxbTargets targets;

  private final Map<TargetID, JaxbTarget> index = new LinkedHashMap<TargetID, JaxbTarget>();

  public JaxbTargetsWrapper(JaxbTargets targets)
  {
    this.targets = targets;
    for (JaxbTarget target : targets.getTarget())
      index.put(TargetID.generateID(target.getTYPE(), target.getNAME()), target);
  }

  public JaxbTargets getJaxbTargets()
  {
    return targets;
  }

  public String getAGENTTOKEN()
  {
    return targets.getAGENTTOKEN();
  }

  public void setAGENTTOKEN(String token)
  {
    targets.setAGENTTOKEN(token);
  }

  public synchronized JaxbTarget getTarget(TargetID id)
  {
    return index.get(id);
  }

  public synchronized void putTarget(JaxbTarget target)
  {
    putTarget(TargetID.generateID(target.getTYPE(), target.getNAME()), target);
  }

  /**
   * Stores the definition under the given id (a renamed target keeps its place under its old id).
   */
  public synchronized void putTarget(TargetID id, JaxbTarget target)
  {
    JaxbTarget old = index.put(id, target);
    List<JaxbTarget> list = targets.getTarget();
    int pos = (old == null) ? -1 : list.indexOf(old);
    if (pos >= 0)
      list.set(pos, target);
    else
      list.add(target);
  }

  /**
   * The definitions in file order.
   */
  public synchronized Collection<JaxbTarget> values()
  {
    return new ArrayList<JaxbTarget>(targets.getTarget());
  }

  @Override
  public synchronized String toString()
  {
    return "JaxbTargetsWrapper " + index.keySet();
  }
}
