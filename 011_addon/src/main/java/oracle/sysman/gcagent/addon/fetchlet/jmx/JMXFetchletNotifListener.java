/*
 * Listens to the JMX connections and MBeans the fetchlet registered it on. When a connection is
 * closed or fails, the target's entry in the per-target connector map is dropped (so the next
 * collection registers again) and the connector leaves the shared connector cache. Other
 * notifications are only logged.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class JMXFetchletNotifListener implements NotificationListener
{
    private static final Logger s_logger = LoggerFactory.getLogger(JMXFetchletNotifListener.class);

    private final Map<String, JMXConnector> m_targetConnectorMap;

    public JMXFetchletNotifListener(Map<String, JMXConnector> targetConnectorMap)
    {
        m_targetConnectorMap = targetConnectorMap;
    }

    public void handleNotification(Notification notification, Object handback)
    {
        if (s_logger.isDebugEnabled())
            s_logger.debug("JMX notification " + notification.getType() + " for " + handback);
        if (!(notification instanceof JMXConnectionNotification)
            || !(handback instanceof JMXFetchletNotifHandback))
            return;
        String type = notification.getType();
        if (JMXConnectionNotification.CLOSED.equals(type) || JMXConnectionNotification.FAILED.equals(type))
        {
            JMXConnector connector;
            synchronized (m_targetConnectorMap)
            {
                connector = m_targetConnectorMap.remove(((JMXFetchletNotifHandback) handback).getTargetID().toString());
            }
            if (connector != null)
                JMXContext.m_JMXConnectorCache.values().remove(connector);
        }
    }
}
