/*
 * A combination of parameters that an executed item (a fetchlet, a job) accepts together.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class ParamCombination
{
}
