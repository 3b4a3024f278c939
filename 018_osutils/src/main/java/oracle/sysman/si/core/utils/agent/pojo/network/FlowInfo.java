/*
 * One network flow (a classified stream of traffic over an interface) reported by the network
 * interface collection.
 */
package oracle.sysman.si.core.utils.agent.pojo.network;

public class FlowInfo
{
}
