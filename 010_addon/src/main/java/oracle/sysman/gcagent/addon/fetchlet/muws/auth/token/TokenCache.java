/*
 * Caches authentication token data per target and hands out token IDs of the form key|properties,
 * where the key is the current request's target ID. The properties part is the query properties
 * serialized as text, with a few environment and column entries skipped. getAuthTokenData recovers
 * the key from an ID and reads the cache. registerAuthToken(String) rebuilds an entry from the
 * properties part of an ID. All state is static and shared across requests in a Hashtable.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.auth.token;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.util.StringParserUtil;

public class TokenCache
{
	
	// a mapping from target id to tokens
	private static Map<String, AuthTokenData> cache = new Hashtable<String, AuthTokenData>();

	// Some of the query properties will not be persisted
	private static Set<String> propsToSkip = new HashSet<String>(Arrays.asList(
			"ColType", 
			"ENVPERL5LIB", 
			"ENVPLUGIN_ROOT", 
			"ENVSNMO_PERL5LIB"));
	
	// Delimiter for the token serialization string
	private static final String TOKENID_DELIMITER = "|";
	
	/**
	 * String.split takes a regular expression, so the pipe must be escaped. An unescaped "|" would
	 * split between every character.
	 */
	private static final String TOKENID_DELIMITER_REGEX = "\\|";

	/**
	 * Requires the current RequestContext to hold a TargetID under "targetID". Because the key is
	 * per target, registering again for the same target replaces the earlier entry.
	 */
	private static String generateID()
	{
		TargetID targetID = (TargetID) RequestContext.getInstance().get("targetID");
		return targetID.toString();
	}

	/**
	 * Add authentication token to token cache. If there was already
	 * authentication token associated with specified key, then it will be
	 * replaced by new one
	 * 
	 * @param tokenData
	 *            authentication token data
	 * @return key to get authentication token back
	 */
	public static String registerAuthToken(AuthTokenData tokenData)
	{
		String id = generateID();
		cache.put(id, tokenData);
		// If serialization fails, the ID is returned with an empty properties part, for example
		// "host1|".
		String tokenProps = "";
		try
		{
			tokenProps = StringParserUtil.getPropertiesAsString(tokenData.getQueryProperties(), propsToSkip);
		}
		catch (IOException e)
		{
			RequestContext.getInstance().getLogger().log(Level.SEVERE, "IOException during fetching properties as a String: ");
		}
		String tokenID = getTokenIDWithProperties(id, tokenProps);
		return tokenID;
	}
	
	/**
	 * Creates a new auth token data cache entry to match the token id.
	 * The information in the token id will be sufficient to recreate a
	 * similar auth token data structure.
	 */
	public static AuthTokenData registerAuthToken(String tokenID) throws IOException{
		// Expects an ID produced by the other overload. The cache key and properties are both
		// taken from it, and any existing entry under that key is replaced.
		String id = getTokenCacheKey(tokenID);
		String props = getTokenProperties(tokenID);
		AuthTokenData tokenData = initAuthTokenData(props);
		cache.put(id, tokenData);
		return tokenData;
	}

	/**
	 * Get token data associated with specified token id
	 * 
	 * @param tokenID
	 *            token id associated with token data
	 * @return token data
	 */
	public static AuthTokenData getAuthTokenData(String tokenID)
	{
		String key = getTokenCacheKey(tokenID);
		return cache.get(key);
	}

	/**
	 * Rebuilds the entry from properties alone, with credentialHash -1 and null as the third
	 * argument. A parse failure is logged and then rethrown to the caller.
	 */
	private static AuthTokenData initAuthTokenData(String propsStr) throws IOException{
		int credentialHash = -1;
		Properties queryProperties = new Properties();
		try
		{
			queryProperties.load(new StringReader(propsStr));
		}
		catch (IOException e)
		{
			RequestContext.getInstance().getLogger().log(Level.SEVERE, "IOException during loading query properties from string: "+propsStr);
			throw e;
		}
		AuthTokenData authTokenData = new AuthTokenData(queryProperties, credentialHash, null);
		return authTokenData;
	}
	
	/**
	 * Only an ID that splits into exactly two parts yields its first part. For example,
	 * "host1|a=b" gives "host1". The ID is split at its first pipe only, so properties that
	 * contain a pipe, or an ID such as "host1|", still give "host1". An ID without a pipe is
	 * used whole as the key.
	 */
	private static String getTokenCacheKey(String tokenID){
		String key = tokenID;
		if(tokenID != null){
			String[] tokens = tokenID.split(TOKENID_DELIMITER_REGEX, 2);
			if(tokens != null && tokens.length == 2)
				key = tokens[0];
		}
		return key;
	}
	
	/**
	 * Follows the same two-part rule as getTokenCacheKey and returns null otherwise.
	 */
	private static String getTokenProperties(String tokenID){
		String props = null;
		if(tokenID != null){
			String[] tokens = tokenID.split(TOKENID_DELIMITER_REGEX, 2);
			if(tokens != null && tokens.length == 2)
				props = tokens[1];
		}
		return props;
	}
	
	private static String getTokenIDWithProperties(String id, String propsString){
		return id+TOKENID_DELIMITER+propsString;
	}
}
