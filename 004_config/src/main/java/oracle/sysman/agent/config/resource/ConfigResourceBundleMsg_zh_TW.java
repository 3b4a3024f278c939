/*
 * Provides Traditional Chinese (Taiwan) messages for agent configuration as a ListResourceBundle,
 * mapping keys such as GEN_INFO2 or CONFIG_ERROR9 to display text. Java's ResourceBundle lookup
 * pulls the rows in through getContents. The static getResBundle resolves the
 * ConfigResourceBundleMsg family through ResourceBundle.getBundle, trying the default locale first
 * and English second. It stores whichever bundle loads first in a class-level field that later
 * calls reuse.
 */
package oracle.sysman.agent.config.resource;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * getBundle selects this class by its zh_TW suffix when the requested locale is Chinese (Taiwan).
 * Keys absent from this table fall through to the family's parent bundle.
 */
public class ConfigResourceBundleMsg_zh_TW extends ListResourceBundle
{
	/**
	 * Class-level cache filled by getResBundle. It stays null after failed loads, and it is
	 * distinct from the identically named field in the zh_CN class.
	 */
	static ResourceBundle ms_rbBundle = null;

	/**
	 * Family base name taken from ConfigResourceBundleMsg itself, so renaming or moving that class
	 * keeps this lookup in step.
	 */
	private static final String BASE_RESOURCE_CLASS = ConfigResourceBundleMsg.class.getName();

