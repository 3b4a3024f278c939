/*
 * Raised when a discovery configuration file cannot be read or is not a discovery configuration.
 */
package oracle.sysman.gcagent.discovery.util;

public class DiscoveryConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public DiscoveryConfigParserException(String message) {
		super(message);
	}

	public DiscoveryConfigParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
