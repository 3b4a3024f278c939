/*
 * Declares the discovery operations: building the engineered-system model, or its XML, from
 * compute node and switch credentials, fetching an earlier run's output, and reading file
 * properties, with parameters that line up with the options of the discover, get_examan_data and
 * get_static_data runs.
 */
package oracle.sysman.gcagent.addon.examan;

import java.util.Map;

import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;

public interface DiscoverInterface
{
	/**
	 * Each schema method has two overloads, and the longer one takes swUserPasswd_xr after
	 * swUserPasswd.
	 */
	public ExamanSystem getExamanSchema(final String esType, final String cnHost,
			final String cnUser, final String cnUserPasswd,
			final String swHost, final String swUser, final String swUserPasswd);

	public ExamanSystem getExamanSchema(final String esType, final String cnHost,
			final String cnUser, final String cnUserPasswd,
			final String swHost, final String swUser, final String swUserPasswd, final String swUserPasswd_xr);


	/**
	 * Takes the same inputs as getExamanSchema but returns the result as an XML string.
	 */
	public String getExamanSchemaXml(final String esType, final String cnHost,
			final String cnUser, final String cnUserPasswd,
			final String swHost, final String swUser, final String swUserPasswd);

	public String getExamanSchemaXml(final String esType, final String cnHost,
			final String cnUser, final String cnUserPasswd,
			final String swHost, final String swUser, final String swUserPasswd,  final String swUserPasswd_xr);

	/**
	 * Parameters match the -output_directory, -type and -data options of the get_examan_data run.
	 */
	public String getPreviouslyRunExamanOutput(final String outDirectory, final String type, final String data);

	/**
	 * Parameters match the -es, -cn_host, -cn_user, -cn_user_passwd, -file and -regex options of
	 * the get_static_data run.
	 */
	public Map<String, String> getFileProperty(final String esType,
			final String cnHost, final String cnUser,
			final String cnUserPasswd, final String file, final String regex);
}
