/*
 * Additional libraries.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class AdditionalLibraries
{
}