	/**
	 * Rows are key and message pairs whose keys callers pass to getString. Messages like GEN_INFO5
	 * or CONFIG_ERROR10 embed {0}, and CONFIG_ERROR7 embeds {0}, {1} and {2}; those markers stay
	 * literal until a caller substitutes values in positional order.
	 */
	static final Object resources[][] = {
		{"WARN", "AgentPlugIn:abort:posted to die: \u6B63\u5617\u8A66\u7D42\u6B62\u57F7\u884C\u4E2D\u7684\u547D\u4EE4..."},
		{"GEN_INFO", "AgentConfiguration: \u4EE3\u7406\u7A0B\u5F0F\u7D44\u614B\u8A2D\u5B9A\u5DF2\u958B\u59CB"},
		{"GEN_INFO1", "\u6B63\u5728\u9A57\u8B49 OMS_HOST \u548C EM_UPLOAD_PORT"},
		{"CONFIG_ERROR", "OMS_HOST \u4E0D\u53EF\u70BA\u7A7A\u503C."},
		{"CONFIG_ERROR1", "EM_UPLOAD_PORT \u4E0D\u53EF\u70BA\u7A7A\u503C."},
		{"CONFIG_ERROR2", "\u4EE5 OMS_HOST \u548C EM_UPLOAD_PORT \u63D0\u4F9B\u7684\u9023\u7DDA\u8A73\u7D30\u8CC7\u8A0A\u672A\u8655\u65BC\u4F5C\u7528\u4E2D"},
		{"CONFIG_ERROR3", "\u50B3\u9001\u7684 EM_UPLOAD_PORT \u662F\u5B89\u5168\u9023\u63A5\u57E0. \u56E0\u6B64, \u61C9\u50B3\u9001 AGENT_REGISTRATION_PASSWORD \u6216 s_encrSecurePwd"},
		{"GEN_INFO2", "\u5224\u65B7\u7684 EM \u5354\u5B9A\u5207\u63DB: {0}"},
		{"GEN_INFO3", "\u6B63\u5728\u57F7\u884C\u53EF\u7528\u9023\u63A5\u57E0\u5075\u6E2C.."},
		{"CONFIG_ERROR4", "\u7121\u6548\u7684\u4EE3\u7406\u4E3B\u6A5F\u9023\u63A5\u57E0. \u4EE3\u7406\u4E3B\u6A5F\u9023\u63A5\u57E0\u5FC5\u9808\u5C0F\u65BC 65536."},
		{"GEN_INFO4", "\u4EE3\u7406\u7A0B\u5F0F\u53EF\u7528\u9023\u63A5\u57E0\u6AA2\u67E5\u5931\u6557."},
		{"CONFIG_ERROR5", "staticports.ini \u6A94\u6848\u4E2D\u50B3\u9001\u7684\u4EE3\u7406\u4E3B\u6A5F\u9023\u63A5\u57E0\u5FD9\u788C\u4E2D\u800C\u7121\u6CD5\u7E7C\u7E8C\u8A2D\u5B9A\u7D44\u614B. \u8ACB\u50B3\u9001\u4E00\u500B\u53EF\u7528\u7684\u9023\u63A5\u57E0, \u7136\u5F8C\u91CD\u65B0\u5617\u8A66\u8A2D\u5B9A\u7D44\u614B."},
		{"GEN_INFO5", "\u6B63\u5728\u4EE5 {0} \u5EFA\u7ACB emctl.template \u6A94\u6848 #DEFAULT_EMSTATE#"},
		{"GEN_INFO6", "\u6B63\u5728\u57F7\u884C emctl deploy agent \u547D\u4EE4..."},
		{"GEN_INFO7", "AgentConfiguration: \u6B63\u5728\u57F7\u884C emctl deploy agent \u547D\u4EE4..."},
		{"GEN_INFO8", "\u6B63\u5728\u57F7\u884C\u547D\u4EE4: {0}"},
		{"CONFIG_ERROR6", "\u5C07\u7565\u904E\u4FDD\u8B77\u4EE3\u7406\u7A0B\u5F0F\u6B65\u9A5F, \u539F\u56E0\u5982\u4E0B:\n1. \u672A\u50B3\u9001\u300C\u4EE3\u7406\u7A0B\u5F0F\u8A3B\u518A\u5BC6\u78BC\u300D.\n2. \u50B3\u9001\u7684 b_secureAgent \u70BA false\n3. \u5F9E agentDeploy.sh \u50B3\u9001\u4E86\u65D7\u6A19 -forceConfigure"},
		{"CONFIG_ERROR7", "\u6309\u7167\u4E0B\u9762\u7684\u6B65\u9A5F\u4F86\u624B\u52D5\u4FDD\u8B77\u53CA\u65B0\u589E\u4E3B\u6A5F\u548C\u4EE3\u7406\u7A0B\u5F0F\u76EE\u6A19:\n1. \u57F7\u884C\u547D\u4EE4: {0} \n2. \u57F7\u884C\u4E0B\u5217\u547D\u4EE4\u4F86\u555F\u52D5\u4EE3\u7406\u7A0B\u5F0F: {1}emctl start agent \n 3. \u57F7\u884C\u4E0B\u5217\u547D\u4EE4\u4F86\u65B0\u589E\u76EE\u6A19: {2}emctl config agent addinternaltargets"},
		{"CONFIG_ERROR8", "\u932F\u8AA4: Plug-in \u7D44\u614B\u8A2D\u5B9A\u5931\u6557."},
		{"CONFIG_ERROR9", "\u932F\u8AA4:\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u7D44\u614B\u8A2D\u5B9A\u5931\u6557. oracle.sysman.oh \u76E3\u7763 Plug-in \u7684 Plug-in \u7D44\u614B\u8A2D\u5B9A\u53EF\u80FD\u5DF2\u7D93\u5931\u6557, \u6216\u662F\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u8EDF\u9AD4\u4E2D\u6C92\u6709\u6B64 Plug-in. \u8ACB\u78BA\u5B9A\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u8EDF\u9AD4\u542B\u6709 oracle.sysman.oh \u76E3\u7763 Plug-in, \u5982\u679C\u6C92\u6709, \u8ACB\u91CD\u65B0\u5617\u8A66\u57F7\u884C\u4F5C\u696D. \u5982\u679C\u4EE3\u7406\u7A0B\u5F0F\u8EDF\u9AD4\u542B\u6709 oracle.sysman.oh \u76E3\u7763 Plug-in, \u8ACB\u6AA2\u8996 Plug-in \u5EFA\u7F6E\u65E5\u8A8C {0} \u4EE5\u6AA2\u67E5 oracle.sysman.oh \u76E3\u7763 Plug-in \u7684 Plug-in \u7D44\u614B\u8A2D\u5B9A\u662F\u5426\u5931\u6557."},
		{"CONFIG_ERROR10", "\u932F\u8AA4:\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u7D44\u614B\u8A2D\u5B9A\u5931\u6557. oracle.sysman.oh \u5C0B\u627E Plug-in \u7684 Plug-in \u7D44\u614B\u8A2D\u5B9A\u53EF\u80FD\u5DF2\u7D93\u5931\u6557, \u6216\u662F\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u8EDF\u9AD4\u4E2D\u6C92\u6709\u6B64 Plug-in. \u8ACB\u78BA\u5B9A\u300C\u7BA1\u7406\u4EE3\u7406\u7A0B\u5F0F\u300D\u8EDF\u9AD4\u542B\u6709 oracle.sysman.oh \u5C0B\u627E Plug-in, \u5982\u679C\u6C92\u6709, \u8ACB\u91CD\u65B0\u5617\u8A66\u57F7\u884C\u4F5C\u696D. \u5982\u679C\u4EE3\u7406\u7A0B\u5F0F\u8EDF\u9AD4\u542B\u6709 oracle.sysman.oh \u5C0B\u627E Plug-in, \u8ACB\u6AA2\u8996 Plug-in \u5EFA\u7F6E\u65E5\u8A8C {0} \u4EE5\u6AA2\u67E5 oracle.sysman.oh \u5C0B\u627E Plug-in \u7684 Plug-in \u7D44\u614B\u8A2D\u5B9A\u662F\u5426\u5931\u6557."}, 
		{"GEN_INFO9", "AgentConfiguration: \u6B63\u5728\u57F7\u884C emctl config agent \u547D\u4EE4..."},
		{"GEN_INFO10", "AgentConfiguration: \u4EE3\u7406\u7A0B\u5F0F\u7D44\u614B\u8A2D\u5B9A\u5B8C\u6210, \u72C0\u614B = true"},
		{"GEN_INFO11", "AgentConfiguration: \u4EE3\u7406\u7A0B\u5F0F\u7D44\u614B\u8A2D\u5B9A\u5B8C\u6210, \u72C0\u614B = false"}
	};

