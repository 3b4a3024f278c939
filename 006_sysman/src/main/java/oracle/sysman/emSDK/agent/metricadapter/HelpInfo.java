/*
 * The help of an executed item (a fetchlet, a job): where its help text is.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class HelpInfo
{
}
