/*
 * The HTTP proxy of a transaction: host, port, its authentication and the hosts that are reached
 * without it (matched by substring).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

public class ProxyInfo
{
	private String host;
	private int httpPort;
	private AuthenticationInfo authenticationInfo;
	private ArrayList<String> ignoreProxyFor;
	
	public ProxyInfo(String host, int httpPort, AuthenticationInfo authenticationInfo, ArrayList<String> ignoreProxyFor) {
		this.host = host;
		this.httpPort = httpPort;
		this.authenticationInfo = authenticationInfo;
		this.ignoreProxyFor = ignoreProxyFor;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getHTTPPort() {
		return httpPort;
	}
	
	public AuthenticationInfo getAuthenticationInfo() {
		return authenticationInfo;
	}
	
	public ArrayList<String> getIgnoreProxyFor() {
		return ignoreProxyFor;
	}
}
