/*
 * A definition param.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class DefinitionParam
{
}
