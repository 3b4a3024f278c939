/*
 * Builds the SecurityAssertion that authenticates an outgoing web-service request, using the query
 * properties and a map of named credentials. The AuthorizationGrantType property chooses which
 * assertion class is built. Each branch reads properties that name credential sets, resolves them
 * against the map, and passes aliases, passwords or keys into the assertion's constructor. The two
 * OAuth2 grants also take an optional scope. The JWT branch chooses its key material from the
 * signing algorithm.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.auth.token;

import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.SecretKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;
import oracle.sysman.emInternalSDK.muws.common.util.CryptoUtil;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.HTTPAuthScheme;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AuthorizationGrantType;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.CryptographicAlgorithm;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.TokenCarrier;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.nimbula.OracleNimbulaCredentials;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2.ClientCredentials;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2.JSONWebToken;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.oauth2.ResourceOwnerPasswordCredentials;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.webcenter.WebCenterCredentials;
import oracle.sysman.emInternalSDK.webservices.rs.auth.token.websession.WebTokenAssertion;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.WebServiceClientPolicy;

public class SecurityAssertionMapper
{
	/**
	 * Returns null when the grant type text is present but matches none of the six handled types,
	 * because assertion is never reassigned. A missing, empty or whitespace-only grant type throws
	 * MissingParameterException before anything else is read.
	 */
	public static SecurityAssertion getSecurityAssertion(Map<String, Credential> credentials, Properties queryProperties) throws Exception {
		SecurityAssertion assertion = null;
		String grantTypeStr = queryProperties.getProperty("AuthorizationGrantType");
		if(grantTypeStr!= null && grantTypeStr.trim().length() != 0){
			RequestContext.getInstance().getLogger().log(Level.INFO, "Creating SecurityAssertion for grant type: "+grantTypeStr);
			// The lookup receives the value exactly as read. The trim above is used only for the
			// blank test.
			AuthorizationGrantType grantType = AuthorizationGrantType.get(grantTypeStr);
			if(grantType == AuthorizationGrantType.OAUTH2_CLIENT_CREDENTIALS_GRANT){
				// The OAuth2ClientCredential property holds the name of a credential set, not the
				// credential itself. getCredential resolves that name and throws if either the
				// property or the map entry is absent. The cast requires the entry to be an
				// AliasCredential.
				AliasCredential clientCred = (AliasCredential)getCredential("OAuth2ClientCredential", credentials, queryProperties);
				RequestContext.getInstance().getLogger().log(Level.INFO, "Loading OAuth2ClientCredential "+(clientCred == null?"[NULL] failed":"successfully"));				
				SecurityAssertion clientCreds = new ClientCredentials(clientCred.getAlias(), clientCred.getPassword());
				// Only the two OAuth2 password-style grants receive a scope. The Nimbula, IDC,
				// web-session and JWT assertions are returned without one.
				setScope(queryProperties, clientCreds);
				return clientCreds;
			}
			else if(grantType == AuthorizationGrantType.OAUTH2_RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT){
				AliasCredential clientCred = (AliasCredential)getCredential("OAuth2ClientCredential", credentials, queryProperties);
				RequestContext.getInstance().getLogger().log(Level.INFO, "Loading OAuth2ClientCredential "+(clientCred == null?"[NULL] failed":"successfully"));
				// This grant needs two separately named sets: the client's alias and password,
				// then the resource owner's. Both are resolved before construction, so a missing
				// owner set fails even when the client set loaded.
				AliasCredential resourceOwnerCred = (AliasCredential)getCredential("OAuth2ResourceOwnerCredential", credentials, queryProperties);
				RequestContext.getInstance().getLogger().log(Level.INFO, "Loading OAuth2ResourceOwnerCredential "+(resourceOwnerCred == null?"[NULL] failed":"successfully"));
				SecurityAssertion resOwnerPasswdCreds = new ResourceOwnerPasswordCredentials(clientCred.getAlias(),  clientCred.getPassword(), resourceOwnerCred.getAlias(), resourceOwnerCred.getPassword());
				setScope(queryProperties, resOwnerPasswdCreds);
				return resOwnerPasswdCreds;
			}
			else if(grantType == AuthorizationGrantType.ORACLE_NIMBULA_AUTHORIZATION_GRANT){
				// The Nimbula and IDC branches both read the same UserCredential set. They differ
				// only in the assertion class they build.
				AliasCredential userCred = (AliasCredential)getCredential("UserCredential", credentials, queryProperties);
				RequestContext.getInstance().getLogger().log(Level.INFO, "Loading UserCredential "+(userCred == null?"[NULL] failed":"successfully"));
				return new OracleNimbulaCredentials(userCred.getAlias(), userCred.getPassword());
			}
			else if(grantType == AuthorizationGrantType.ORACLE_IDC_TOKEN_AUTHORIZATION_GRANT){
				AliasCredential userCred = (AliasCredential)getCredential("UserCredential", credentials, queryProperties);
				RequestContext.getInstance().getLogger().log(Level.INFO, "Loading UserCredential "+(userCred == null?"[NULL] failed":"successfully"));
				return new WebCenterCredentials(userCred.getAlias(), userCred.getPassword());
			}
			else if(grantType == AuthorizationGrantType.WEB_SESSION_AUTHENTICATION){
				return getWebTokenAssertion(credentials, queryProperties);
			}
			else if(grantType == AuthorizationGrantType.OAUTH2_JWT_BEARER_GRANT){
				return createJWT(credentials, queryProperties);
			}
		}else{
			throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "AuthorizationGrantType");
		}
		return assertion;
	}
	
	/**
	 * The user credential is resolved first, so a missing credential set fails before any of the
	 * required-property checks below. SecurityPolicy is optional. When it is absent, or equals
	 * NONE ignoring case, authScheme stays null. RequestElementPayload is optional and is passed
	 * as null when unset.
	 */
	public static WebTokenAssertion getWebTokenAssertion(Map<String, Credential> credentials, Properties queryProperties) throws Exception{
		AliasCredential userCred = (AliasCredential)getCredential("UserCredential", credentials, queryProperties);
		RequestContext.getInstance().getLogger().log(Level.INFO, "Loading UserCredential for "+AuthorizationGrantType.WEB_SESSION_AUTHENTICATION+" "+(userCred == null?"[NULL] failed":"successfully"));
		HTTPAuthScheme authScheme = null;
		if(queryProperties.containsKey("SecurityPolicy")){
			// The value is trimmed before both the NONE comparison and the scheme lookup. For
			// example, " none " counts as NONE and leaves authScheme null.
			String value = queryProperties.getProperty("SecurityPolicy").trim();
			if(!value.equalsIgnoreCase(WebServiceClientPolicy.NONE.toString()))
				authScheme = HTTPAuthScheme.get(value);
		}
		if(!queryProperties.containsKey("RequestMetadata"))
			throw new Exception("Missing query property: RequestMetadata");
		if(!queryProperties.containsKey("AuthTokenName"))
			throw new Exception("Missing query property: AuthTokenName");
		if(!queryProperties.containsKey("AuthTokenCarrier"))
			throw new Exception("Missing query property: AuthTokenCarrier");
		// Only the carrier value is trimmed. AuthTokenName and RequestMetadata are passed to the
		// constructor exactly as stored.
		TokenCarrier carrier = TokenCarrier.get(queryProperties.getProperty("AuthTokenCarrier").trim());
		return new WebTokenAssertion(authScheme, userCred.getAlias(), userCred.getPassword()
				, queryProperties.getProperty("AuthTokenName")
				, carrier
				, null
				, queryProperties.getProperty("RequestMetadata")
				, queryProperties.getProperty("RequestElementPayload"));
	}

	/**
	 * Performs a two-step lookup: the property value is a key into the credentials map. For
	 * example, with UserCredential=hostCreds it returns credentials.get("hostCreds"). It throws
	 * MissingParameterException when the property is unset or the map has no entry under that
	 * name.
	 */
	private static Credential getCredential(String credSetName, Map<String, Credential> credentials, Properties queryProperties) throws Exception{
		String credSet = queryProperties.getProperty(credSetName);
		if(credSet == null){
			throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, credSetName);
		}else{
			Credential cred = credentials.get(credSet);
			if(cred == null)
				throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "Credentials is not set for '"+credSetName+"''");
			return cred;
		}
	}	

	/**
	 * A missing or blank OAuth2JWTAlgorithm throws MissingParameterException. An unrecognised name
	 * throws InvalidAlgorithmParameterException. The claim set may be null and is passed through
	 * unchanged.
	 */
	private static SecurityAssertion createJWT(Map<String, Credential> credentials, Properties queryProperties) throws Exception{

		String claimSet = queryProperties.getProperty("OAuth2JWTClaimSet");
		String algName = queryProperties.getProperty("OAuth2JWTAlgorithm");
		if(algName != null && algName.trim().length() != 0){
			// Unlike the grant type, the algorithm name is trimmed before lookup.
			CryptographicAlgorithm alg = CryptographicAlgorithm.get(algName.trim());
			if(alg == null){
				throw new InvalidAlgorithmParameterException("Unsupported algorithm: "+algName);
			}
			// The token is created before the key material is known, so each branch below attaches
			// its key to this same object.
			JSONWebToken jwt = new JSONWebToken(null, alg, null, claimSet);
			if(alg == CryptographicAlgorithm.SHA256withRSA || alg == CryptographicAlgorithm.SHA256withECDSA){
				// Both property names must be present to take this branch. Each named set is then
				// resolved through getCredential, which throws when the map has no entry for it.
				if(queryProperties.containsKey("KeyStoreCredential") && queryProperties.containsKey("SignatureKeyCredential")){
					StoreCredential keystoreCred = (StoreCredential)getCredential("KeyStoreCredential", credentials, queryProperties);
					RequestContext.getInstance().getLogger().log(Level.INFO, "Loading KeyStoreCredential "+(keystoreCred == null?"[NULL] failed":"successfully"));
					AliasCredential signingKey = (AliasCredential)getCredential("SignatureKeyCredential", credentials, queryProperties);
					RequestContext.getInstance().getLogger().log(Level.INFO, "Loading SignatureKeyCredential "+(signingKey == null?"[NULL] failed":"successfully"));

					// The StoreCredential supplies the keystore's location and type. The
					// AliasCredential's alias and password select and unlock the private key
					// inside that keystore.
					PrivateKey privateKey = CryptoUtil.getPrivateKey(keystoreCred.getLocation(), keystoreCred.getType(), signingKey.getAlias(), signingKey.getPassword());
					jwt.setPrivateKey(privateKey);
				}else{
					String err = "Credentials, KeyStoreCredential and SignatureKeyCredential, are required for algorithm "+alg.getName();
					throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, err);
				}
			}else if(alg == CryptographicAlgorithm.HmacSHA256){
				// An HMAC signature takes a shared secret from a SecretKeyCredential instead of a
				// keystore entry.
				if(queryProperties.containsKey("SecretKeyCredential")){

					SecretKeyCredential secretKey = (SecretKeyCredential)getCredential("SecretKeyCredential", credentials, queryProperties);
					RequestContext.getInstance().getLogger().log(Level.INFO, "Loading SecretKeyCredential "+(secretKey == null?"[NULL] failed":"successfully"));
					jwt.setSecretKey(secretKey.getKey());
				}else{
					String err = "Credential, SecretKeyCredential, is required for algorithm "+alg.getName();
					throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, err);
				}
			}
			// Any recognised algorithm other than the three handled above reaches this return with
			// no key attached.
			return jwt;
		}else{
			throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "OAuth2JWTAlgorithm");
		}
	}
	
	/**
	 * Sets the scope only when AuthorizationScope is neither null nor empty. A value of " " is not
	 * empty, so it is passed on untrimmed.
	 */
	private static void setScope(Properties queryProperties,
			SecurityAssertion creds) {
		String scope = queryProperties.getProperty("AuthorizationScope");
		if(scope != null && !scope.isEmpty()){
			creds.setScope(scope);
		}
		
	}
}
