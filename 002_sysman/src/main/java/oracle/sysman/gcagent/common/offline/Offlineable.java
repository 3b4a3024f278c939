/*
 * Marks a part of the agent that can also be set up offline (by a command line tool, without the
 * running agent): its methods named ol_..., annotated with OfflineDependencies, set it up.
 */
package oracle.sysman.gcagent.common.offline;

public interface Offlineable
{
}
