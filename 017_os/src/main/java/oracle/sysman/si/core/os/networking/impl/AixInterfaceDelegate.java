/*
 * Supplies the AIX-specific helpers that AbstractInterfaceDelegate uses to gather network
 * interface data: the AIX ifconfig parser and the AIX interface performance utility, plus the
 * Solaris route utility. No ARP utility is supplied, and flows and multipath address configuration
 * are always empty collections. Every helper is built fresh from the request environment on each
 * call, and nothing is kept between calls.
 */
package oracle.sysman.si.core.os.networking.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emInternalSDK.si.target.metrics.NetworkInterfaceMPDataAddrsConfig;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.si.core.utils.agent.pojo.network.ArpUtils;
import oracle.sysman.si.core.utils.agent.pojo.network.FlowInfo;
import oracle.sysman.si.core.utils.agent.pojo.network.IfcPerfInfoUtils;
import oracle.sysman.si.core.utils.agent.pojo.network.RouteUtils;
import oracle.sysman.si.core.utils.agent.pojo.parsers.IfconfigParser;

public class AixInterfaceDelegate extends AbstractInterfaceDelegate
{
    static Logger logger = LoggerFactory.getLogger(AixInterfaceDelegate.class);

    @Override
    protected IfconfigParser getIfconfigParser(Properties requestEnv)
    {
        return new IfconfigParser.Aix(requestEnv);
    }

    @Override
    protected IfcPerfInfoUtils getPerfInfoUtils(Properties requestEnv) throws FetchletException
    {
        return new IfcPerfInfoUtils.Aix(requestEnv);
    }

    @Override
    protected RouteUtils getRouteUtils(Properties requestEnv)
    {
        // Routes on AIX are read with the Solaris variant of RouteUtils, because there is no AIX
        // one.
        return new RouteUtils.Solaris(requestEnv);
    }

    @Override
    protected ArpUtils getArpUtils(Properties requestEnv)
    {
        // Returns null rather than an ARP helper object, so no ARP data is produced for AIX.
        return null;
    }

    @Override
    protected Collection<FlowInfo> getFlows(Properties requestEnv) throws FetchletException
    {
        return Collections.emptySet();
    }

    @Override
    public List<NetworkInterfaceMPDataAddrsConfig> getNetworkInterfaceMPDataAddrsConfig(Properties requestEnv)
        throws FetchletException
    {
        return Collections.emptyList();
    }
}
