/*
 * Represents a metric request against a REST endpoint. It registers the REST and token property
 * keys on top of the parent's keys. It then offers typed accessors that read each value from the
 * context and convert it: boolean flags, integer timeouts with fallbacks, and token enums built by
 * their get factories. getDispatcher hands this request and a security token to
 * WebServiceProxyClientFactory, so the dispatcher is built from these settings.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessTokenTypeNotSupportedException;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AuthorizationGrantType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AuthorizationGrantTypeNotSupportedException;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrierNotSupportedException;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MessageDispatcher;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MetricRequest;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SecurityToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.dispatch.WebServiceProxyClientFactory;

public class RSMetricRequest extends MetricRequest implements RSMetricQueryProperty{
	/**
	 * 60 * 1000 = 60000, the last fallback connect timeout when neither the context property nor
	 * the JVM property holds a parseable integer.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;
	/**
	 * Names a JVM system property that can replace the 60000 default for every request in the
	 * process.
	 */
	private static final String JVM_CONNECT_TIMEOUT_PROPERTY = "RESTFetchletConnectTimeout";
	@Override
	protected void initPropertyMap(){
		// Calls super first so the parent's keys are registered together with the REST keys added
		// below.
		super.initPropertyMap();
		addProperty(PROPERTY_BASE_URI);
		addProperty(PROPERTY_REQUEST_ELEMENT_PAYLOAD);
		addProperty(PROPERTY_REQUEST_METADATA);
		addProperty(PROPERTY_COOKIE);
		// Security
		addProperty(PROPERTY_TOKEN_CARRIER); 
		addProperty(PROPERTY_TOKEN_REQUEST); 
		addProperty(PROPERTY_TOKEN_NAME); 	
		addProperty(PROPERTY_TOKEN_ID);	
		addProperty(PROPERTY_TOKEN_TYPE);	
		addProperty(PROPERTY_REFRESH_TOKEN);
		addProperty(PROPERTY_TOKEN_SERVICE_URL);
		addProperty(PROPERTY_AUTHORIZATION_GRANT_TYPE);
		addProperty(PROPERTY_TOKEN_FETCH_EXPR);
		addProperty(PROPERTY_OAUTH2_JWT_ALGORITHM);
		addProperty(PROPERTY_OAUTH2_JWT_CLAIMSET);
		addProperty(PROPERTY_ENABLE_STREAMING);
		// These two keys are written as literal strings because RSMetricQueryProperty has no
		// constants for them.
		addProperty("KeyStoreCredential");
		addProperty("SignatureKeyCredential");
		addProperty(PROPERTY_CONNECT_TIMEOUT);
		addProperty(PROPERTY_READ_TIMEOUT);
		addProperty(PROPERTY_CUSTOM_HEADER);
	}
	
	public String getBaseURI(){
		return getContextProperty(PROPERTY_BASE_URI);
	}
	
	public String getRequestElementPayload(){
		return getContextProperty(PROPERTY_REQUEST_ELEMENT_PAYLOAD);
	}
	
	public String getRequestMetadata(){
		return getContextProperty(PROPERTY_REQUEST_METADATA);
	}
	/**
	 * Returns True if SSL mode is used
	 * @return boolean
	 */
	public boolean isSSLEnabled(){
		String baseURI = getBaseURI();
		if(baseURI == null)
			return false;
		else if (baseURI.toLowerCase().startsWith("https:"))
			return true;
		else
			return false;
	}
	public String getCookie(){
		return getContextProperty(PROPERTY_COOKIE);
	}
	public boolean isAuthTokenRequest(){
		// The value must be "true" after trimming, ignoring case. Null, blank or any other text
		// such as "yes" gives false.
		String value = getContextProperty(PROPERTY_TOKEN_REQUEST);
		if(value != null && value.trim().equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	public boolean refreshTokenFromResponse(){
		String value = getContextProperty(PROPERTY_REFRESH_TOKEN);
		if(value != null && value.trim().equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	
	// Security Related
	
	public TokenCarrier getAuthTokenCarrier() throws TokenCarrierNotSupportedException{
		// The raw string, even null, goes straight to TokenCarrier.get, and an unsupported value
		// throws. The same holds for the token type and grant type getters.
		return TokenCarrier.get(getContextProperty(PROPERTY_TOKEN_CARRIER));
	}
	public AccessTokenType getAuthTokenType() throws AccessTokenTypeNotSupportedException{
		return AccessTokenType.get(getContextProperty(PROPERTY_TOKEN_TYPE));
	}
	public String getAuthTokenName(){
		return getContextProperty(PROPERTY_TOKEN_NAME);
	}
	public String getAuthTokenID(){
		return getContextProperty(PROPERTY_TOKEN_ID);
	}
	public AuthorizationGrantType getAuthorizationGrantType() throws AuthorizationGrantTypeNotSupportedException{
		return AuthorizationGrantType.get(getContextProperty(PROPERTY_AUTHORIZATION_GRANT_TYPE));
	}
	public String getTokenFetchExpr(){
		return getContextProperty(PROPERTY_TOKEN_FETCH_EXPR);
	}
	
	public String getTokenServiceURL(){
		return getContextProperty(PROPERTY_TOKEN_SERVICE_URL);
	}
	

	  /**
	   * returns true if streaming is enabled
	   * 
	   * @return boolean (default = false)
	   */
	  public boolean useStreaming ()
	  {
	    String streamingEnabled = getContextProperty (RSMetricQueryProperty.PROPERTY_ENABLE_STREAMING);
	    // Null or blank becomes "false". Boolean.parseBoolean does not trim, so " true" with a
	    // leading space also gives false.
	    if (streamingEnabled == null || streamingEnabled.trim ().length () == 0)
	      streamingEnabled = "false";
	    return Boolean.parseBoolean (streamingEnabled);
	  }
      
      private int getDefaultConnectTimeout(){
		  try{
			  // If the JVM property is missing, blank or not an integer (for example "1m"), the
			  // method returns 60000.
			  String value = System.getProperty(JVM_CONNECT_TIMEOUT_PROPERTY);
		      if(value == null || value.trim().length() == 0)
		    	  return DEFAULT_CONNECT_TIMEOUT;
		      else
		    	  return Integer.parseInt(value);
		  }catch(NumberFormatException nfe){
			  return DEFAULT_CONNECT_TIMEOUT;
		  }
      }
      
      public int getConnectTimeout(){
    	  try{
		      // The request's own value wins, then the JVM property, then 60000. For example,
		      // ConnectTimeout="abc" with RESTFetchletConnectTimeout="30000" gives 30000. The
		      // value is not trimmed, so " 5000" fails to parse and falls back.
		      String value = getContextProperty(PROPERTY_CONNECT_TIMEOUT);
		      if(value == null || value.trim().length() == 0)
		    	  return getDefaultConnectTimeout();
		      else
		    	  return Integer.parseInt(value);
    	  }catch(NumberFormatException nfe){
    		  return getDefaultConnectTimeout();
    	  }
      }
      
      public int getReadTimeout(){
    	  try{
		      // There is no JVM or fixed default here. A missing, blank or unparseable read
		      // timeout gives -1, which marks the value as unset.
		      String value = getContextProperty(PROPERTY_READ_TIMEOUT);
		      if(value == null || value.trim().length() == 0)
		    	  return -1;
		      else
		    	  return Integer.parseInt(value);
    	  }catch(NumberFormatException nfe){
    		  return -1;
    	  }
      }
      
      public String getCustomHeader(){
    	  // Returned as stored, with no parsing or splitting.
    	  return getContextProperty(PROPERTY_CUSTOM_HEADER);
      }
	
	
	 
	/**
	 * Returns the message dispatcher for this request
	 */
	@Override
	public MessageDispatcher getDispatcher(SecurityToken securityToken){
		// Passes the whole request so the factory can read the URI, token and timeout settings
		// through the accessors above.
		return WebServiceProxyClientFactory.getProxyClient(this, securityToken);
	}
	
}
