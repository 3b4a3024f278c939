/*
 * Rides along with every notification listener the JMX fetchlet registers: the target the
 * connection or MBean belongs to, the collection context, and for expedited responses the key
 * that names the target in the notification's data, the value of that key for this target, and
 * the key of the status.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public class JMXFetchletNotifHandback
{
    private final TargetID        m_targetID;
    private final FetchletContext m_context;
    private final String          m_targetKey;
    private final String          m_targetKeyVal;
    private final String          m_statusKey;

    public JMXFetchletNotifHandback(TargetID targetID, FetchletContext context, String targetKey,
                                    String targetKeyVal, String statusKey)
    {
        m_targetID = targetID;
        m_context = context;
        m_targetKey = targetKey;
        m_targetKeyVal = targetKeyVal;
        m_statusKey = statusKey;
    }

    public TargetID getTargetID()
    {
        return m_targetID;
    }

    @Override
    public String toString()
    {
        return m_targetID + (m_targetKey == null ? "" : " " + m_targetKey + "=" + m_targetKeyVal
                                                         + " status " + m_statusKey);
    }
}
