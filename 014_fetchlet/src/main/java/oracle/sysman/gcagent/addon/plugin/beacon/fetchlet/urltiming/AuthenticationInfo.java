/*
 * User, password and realm for HTTP basic authentication of a step or of the proxy.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class AuthenticationInfo
{
	private String realm;
	private String user;
	private String password;
	
	public AuthenticationInfo(String realm, String user, String password) {
		this.realm = realm;
		this.user = user;
		this.password = password;
	}
	
	public String getRealm() {
		return realm;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
}
