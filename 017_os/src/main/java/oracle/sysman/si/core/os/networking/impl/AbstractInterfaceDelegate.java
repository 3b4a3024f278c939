/*
 * The platform part of the network interface collection: a delegate per platform supplies the
 * ifconfig parser, the performance counter reader, the route and ARP readers and the flows of the
 * request environment's host, and the multipath data address rows.
 */
package oracle.sysman.si.core.os.networking.impl;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emInternalSDK.si.target.metrics.NetworkInterfaceMPDataAddrsConfig;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.si.core.utils.agent.pojo.network.ArpUtils;
import oracle.sysman.si.core.utils.agent.pojo.network.FlowInfo;
import oracle.sysman.si.core.utils.agent.pojo.network.IfcPerfInfoUtils;
import oracle.sysman.si.core.utils.agent.pojo.network.RouteUtils;
import oracle.sysman.si.core.utils.agent.pojo.parsers.IfconfigParser;

public abstract class AbstractInterfaceDelegate
{
    protected abstract IfconfigParser getIfconfigParser(Properties requestEnv);

    protected abstract IfcPerfInfoUtils getPerfInfoUtils(Properties requestEnv) throws FetchletException;

    protected abstract RouteUtils getRouteUtils(Properties requestEnv);

    /** null where the platform reads no ARP table. */
    protected abstract ArpUtils getArpUtils(Properties requestEnv);

    protected abstract Collection<FlowInfo> getFlows(Properties requestEnv) throws FetchletException;

    public abstract List<NetworkInterfaceMPDataAddrsConfig> getNetworkInterfaceMPDataAddrsConfig(Properties requestEnv)
        throws FetchletException;
}
