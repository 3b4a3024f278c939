/*
 * One named input of a discovery module, e.g. HOME_DIR=/u01/app; the discovery fetchlet hands it to
 * the module's script as an environment variable or on its standard input.
 */
package oracle.sysman.gcagent.discovery.util;

public class ParamValue {
	private final String paramName;
	private final String paramValue;

	public ParamValue(String paramName, String paramValue) {
		this.paramName = paramName;
		this.paramValue = paramValue;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamValue() {
		return paramValue;
	}
}
