/*
 * Reader of a host's ARP table for the network interface collection; a platform's interface
 * delegate supplies one, or none where the table is not read.
 */
package oracle.sysman.si.core.utils.agent.pojo.network;

public class ArpUtils
{
}
