/*
 * Base for web service client security contexts. It holds a client policy and a map of named
 * security parameters. Subclasses implement bind and use the helpers here to copy parameters and
 * credentials into a request context map; all the helpers skip null values. bindStoreContext
 * writes key and trust store settings into that map too, not into JVM-wide system properties.
 * getPolicyConfig turns the policy name into a small policy-reference XML element, except for
 * NONE, BASIC_AUTHENTICATION and DIGEST_AUTHENTICATION.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.CSFKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** 
 *  This class is used as the security context for the web service client.
 */
public abstract class SecurityToken implements FetchletSecurityQueryProperty {

	/**
	 * Stripped by getSecurityPolicy after lowercasing, so the prefix matches in any case.
	 */
	protected static final String POLICY_PREFIX = "policy:";
	protected WebServiceClientPolicy policy;
	/**
	 * Typed as Object, but getSecurityParameter casts to String, so a non-String placed through
	 * the live map reference throws ClassCastException there.
	 */
	protected Map<String, Object> securityParameters = new HashMap<String, Object>();
	
	/**
	 * Sets the mapping of security parameter and value; null or empty values are ignored.
	 * @param key the name of the security parameter
	 * @param value the value of the associated security parameter
	 */
	public void setSecurityParameter(String key, String value) {
		// An empty value is dropped rather than stored, so it never clears an earlier non-empty
		// value for the same key.
		if (value == null || value.equalsIgnoreCase("")) {
			return;
		}
		securityParameters.put(key, value);
	}
	
	/**
	 * Returns the mapping of security parameter and value.
	 * @param key the name of the security parameter that has been
	 * mapped to a value.
	 */
	public String getSecurityParameter(String key) {
		if (securityParameters.containsKey(key)) {
			return (String)securityParameters.get(key);
		}
		return null;
	}
	
	/**
	 * Returns a reference to the map of all security parameters.
	 * @return Map<String,Object> reference to map of security parameter name vs the corresponding value.
	 */
	public Map<String, Object> getSecurityParameters() {
		// This is the live map, not a copy, so the caller's changes alter what
		// bindSecurityParameters binds.
		return securityParameters;
	}

	/**
	 * Sets the oracle client security policy.
	 * @param policy the security policy.
	 */
	protected void setSecurityPolicy(WebServiceClientPolicy policy) {
		this.policy = policy;
	}
	/**
	 * Returns the security policy.
	 * @return WebServiceClientPolicy the security policy.
	 */
	public WebServiceClientPolicy getPolicyScheme() {
		return policy;
	}
	
	/**
	 * Returns the security policy for runtime use.
	 * @return String the security policy.
	 */
	public String getSecurityPolicy() {
		// Requires the policy to be set, otherwise this throws NullPointerException. Example: a
		// toString of "Policy:Abc" becomes "abc".
		String p = policy.toString().toLowerCase();
		if (p.startsWith(POLICY_PREFIX)) {
			p = p.substring(POLICY_PREFIX.length());
		}
		return p;
	}

	/**
	 * Parses the string and returns a DOM document.
	 * @param string the string to parse.
	 * @return Document a DOM document.
	 * @throws ParserConfigurationException, IOException, SAXException
	 */
  	private Document parse(String string) throws
   			ParserConfigurationException, 
   			IOException, 
   			SAXException 
   	{
  		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace handling is off, which matches the unprefixed XML built by getPolicyConfig.
		factory.setNamespaceAware(false);
		DocumentBuilder parser = factory.newDocumentBuilder();
	
		return parser.parse(new InputSource(new StringReader(string)));
   	   
   	}
  	
    // Binds the client policy configuration.
	protected Element getPolicyConfig() 
		throws ParserConfigurationException, IOException, SAXException 
	{
		// Callers receive null for these three policies and must handle it.
		if (policy == WebServiceClientPolicy.NONE
				|| policy == WebServiceClientPolicy.BASIC_AUTHENTICATION
				|| policy == WebServiceClientPolicy.DIGEST_AUTHENTICATION)
			return null;
		
		String policyXML = "<oracle-webservice-clients><webservice-client><port-info><policy-references>"
			+ "<policy-reference uri=\"";
		
		// The policy name is inserted as-is into the uri attribute. It must not contain characters
		// that need XML escaping, or parsing fails with SAXException.
		policyXML += getSecurityPolicy() 
			+ "\" category=\"security\"/></policy-references></port-info></webservice-client></oracle-webservice-clients>";
		
		return this.parse(policyXML).getDocumentElement();
	}
	
	// Binds security context name/value pairs.
	protected void bindSecurityParameters(Map<String, Object> ctx) {
		Map<String,Object> sp = getSecurityParameters();
		// Entries with null values are skipped by bindSecurityContext.
		for (String key : sp.keySet()) {
			Object value = sp.get(key);
			bindSecurityContext(ctx, key, value);
		}
	}
	
	// Binds an alias credential or csf credential as a security context.
	protected void bindAliasCredential(Map<String, Object> ctx, String[] property, QueryCredential credential) {
		// The property array supplies context key names: [1] alias and [2] password for an
		// AliasCredential, [0] the CSF key otherwise. Any other credential type is cast to
		// CSFKeyCredential and throws ClassCastException.
		if(credential == null) return;
		if(credential instanceof AliasCredential) {
			bindSecurityContext(ctx, property[1], ((AliasCredential) credential).getAlias());
			bindSecurityContext(ctx, property[2], ((AliasCredential) credential).getPassword());
		} else {
			bindSecurityContext(ctx, property[0], ((CSFKeyCredential) credential).getCSFKey());
		}
	}
	
	// Binds security context name/values pairs.
	protected void bindSecurityContext(Map<String, Object> ctx, String name, Object value) {
      	// A null value leaves any existing entry under that name untouched.
      	if ((value == null)) {
      		return;
      	}
      	
      	// The value goes in as a log record parameter, and the message has no {0} placeholder, so
      	// the standard java.util.logging formatters do not print it.
      	RequestContext.getInstance().getLogger().log(Level.FINE, "Binding security context ==> " + name + " : ", value);//$NON-NLS-1$  //$NON-NLS-2$
      	ctx.put(name, value);
	}
	protected void bindJVMContext(String name, String value) {
		if (value == null) {
			return;
		}
		RequestContext.getInstance().getLogger().log(Level.FINE, "Binding security context ==> " + name + " : ", value);
		// System properties are process-wide. The setting affects every later SSL use in the JVM
		// and is not undone after the request.
		System.setProperty(name, value);
	}
	
	protected void bindStoreContext(Map<String, Object> ctx, boolean trustStore, StoreCredential storeCredential) {
		if(storeCredential == null) {
			return;
		}
		// The flag chooses the trustStore or the keyStore property family. Null fields are
		// skipped, so earlier context values for them remain.
		if(trustStore) {
			bindSecurityContext(ctx, "javax.net.ssl.trustStore", storeCredential.getLocation());
			bindSecurityContext(ctx, "javax.net.ssl.trustStoreType", storeCredential.getType());
			bindSecurityContext(ctx, "javax.net.ssl.trustStorePassword", storeCredential.getPassword());
		} else {
			bindSecurityContext(ctx, "javax.net.ssl.keyStore", storeCredential.getLocation());
			bindSecurityContext(ctx, "javax.net.ssl.keyStoreType", storeCredential.getType());
			bindSecurityContext(ctx, "javax.net.ssl.keyStorePassword", storeCredential.getPassword());
		}
	}
	
	// Binds all the security context -- must be overridden by subclasses.
	public abstract void bind(Map<String, Object> ctx) throws Exception;
}
