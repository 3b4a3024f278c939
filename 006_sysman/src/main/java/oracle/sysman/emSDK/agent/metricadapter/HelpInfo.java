/*
 * Help info.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class HelpInfo
{
}
