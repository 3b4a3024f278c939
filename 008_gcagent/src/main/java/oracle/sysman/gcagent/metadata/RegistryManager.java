/*
 * The component that reads the agent's registry (the settings the plug-ins register). The target
 * manager names it among the components its offline steps depend on.
 */
package oracle.sysman.gcagent.metadata;

public class RegistryManager
{
}
