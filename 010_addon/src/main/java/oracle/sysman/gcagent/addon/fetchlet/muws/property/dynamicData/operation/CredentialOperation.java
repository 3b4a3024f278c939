/*
 * Resolves a valueRef of the form credentialSet.property against the supplied credentials, then
 * replaces matches of pattern in the target property with that credential value, using the
 * inherited replaceAll.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.DynamicDataException;

public class CredentialOperation extends BaseOperation implements DynamicDataOperation {

	@Override
	public String invoke(Properties properties, Map<String, Credential> credentials, String targetProperty, String valueRef, Map<String, String> parameters, String pattern) throws DynamicDataException {
		
		// Example: "db.password" gives set "db" and property "password". "db" alone and "a.b.c"
		// are both rejected.
		String[] credComp = valueRef.split("\\."); 
		if(credComp.length != 2) {
			throw new DynamicDataException("Unsupported valueRef format: "+valueRef);
		}
		
		String credSet = credComp[0];
		String credProperty = credComp[1];
		
		Credential cred = credentials.get(credSet);
		if(cred == null) {
			throw new DynamicDataException("CredentialSet not found: " + credSet);
		}
		// A property missing from the credential leaves value null, and that null is passed to
		// replaceAll unchanged.
		String value = cred.getProperties().getProperty(credProperty);
		targetProperty = replaceAll(targetProperty, pattern, value);
		// The credential value itself is not logged
		RequestContext.getInstance().getLogger().log(Level.INFO, "Dynamic Data: replaced ["+pattern+"] with [****] in "+CredentialOperation.class.getSimpleName());
		return targetProperty;
	}
}
