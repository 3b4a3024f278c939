/*
 * An operation that may run nmocat, the agent's privileged copy program, whose exit results are
 * checked before its step counts as complete.
 */
package oracle.sysman.gcagent.dispatch;

public interface NmocatOperation
{
  boolean isPerformingNmocat();
}
