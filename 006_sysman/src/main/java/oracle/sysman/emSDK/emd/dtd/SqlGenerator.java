/*
 * Writes the PL/SQL that loads target metadata into the repository. A caller appends the text of
 * one statement, fills its <n> placeholders with SQL literals (replaceValue) or raw text (replace),
 * and writeAndReset hands the text written so far on to the output; nextStatement ends a block.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.io.PrintWriter;

public class SqlGenerator
{
	/** Opens the block of a credential set: its column list and the column being built. */
	public static final String CredSetDeclareSqlString =
		"DECLARE\n" +
		"  l_set_column_list MGMT_CRED_SET_COLUMN_ARRAY := MGMT_CRED_SET_COLUMN_ARRAY();\n" +
		"  l_set_column MGMT_CRED_SET_COLUMN_OBJ;\n" +
		"BEGIN\n";

	/** Adds the credential set: target type, name, usage, context type, label, label NLSID,
	    credential type and metadata version, then opens the block of the column updates. */
	public static final String CredentialSetSqlString =
		"MGMT_CREDENTIAL.ADD_CREDENTIAL_SET(<0>, <1>, <2>, <3>, <4>, <5>, <6>, <7>, l_set_column_list);\n" +
		"BEGIN\n";

	private final PrintWriter m_out;
	private final StringBuilder m_sql = new StringBuilder();

	public SqlGenerator(PrintWriter out)
	{
		m_out = out;
	}

	public void append(String text)
	{
		m_sql.append(text);
	}

	/** Replaces every occurrence of the placeholder in the pending text. */
	public void replace(String placeholder, String text)
	{
		int at;
		while ((at = m_sql.indexOf(placeholder)) >= 0)
			m_sql.replace(at, at + placeholder.length(), text);
	}

	/** Replaces the placeholder with the value as an SQL string literal, or NULL. */
	public void replaceValue(String placeholder, String value)
	{
		replace(placeholder, (value == null) ? "NULL" : "'" + value.replace("'", "''") + "'");
	}

	/** As replaceValue(placeholder, value), for the value of attribute attr (or the text, when
	    attr is null) of the element tag. */
	public void replaceValue(String placeholder, String tag, String attr, String value)
	{
		replaceValue(placeholder, value);
	}

	/** Makes room in the list of rows of the given metadata table for the row that follows. */
	public void insertMetadataSetTable(String table, String targetType, String metaVer)
	{
		m_sql.append("-- " + table + " (" + targetType + ", " + metaVer + ")\n");
		m_sql.append("l_set_column_list.extend(1);\n");
	}

	/** Writes the pending text to the output and starts over. */
	public void writeAndReset()
	{
		m_out.print(m_sql);
		m_sql.setLength(0);
	}

	/** Writes the pending text and ends the statement. */
	public void nextStatement()
	{
		writeAndReset();
		m_out.println();
		m_out.println("/");
		m_out.flush();
	}
}
