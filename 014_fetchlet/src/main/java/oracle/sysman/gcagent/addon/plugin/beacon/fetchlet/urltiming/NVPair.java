/*
 * A name and a value of a transaction definition, such as a constant that the fetchlet stores as a
 * context variable before the first step is played.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class NVPair
{
	private String name;
	private String value;
	
	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
