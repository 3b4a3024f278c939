/*
 * A param combination.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class ParamCombination
{
}
