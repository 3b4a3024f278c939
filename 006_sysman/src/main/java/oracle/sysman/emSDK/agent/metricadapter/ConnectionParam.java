/*
 * A connection param.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class ConnectionParam
{
}
