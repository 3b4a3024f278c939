/*
 * Keeps one shared TMProxy per host:port pair for the HTTPClient library, along with Basic proxy
 * credentials and a process-wide don't-proxy-for list. Instances come only from generateProxy,
 * which checks its input and then finds or creates the registry entry under a lock. setExclusions
 * hands each distinct pattern to HTTPConnection.dontProxyFor once. Because instances are shared,
 * credentials or a target set through one caller are seen by every holder of the same host and
 * port.
 */
package oracle.sysman.emSDK.agent.comm;

import HTTPClient.AuthorizationInfo;
import HTTPClient.HTTPConnection;
import HTTPClient.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.StringUtils;

public class TMProxy
{
	public String getHost ()
	{
		return m_host;
	}

	public int getPort ()
	{
		return m_port;
	}

    public String getUser ()
    {
        return m_user;
    }

	/**
	 * Hashes the host alone, which stays consistent with equals because equal proxies share a
	 * host. Proxies on the same host with different ports share a hash bucket but are still told
	 * apart by equals.
	 */
	@Override
	public int hashCode ()
	{
		return m_host.hashCode();
	}

	@Override
	public boolean equals (Object o)
	{
		if(o instanceof TMProxy)
			return m_host.equals(((TMProxy)o).m_host)
				   && m_port == ((TMProxy)o).m_port;
		else
			return false;
	}

	@Override
	public String toString ()
	{
		return id (m_host,m_port);
	}

    /**
     * The registry key is host plus port, so ("proxy", 80) becomes "proxy:80". The lock on
     * s_proxies means concurrent callers for the same pair always get the same instance.
     */
    public static TMProxy generateProxy (String host, int port)
    {
        if (StringUtils.isEmpty (host))
            throw new IllegalArgumentException ("host isEmpty");
		if (port <= 0)
            throw new IllegalArgumentException (String.format ("port(%d) <= 0",port));

		// get or create
		String id = id (host,port);

		TMProxy proxy;

		synchronized (s_proxies)
		{
			if((proxy=s_proxies.get(id))==null)
			{
				proxy=new TMProxy (host,port);

				s_proxies.put (id,proxy);
			}
		}
		return proxy;
	}

	/**
	 * Credentials are applied only when both the user and the password are non-null, and a null
	 * realm is normalised first. Since the instance is shared, new credentials replace those that
	 * any earlier caller set for that host and port.
	 */
	public static TMProxy generateProxy (
		String host,
		int port,
		String realm,
		String user,
		String password)
    {
		TMProxy proxy = generateProxy (host,port);

        if (user != null && password != null)
            proxy.setAuthentication (StringUtils.nonNullString (realm),user,password);
        else
		{
			Logger logger = LoggerFactory.getLogger (TMProxy.class);
           	   if (logger.isDebugEnabled())
               		logger.debug ("no authentication details supplied");
		}

		return proxy;
	}

	/**
	 * The input is trimmed, and null or blank input is ignored. A pattern is recorded in
	 * s_exclusions only after dontProxyFor accepts it, so one rejected with a ParseException is
	 * logged and tried again on a later call, while one already accepted is never sent twice.
	 */
	public static void setExclusions (String exclusions)
	{
		String dontProxyFor = null;

		// ensure string is non-null & non-blank
		if (!StringUtils.isEmpty (exclusions))
			if (!(dontProxyFor=exclusions.trim()).isEmpty ())
				;
			else dontProxyFor = null;

		if (dontProxyFor != null)
			synchronized (TMProxy.class)
				{
					Logger l = LoggerFactory.getLogger (TMProxy.class);

					boolean present = false;

					if (s_exclusions != null)
						present = s_exclusions.contains(dontProxyFor);

					if (!present)
						try
						{
							l.info (String.format ("appending \"%s\" to don't-proxy-for",dontProxyFor));

							HTTPConnection.dontProxyFor (dontProxyFor);

							s_exclusions.add (dontProxyFor);
						}
						catch (ParseException px)
						{
							l.error (String.format("invalid don't-proxy-for: %s",dontProxyFor),px);
						}

					if (present && l.isDebugEnabled())
						l.debug (
							String.format (
								"don't-proxy-for \"%s\" is already present in %s",
								dontProxyFor,
								s_exclusions));
				}
    }

	public TargetID getTarget ()
	{
		return m_target;
	}

	public void setTarget (TargetID target)
	{
		m_target = target;
	}

	private TMProxy (String host, int port)
	{
		assert host != null;
		assert port > 0;

		m_host = host;
		m_port = port;
	}

	private static String id (String host, int port)
	{
		assert !StringUtils.isEmpty(host);
		assert port > 0;

		return new StringBuilder(host).append(':').append(port).toString();
	}

    /**
     * The first call always applies because m_realm starts as null. Later calls re-register only
     * when the realm, the user or the password differs, and re-registering adds a Basic
     * authorization entry for this host and port to HTTPClient's AuthorizationInfo.
     */
    private synchronized void setAuthentication (
		String realm, String user, String password)
    {
        assert realm != null;
        assert user != null;
        assert password != null;

        boolean apply = true;

        if (m_realm != null)
            apply = !realm.equals (m_realm) ||
					!user.equals (m_user) ||
					!password.equals (m_password);

        if (apply)
		{
			Logger logger = LoggerFactory.getLogger (TMProxy.class);

            if (logger.isDebugEnabled())
			{
                logger.debug (
                    String.format ("setting proxy authentication, realm: %s, username: %s",
                        realm,
                        user));
			}
            m_realm = realm;
            m_user = user;
            m_password = password;

			// add the credentials
            AuthorizationInfo.addBasicAuthorization (
                m_host, m_port, m_realm, m_user, m_password);
        }
    }
    
    /**
     * Registry keyed by "host:port" and guarded by its own lock, so it keeps every proxy alive for
     * the life of the class.
     */
    private static final Map<String,TMProxy> s_proxies=new HashMap<String,TMProxy>();
    private static final Set<String> s_exclusions=new HashSet<String>();

	private final String m_host;
	private final int m_port;

	private String m_realm;
	private String m_user;
	private String m_password;

	private TargetID m_target;
}
