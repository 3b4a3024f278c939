/*
 * The outcome of an operation on one target: the target's id and the error, if it failed.
 */
package oracle.sysman.gcagent.metadata;

import oracle.sysman.emSDK.agent.TargetID;

public interface TargetResult
{
  TargetID getID();

  Exception getError();
}
