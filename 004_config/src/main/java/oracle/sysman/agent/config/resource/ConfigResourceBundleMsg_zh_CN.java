/*
 * Holds Simplified Chinese text for the agent configuration messages as a ListResourceBundle keyed
 * by names such as GEN_INFO5 and CONFIG_ERROR3. It also has a static accessor that loads a bundle
 * of the ConfigResourceBundleMsg family and caches it. The ResourceBundle machinery reads the
 * table through getContents. getResBundle asks ResourceBundle.getBundle for the family under the
 * default locale, falls back to English, and keeps the first bundle it gets.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The zh_CN suffix on the class name lets ResourceBundle.getBundle choose this class when the
 * requested locale is Chinese (China); any key missing here is looked up in the parent bundle of
 * the family.
 */
public class ConfigResourceBundleMsg_zh_CN extends ListResourceBundle
{
	/**
	 * Cache shared by every getResBundle call on this class. It stays null until a load succeeds,
	 * and each locale class has its own separate copy of this static field.
	 */
	static ResourceBundle ms_rbBundle = null;

	/**
	 * Base name passed to getBundle, taken from the class object so it always matches the family's
	 * real package and name.
	 */
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

	/**
	 * Each row pairs a key with its message, and the keys must match the ones callers request.
	 * Rows containing {0}, {1} or {2}, such as GEN_INFO8 or CONFIG_ERROR7, hold positional
	 * placeholders left for whoever formats the text.
	 */
	static final Object resources[][] = {
		{"WARN", "AgentPlugIn: \u4E2D\u6B62: \u5DF2\u53D1\u5E03\u8FDB\u884C\u7EC8\u6B62: \u5C1D\u8BD5\u7EC8\u6B62\u6B63\u5728\u8FD0\u884C\u7684\u547D\u4EE4..."},
		{"GEN_INFO", "AgentConfiguration: \u4EE3\u7406\u914D\u7F6E\u5DF2\u542F\u52A8"},
		{"GEN_INFO1", "\u6B63\u5728\u9A8C\u8BC1 OMS_HOST \u548C EM_UPLOAD_PORT"},
		{"CONFIG_ERROR", "OMS_HOST \u4E0D\u80FD\u4E3A\u7A7A\u503C\u3002"},
		{"CONFIG_ERROR1", "EM_UPLOAD_PORT \u4E0D\u80FD\u4E3A\u7A7A\u503C\u3002"},
		{"CONFIG_ERROR2", "\u4EE5 OMS_HOST \u548C EM_UPLOAD_PORT \u65B9\u5F0F\u63D0\u4F9B\u7684\u8FDE\u63A5\u8BE6\u7EC6\u8D44\u6599\u4E0D\u6D3B\u52A8"},
		{"CONFIG_ERROR3", "\u4F20\u9012\u7684 EM_UPLOAD_PORT \u662F\u5B89\u5168\u7AEF\u53E3\u3002\u56E0\u6B64\u5E94\u8BE5\u4F20\u9012 AGENT_REGISTRATION_PASSWORD \u6216 s_encrSecurePwd"},
		{"GEN_INFO2", "EM \u534F\u8BAE\u4EA4\u6362\u5DF2\u786E\u5B9A: {0}"},
		{"GEN_INFO3", "\u6B63\u5728\u6267\u884C\u7A7A\u95F2\u7AEF\u53E3\u68C0\u6D4B..."},
		{"CONFIG_ERROR4", "\u4EE3\u7406\u7AEF\u53E3\u65E0\u6548\u3002\u4EE3\u7406\u7AEF\u53E3\u5FC5\u987B\u5C0F\u4E8E 65536\u3002"},
		{"GEN_INFO4", "\u4EE3\u7406\u7A7A\u95F2\u7AEF\u53E3\u68C0\u67E5\u5931\u8D25\u3002"},
		{"CONFIG_ERROR5", "\u901A\u8FC7 staticports.ini \u6587\u4EF6\u4F20\u9012\u7684\u4EE3\u7406\u7AEF\u53E3\u6B63\u5FD9, \u65E0\u6CD5\u7EE7\u7EED\u8FDB\u884C\u914D\u7F6E\u3002\u8BF7\u4F20\u9012\u4E00\u4E2A\u7A7A\u95F2\u7AEF\u53E3\u5E76\u91CD\u8BD5\u914D\u7F6E\u3002"},
		{"GEN_INFO5", "\u6B63\u5728\u4F7F\u7528{0}\u5B9E\u4F8B\u5316 emctl.template \u6587\u4EF6 #DEFAULT_EMSTATE#"},
		{"GEN_INFO6", "\u6B63\u5728\u6267\u884C emctl deploy agent \u547D\u4EE4..."},
		{"GEN_INFO7", "AgentConfiguration: \u6B63\u5728\u6267\u884C emctl deploy agent \u547D\u4EE4..."},
		{"GEN_INFO8", "\u6B63\u5728\u6267\u884C\u547D\u4EE4: {0}"},
		{"CONFIG_ERROR6", "\u7531\u4E8E\u4EE5\u4E0B\u539F\u56E0, \u5C06\u8DF3\u8FC7\u4FDD\u62A4\u4EE3\u7406\u6B65\u9AA4:\n1. \u672A\u4F20\u9012\u4EE3\u7406\u6CE8\u518C\u53E3\u4EE4\u3002\n2. \u4F20\u9012\u7684 b_secureAgent \u4E3A\u5047\n3. \u4ECE agentDeploy.sh \u4F20\u9012\u4E86\u6807\u8BB0 -forceConfigure"},
		{"CONFIG_ERROR7", "\u6309\u7167\u4E0B\u9762\u7684\u6B65\u9AA4\u64CD\u4F5C\u4EE5\u624B\u52A8\u4FDD\u62A4\u5E76\u6DFB\u52A0\u4E3B\u673A\u548C\u4EE3\u7406\u76EE\u6807:\n1. \u6267\u884C\u547D\u4EE4: {0} \n2. \u901A\u8FC7\u6267\u884C\u4E0B\u9762\u7684\u547D\u4EE4\u542F\u52A8\u4EE3\u7406: {1}emctl start agent \n3. \u901A\u8FC7\u6267\u884C\u4E0B\u9762\u7684\u547D\u4EE4\u6DFB\u52A0\u76EE\u6807: {2}emctl config agent addinternaltargets"},
		{"CONFIG_ERROR8", "\u9519\u8BEF: \u63D2\u4EF6\u914D\u7F6E\u5931\u8D25\u3002"},
		{"CONFIG_ERROR9", "\u9519\u8BEF: \u7BA1\u7406\u4EE3\u7406\u914D\u7F6E\u5931\u8D25\u3002oracle.sysman.oh \u76D1\u89C6\u63D2\u4EF6\u7684\u63D2\u4EF6\u914D\u7F6E\u53EF\u80FD\u5DF2\u5931\u8D25, \u6216\u8005\u53EF\u80FD\u7BA1\u7406\u4EE3\u7406\u8F6F\u4EF6\u4E2D\u6CA1\u6709\u6B64\u63D2\u4EF6\u3002\u8BF7\u786E\u4FDD\u7BA1\u7406\u4EE3\u7406\u8F6F\u4EF6\u5177\u6709 oracle.sysman.oh \u76D1\u89C6\u63D2\u4EF6, \u5982\u679C\u6CA1\u6709, \u5219\u91CD\u8BD5\u6B64\u64CD\u4F5C\u3002\u5982\u679C\u4EE3\u7406\u8F6F\u4EF6\u4E2D\u5177\u6709 oracle.sysman.oh \u76D1\u89C6\u63D2\u4EF6, \u8BF7\u67E5\u770B\u63D2\u4EF6\u90E8\u7F72\u65E5\u5FD7{0}\u4EE5\u68C0\u67E5 oracle.sysman.oh monitoring \u76D1\u89C6\u63D2\u4EF6\u7684\u63D2\u4EF6\u914D\u7F6E\u662F\u5426\u5931\u8D25\u3002"},
		{"CONFIG_ERROR10", "\u9519\u8BEF: \u7BA1\u7406\u4EE3\u7406\u914D\u7F6E\u5931\u8D25\u3002oracle.sysman.oh \u641C\u7D22\u63D2\u4EF6\u7684\u63D2\u4EF6\u914D\u7F6E\u53EF\u80FD\u5DF2\u5931\u8D25, \u6216\u8005\u53EF\u80FD\u7BA1\u7406\u4EE3\u7406\u8F6F\u4EF6\u4E2D\u6CA1\u6709\u6B64\u63D2\u4EF6\u3002\u8BF7\u786E\u4FDD\u7BA1\u7406\u4EE3\u7406\u8F6F\u4EF6\u5177\u6709 oracle.sysman.oh \u641C\u7D22\u63D2\u4EF6, \u5982\u679C\u6CA1\u6709, \u5219\u91CD\u8BD5\u6B64\u64CD\u4F5C\u3002\u5982\u679C\u4EE3\u7406\u8F6F\u4EF6\u4E2D\u5177\u6709 oracle.sysman.oh \u641C\u7D22\u63D2\u4EF6, \u8BF7\u67E5\u770B\u63D2\u4EF6\u90E8\u7F72\u65E5\u5FD7{0}\u4EE5\u68C0\u67E5 oracle.sysman.oh \u641C\u7D22\u63D2\u4EF6\u7684\u63D2\u4EF6\u914D\u7F6E\u662F\u5426\u5931\u8D25\u3002"}, 
		{"GEN_INFO9", "AgentConfiguration: \u6B63\u5728\u6267\u884C emctl config agent \u547D\u4EE4..."},
		{"GEN_INFO10", "AgentConfiguration: \u4EE3\u7406\u914D\u7F6E\u5DF2\u5B8C\u6210, \u72B6\u6001\u4E3A\u201C\u771F\u201D"},
		{"GEN_INFO11", "AgentConfiguration: \u4EE3\u7406\u914D\u7F6E\u5DF2\u5B8C\u6210, \u72B6\u6001\u4E3A\u201C\u5047\u201D"}
	};

	/** @see java.util.ListResourceBundle#getContents() */
	protected Object[][] getContents()
	{
		// Returns the shared static array itself, not a copy; ListResourceBundle builds its key
		// lookup from it.
		return resources;
	}

	/**
	 * Returns the cached bundle, or loads it when none is cached, so the first successful call
	 * fixes the result for later calls.
	 */
	public static ResourceBundle getResBundle()
	{
		// A null field means no earlier call succeeded, so the lookups below run again.
		if (ms_rbBundle != null)
			return ms_rbBundle;

		try
		{
			// The first attempt uses the JVM default locale.
			ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.getDefault());
		}
		catch (Exception ex1)
		{
			try
			{
				// Runs only when the default-locale lookup threw; it tries the same family under
				// English.
				ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.ENGLISH);
			}
			catch (Exception ex2)
			{
				// Both lookups failed, so callers receive null and must check for it.
				ms_rbBundle = null;
			}
		}
		return ms_rbBundle;
	}
}
