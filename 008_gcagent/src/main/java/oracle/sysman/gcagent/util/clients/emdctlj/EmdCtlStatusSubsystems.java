/*
 * The parts of the agent whose status emdctl can ask for.
 */
package oracle.sysman.gcagent.util.clients.emdctlj;

public enum EmdCtlStatusSubsystems
{
  AGENT
}
