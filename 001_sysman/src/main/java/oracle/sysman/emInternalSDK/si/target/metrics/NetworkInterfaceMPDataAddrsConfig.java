/*
 * One row of the network interface multipath data address configuration metric.
 */
package oracle.sysman.emInternalSDK.si.target.metrics;

public class NetworkInterfaceMPDataAddrsConfig
{
}
