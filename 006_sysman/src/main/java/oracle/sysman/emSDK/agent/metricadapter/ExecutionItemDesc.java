/*
 * Describes a data item that is executed (its fetchlet and properties) to the code that evaluates
 * its properties. Its members come with the code that reads them.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public interface ExecutionItemDesc
{
}
