/*
 * Paths of the home's tools, relative to the Oracle home, that PlatformInterface builds its command
 * arrays from. JAVA_CMD, JAVA_CMDW, PERL, WPERL and ADTNL_ARGS are appended to the home without a
 * separator, so they start with one.
 */
package oracle.sysman.agent.util;

import java.io.File;

public class Constants
{
	public static final String EMCTL_UNIX = "bin" + File.separator + "emctl";
	public static final String EMCTL_WINDOWS = "bin" + File.separator + "emctl.bat";
	public static final String EMDEPLOY = "bin" + File.separator + "emdeploy";
	public static final String OPMNCTL = "opmn" + File.separator + "bin" + File.separator + "opmnctl";
	public static final String JAVA_CMD = File.separator + "jdk" + File.separator + "bin" + File.separator + "java";
	public static final String JAVA_CMDW = File.separator + "jdk" + File.separator + "bin" + File.separator + "java.exe";
	public static final String PERL = File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
	public static final String WPERL = File.separator + "perl" + File.separator + "bin" + File.separator + "perl.exe";
	public static final String ADTNL_ARGS = File.separator + "sysman" + File.separator + "jlib" + File.separator + "emInstallArgs.jar";
	public static final String PRECOMPJSP = "sysman" + File.separator + "install" + File.separator + "precompilejsp.pl";
	public static final String PRECOMP_ARG = "sysman" + File.separator + "install" + File.separator + "precompilejsp.lst";
}
