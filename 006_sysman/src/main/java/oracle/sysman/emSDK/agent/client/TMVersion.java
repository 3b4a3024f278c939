/*
 * Lists the known agent versions as five-part dotted strings and converts between those strings
 * and the enum constants. Declaration order must be ascending, because getEarliest and getLatest
 * take the first and last entries of values(), and getVersion returns the first match, which is
 * the lowest matching version. parse needs an exact match and print maps a constant back to its
 * string; both return null for null or unknown input.
 */
package oracle.sysman.emSDK.agent.client;

public enum TMVersion
{
	// convention is
	// <major> . <minor> . <point> . <revision> . <sub-revision>
	// e.g.
	// * 1.1.0.0.0
	// * 2.3.1.2.1
	
	// NOTE: always ensure that the values are added in the order of
	// increasing version number.  we rely on it here.

	V_12_1_0_0 ("12.1.0.0.0"), // Base 
	V_12_1_0_1 ("12.1.0.1.0"),
    V_12_1_0_2 ("12.1.0.2.0"),
    V_12_1_0_3 ("12.1.0.3.0"),
	V_12_1_0_4 ("12.1.0.4.0"),
	V_13_1_0_0 ("13.1.0.0.0"),
	V_13_2_0_0 ("13.2.0.0.0"),

	;
	
	private TMVersion (String version)
	{
		m_version = version;
	}
	
	public static TMVersion getEarliest ()
	{
		return values()[0];
	}
	
	public static TMVersion getLatest ()
	{
		TMVersion[] allVersions = TMVersion.values();
		return allVersions[allVersions.length - 1];
	}
	
	/**
	 * The argument only has to be a prefix of a version: "12.1.0" matches all five 12.1.0.x
	 * constants and yields V_12_1_0_0, while "13" yields V_13_1_0_0.
	 */
	public static TMVersion getVersion (String version)
	{
		TMVersion v = null;
		
		if (version != null)
		{
			for (TMVersion aVersion : values())
			{
				// the given string matches if it is a prefix of the version
				if (aVersion.m_version.startsWith(version))
				{
					v = aVersion;
					break;
				}
			}
		}

		return v;
	}
    public static TMVersion parse (String version)
    {
        TMVersion foundVersion = null;
        TMVersion[] values = TMVersion.values();
        for (TMVersion v : values)
        {
            if (v.m_version.equals(version))
            {
            	foundVersion = v;
                break;
            }
        }
        return foundVersion;
    }
    public static String print (TMVersion version)
    {
        return (version == null ? null : version.m_version);
    }

    private String m_version;
}
