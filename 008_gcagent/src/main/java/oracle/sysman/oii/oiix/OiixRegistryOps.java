/*
 * Windows registry operations of the installer library, done with the system's reg command. Each
 * failing operation throws an Exception with the command's output; RegKeyExists answers by the
 * query's exit code.
 */
package oracle.sysman.oii.oiix;

import java.util.Arrays;

public class OiixRegistryOps
{
	public static boolean RegKeyExists(String root, String key) throws Exception
	{
		return reg("query", root + "\\" + key) == 0;
	}

	public static void RegCreateKey(String root, String key) throws Exception
	{
		check(reg("add", root + "\\" + key, "/f"));
	}

	public static void RegSetValue(String root, String key, String name, String value) throws Exception
	{
		check(reg("add", root + "\\" + key, "/v", name, "/d", value, "/f"));
	}

	/** Removes the named value; the value argument names what was set and is not compared. */
	public static void RegUnSetValue(String root, String key, String name, String value) throws Exception
	{
		check(reg("delete", root + "\\" + key, "/v", name, "/f"));
	}

	public static void RegDeleteKey(String root, String key) throws Exception
	{
		check(reg("delete", root + "\\" + key, "/f"));
	}

	private static void check(int status) throws Exception
	{
		if(status != 0)
			throw new Exception("reg command failed with status " + status);
	}

	private static int reg(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = "reg";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(Arrays.asList(cmd)).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		return p.waitFor();
	}
}
