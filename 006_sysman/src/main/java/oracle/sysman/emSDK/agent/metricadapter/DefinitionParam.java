/*
 * A parameter that the definition of an executed item (a fetchlet, a job) takes.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class DefinitionParam
{
}
