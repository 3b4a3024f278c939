/*
 * A select list of an HTML form: the option values by their shown text, so a value recorded for a
 * later step as the shown text is posted as the option's value.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.LinkedHashMap;

public class FormSelect
{
	private String name;
	private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
	
	public FormSelect(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void addOption(String text, String value) {
		options.put(text, value);
	}
	
	/**
	 * The option value for the given shown text or value; null when the select has no such option.
	 */
	public String getValue(String textOrValue) {
		if (options.containsKey(textOrValue)) {
			return options.get(textOrValue);
		}
		return options.containsValue(textOrValue) ? textOrValue : null;
	}
}
