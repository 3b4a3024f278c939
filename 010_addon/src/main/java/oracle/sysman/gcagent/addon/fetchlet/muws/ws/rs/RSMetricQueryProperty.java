/*
 * Holds the string keys under which a REST metric query's settings are read from its context, plus
 * display descriptions for a few of them. It extends the metric query, fetchlet security and
 * metric type definition interfaces, so an implementing class sees all of their keys and these
 * REST keys as one set of constants.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs;

import oracle.sysman.gcagent.addon.fetchlet.muws.MetricTypeDefinitionProperty;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MetricQueryProperty;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.FetchletSecurityQueryProperty;

public interface RSMetricQueryProperty extends MetricQueryProperty,
		FetchletSecurityQueryProperty, MetricTypeDefinitionProperty {
	// REST WebService Connection Information
	public final static String PROPERTY_BASE_URI = "BaseURI";
	/**
	 * Only the base URI, request metadata and request element payload keys have a matching
	 * description constant here.
	 */
	public final static String DESC_BASE_URI = "Resource Base URI";
	public final static String PROPERTY_REQUEST_METADATA = "RequestMetadata";
	public final static String DESC_REQUEST_METADATA = "Request Metadata";
	
	public final static String PROPERTY_REQUEST_ELEMENT_PAYLOAD = "RequestElementPayload";
	public final static String DESC_REQUEST_ELEMENT_PAYLOAD = "Request Element Payload";
	public final static String PROPERTY_COOKIE = "Cookie";
	/**
	 * These keys describe how an auth token is requested, named, typed, carried and extracted;
	 * RSMetricRequest turns the carrier, type and grant type values into enums.
	 */
	public final static String PROPERTY_TOKEN_SERVICE_URL = "AuthTokenServiceURL";
	public final static String PROPERTY_TOKEN_ID = "AuthTokenID";
	public final static String PROPERTY_TOKEN_REQUEST = "AuthTokenRequest";
	public final static String PROPERTY_AUTHORIZATION_GRANT_TYPE = "AuthorizationGrantType";
	public final static String PROPERTY_TOKEN_TYPE = "AuthTokenType";
	/**
	 * RSMetricRequest treats this key as a flag that is on only when its value is "true", ignoring
	 * case and surrounding spaces.
	 */
	public final static String PROPERTY_REFRESH_TOKEN = "RefreshAuthTokenFromResponse";
	public final static String PROPERTY_TOKEN_NAME = "AuthTokenName";
	public final static String PROPERTY_TOKEN_CARRIER = "AuthTokenCarrier";
	public final static String PROPERTY_TOKEN_FETCH_EXPR = "AuthTokenFetchExpr";
	public final static String PROPERTY_OAUTH2_JWT_ALGORITHM = "OAuth2JWTAlgorithm";
	public final static String PROPERTY_OAUTH2_JWT_CLAIMSET = "OAuth2JWTClaimSet";
	public final static String PROPERTY_ENABLE_STREAMING = "EnableStreaming";
	/**
	 * Both timeout values are parsed as integers by RSMetricRequest, which falls back to a default
	 * when a value is blank or not a number.
	 */
	public final static String PROPERTY_CONNECT_TIMEOUT = "ConnectTimeout";
	public final static String PROPERTY_READ_TIMEOUT = "ReadTimeout";
	public final static String PROPERTY_CUSTOM_HEADER = "CustomHeader";
	public final static String PROPERTY_AUTHORIZATION_SCOPE = "AuthorizationScope";

}