	/** @see java.util.ListResourceBundle#getContents() */
	protected Object[][] getContents()
	{
		// Gives ListResourceBundle the same static array on every call, with no copying; its key
		// map is built from these rows.
		return resources;
	}

	/**
	 * Returns a bundle of the ConfigResourceBundleMsg family, which is not necessarily this class,
	 * and may return null when neither locale resolves.
	 */
	public static ResourceBundle getResBundle()
	{
		// A stored bundle is reused as is. A null field falls through, so a failure on one call is
		// retried on the next.
		if (ms_rbBundle != null)
			return ms_rbBundle;

		try
		{
			// Tries the JVM default locale first; when that locale is zh_TW, this class is the
			// expected match.
			ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.getDefault());
		}
		catch (Exception ex1)
		{
			try
			{
				// Reached only if the first getBundle call threw; it retries the same base name
				// with Locale.ENGLISH.
				ms_rbBundle = ResourceBundle.getBundle(BASE_RESOURCE_CLASS, Locale.ENGLISH);
			}
			catch (Exception ex2)
			{
				// Neither locale could be loaded, so the field stays null and callers must guard
				// against a null bundle.
				ms_rbBundle = null;
			}
		}
		// Returns the field rather than a local variable, so the value returned is always the
		// cached one.
		return ms_rbBundle;
	}
}
