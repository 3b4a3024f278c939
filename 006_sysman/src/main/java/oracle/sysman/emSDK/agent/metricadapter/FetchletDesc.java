/*
 * Describes a fetchlet.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class FetchletDesc
{
}
