/*
 * Models one CredentialSetColumn element of a CredentialSet: the column's NAME and an optional
 * Display. writeSQL builds the column for its set's column list; writeUpdateSQL sets its label.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emSDK.xml.XmlParseable2;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parsing goes through init, then childTypes, which tells the parser which child tags map to which
 * classes, then addSubElement for each child. printXml writes the element back, and the two SQL
 * writers turn the same state into PL/SQL statements.
 */
public class CredentialSetColumn implements XmlPrintable, XmlParseable2
{
	public static final String TAGNAME   = "CredentialSetColumn";
	public static final String ATTR_NAME = "NAME";

	private String  m_name    = null;
	private Display m_display = null;

	public void init(Attributes atts)
	    throws SAXException
	{
		m_name = atts.getValue(ATTR_NAME);
		// A missing NAME and an empty one are both rejected, so m_name is non-null and non-empty
		// after init and later code never checks it.
		if ((m_name == null) || (m_name.equals("")))
			throw new SAXException("Invalid value for " + ATTR_NAME +
								   " in " + TAGNAME);
	}

	public String getTagName()
	{
		return TAGNAME;
	}

	public void printXml(XmlPrintWriter pw)
	{
		pw.print('<');
		pw.print(TAGNAME);
		pw.printAttr(ATTR_NAME, m_name);
		// Without a Display the tag self-closes; otherwise the Display is nested and an explicit
		// end tag follows.
		if (m_display == null)
		{
			pw.println("/>");
			return;
		}
		pw.println('>');
		pw.printXml(m_display);
		pw.endTag(TAGNAME);
	}

	/** Sets l_set_column to this column of the set setName. */
	public void writeSQL(SqlGenerator sql, String targetType, String metaVer, String setName)
	{
		sql.append("l_set_column := MGMT_CRED_SET_COLUMN_OBJ(<0>, <1>);\n");
		sql.replaceValue("<0>", CredentialSet.TAGNAME, CredentialSet.ATTR_NAME, setName);
		sql.replaceValue("<1>", TAGNAME, ATTR_NAME, m_name);
		sql.writeAndReset();
	}

	/** Sets the label of this column, when it has a Display. */
	public void writeUpdateSQL(SqlGenerator sql, String targetType, String metaVer, String setName)
	{
		// A column without a Display has no label, so no statement is written at all.
		if (m_display == null)
			return;
		sql.append("MGMT_CREDENTIAL.SET_CRED_SET_COLUMN_LABEL(<0>, <1>, <2>, <3>, <4>, <5>);\n");
		sql.replaceValue("<0>", "TargetMetadata", "TYPE", targetType);
		sql.replaceValue("<1>", "TargetMetadata", "META_VER", metaVer);
		sql.replaceValue("<2>", CredentialSet.TAGNAME, CredentialSet.ATTR_NAME, setName);
		sql.replaceValue("<3>", TAGNAME, ATTR_NAME, m_name);
		// Both values come from the Display's Label child and are null when the Display has none.
		sql.replaceValue("<4>", "Label", null, m_display.getLabelContents());
		sql.replaceValue("<5>", "Label", "NLSID", m_display.getLabelNLSID());
		sql.writeAndReset();
	}

	public void characters(char[] ch, int start, int length)
	    throws SAXException
	{
	}

	public Map childTypes()
	{
		Map<String, String> ctmap = new HashMap<String, String>();
		ctmap.put("Display", "oracle.sysman.emSDK.emd.dtd.Display");
		return ctmap;
	}

	public void addSubElement(XmlParseable2 child)
	    throws SAXException
	{
		// Only a Display is accepted as a child. A second Display replaces the first, and any
		// other child fails the parse.
		if (child instanceof Display)
			m_display = (Display) child;
		else
			throw new SAXException("Cannot add object of type " + child.getClass().getName() +
								   " under " + TAGNAME);
	}
}
