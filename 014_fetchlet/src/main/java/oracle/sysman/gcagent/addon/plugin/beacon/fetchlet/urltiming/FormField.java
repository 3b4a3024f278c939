/*
 * A named input of an HTML form with its value (hidden fields carry session state that later
 * steps post back).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class FormField extends NVPair
{
	public FormField(String name, String value) {
		super(name, value);
	}
}
