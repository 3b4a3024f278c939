/*
 * Describes an execution item.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public abstract class ExecutionItemDesc
{
}
