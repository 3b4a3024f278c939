/*
 * Receives the associations that a target declares while it loads: explicit ones (its
 * AssocTargetInstance entries) and implicit ones that its type derives from composite membership.
 */
package oracle.sysman.gcagent.metadata.impl;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.MetadataLoadingException;

public interface AssociationHandler
{
  void addAssociation(String name, TargetID origin, TargetID other) throws MetadataLoadingException;

  /**
   * @param originIsFromAssociation true when origin, the target that declares the membership, is
   *          the from side of the association
   */
  void addImplAssociation(String name, TargetID origin, TargetID other, boolean originIsFromAssociation)
    throws MetadataLoadingException;
}
