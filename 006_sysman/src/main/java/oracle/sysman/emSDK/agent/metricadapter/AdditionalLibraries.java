/*
 * The extra libraries that an executed item (a fetchlet, a job) needs.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class AdditionalLibraries
{
}
