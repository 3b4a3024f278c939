/*
 * Inventory helpers for agent homes. getDefaultHomeName gives the name under which a new home of
 * the given base name is registered: the base name with "1" appended, for example agent13c1.
 */
package oracle.sysman.nextgen.utils;

public class NextGenInventoryUtil
{
	public static String getDefaultHomeName(String baseName)
	{
		return baseName + "1";
	}
}
