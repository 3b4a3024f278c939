/*
 * Models one CredentialSet element of target metadata XML. A SAX-driven parser calls init with the
 * tag's attributes, then addSubElement for each Display, CredentialSetColumn or AllowedCredType
 * child listed by childTypes. printXml writes the object back as XML, and writeSQL emits a PL/SQL
 * block that declares the set, fills its column list and then runs per-column updates. Usage and
 * context type are held as indexes into USAGES and CTXTTYPES, and both output paths map them back
 * through those arrays. Missing or unknown values fall back to MONITORING and TARGET rather than
 * failing.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlParseable2;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Class to handle CredentialSet element in Target Metadata XML file.
 *
 */
public class CredentialSet implements XmlPrintable, XmlParseable, XmlParseable2
{
    //==========================================================================
    //                           Static Fields
    //==========================================================================
	public static final String TAGNAME       = "CredentialSet";
	
	/**
	 * Used only by addSubElement, to warn about child objects it cannot store.
	 */
	private static final Category m_log = Category.getInstance("emSDK.dtd");

	// Element Attributes
	public static final String  ATTR_NAME       = "NAME";
	/**
	 * Public attribute names; the private ones below are read only inside this class, except
	 * OPTIONAL, which is also public.
	 */
	public static final String  ATTR_CREDTYPE   = "CREDENTIAL_TYPE";

	private static final String ATTR_USAGE      = "USAGE";
	private static final String ATTR_CTXTTYPE   = "CONTEXT_TYPE";
	private static final String ATTR_CTXT       = "CONTEXT";
	private static final String ATTR_PREFIX     = "PREFIX";
	private static final String ATTR_SRC_ASSOCTGT = "SRC_ASSOCTGT";
	private static final String ATTR_AUTH_TARGET_TYPE = "AUTH_TARGET_TYPE";
	public  static final String ATTR_OPTIONAL   = "OPTIONAL";
	
	// Indices for Usage values
	private static final int USAGEID_MONITORING = 0;
	/**
	 * Each id is the position of its string in USAGES, so these values and that array's order must
	 * change together.
	 */
	private static final int USAGEID_PREFERRED  = 1;
	private static final int USAGEID_SYSTEM     = 2;

	// Indices for Context Type values
	private static final int CTXTTYPEID_TARGET     = 0;
	/**
	 * Each id is the position of its string in CTXTTYPES, so these values and that array's order
	 * must be kept in step.
	 */
	private static final int CTXTTYPEID_CONTAINER  = 1;
	private static final int CTXTTYPEID_COLLECTION = 2;

	// Valid Usage values
	private static final String USAGE_MONITORING = "MONITORING";
	private static final String USAGE_PREFERRED  = "PREFERRED_CRED";
	private static final String USAGE_SYSTEM     = "SYSTEM";
	/**
	 * getUsageId returns an index into this array and printXml and writeSQL index back into it, so
	 * reordering entries changes how stored ids are written out.
	 */
	public static final String[] USAGES = {USAGE_MONITORING, USAGE_PREFERRED, USAGE_SYSTEM};

	// Valid Context Type values
	private static final String CTXTTYPE_TARGET     = "TARGET";
	private static final String CTXTTYPE_CONTAINER  = "CONTAINER";
	private static final String CTXTTYPE_COLLECTION = "COLLECTION";
	/**
	 * Same contract as USAGES: the index of each entry is the id stored in m_ctxtTypeId.
	 */
	public static final String[] CTXTTYPES = {CTXTTYPE_TARGET, CTXTTYPE_CONTAINER, CTXTTYPE_COLLECTION};

    //==========================================================================
    //				     Instance Fields
    //==========================================================================
    private String          m_name       = null;
	private String          m_credType   = null;
	private String          m_context    = null;
	/**
	 * Stays MONITORING when no usage is given or the given value is not recognised.
	 */
	private int             m_usageId    = USAGEID_MONITORING;
	private int             m_ctxtTypeId = CTXTTYPEID_TARGET;
	private Display         m_display    = null;
	/**
	 * Raw Vector of CredentialSetColumn objects in the order they were added; writeSQL numbers
	 * them from 1 in that order.
	 */
	private Vector          m_setCols    = new Vector();
	private Vector<AllowedCredType> m_allowedCredType = new Vector<AllowedCredType>();
	/**
	 * Written as an attribute only when true, so a false value round-trips as an absent attribute,
	 * which init reads back as false.
	 */
	private boolean         m_prefix     = false;
	private String          m_src_assoctgt = null;
	private String          m_auth_target_type = null;
	private boolean         m_optional = false;

    //==========================================================================
    //                            Constructors
    //==========================================================================
    /// Constructs an empty class instance.
    public CredentialSet()  { }

	/**
	 * Usage and context type go through the same lookups as init, so unknown strings become
	 * MONITORING and TARGET. Prefix, optional and the association fields keep their defaults.
	 */
	public CredentialSet(String name, String credType, String context,
			             String usage, String contextType)
	{
		m_name       = name;
		m_credType   = credType;
		m_context    = context;
		m_usageId    = getUsageId(usage);
		m_ctxtTypeId = getCtxtTypeId(contextType);
	}
	
    //==========================================================================
    //                            Instance Methods
    //==========================================================================
	/** Inits a CredentialSet with the Attributes.

		@param atts Attributes attached to the CredentialSet tag.

		@exception org.xml.sax.SAXException An error occurred parsing Attributes.
	*/
	public void init(Attributes atts)
	    throws SAXException
	{
		// Absent attributes give null from getValue, so every string field may be null after init
		// except the name, which is checked below.
		m_name       = atts.getValue(ATTR_NAME);
		m_credType   = atts.getValue(ATTR_CREDTYPE);
		m_context    = atts.getValue(ATTR_CTXT);
		m_usageId    = getUsageId(atts.getValue(ATTR_USAGE));
		m_ctxtTypeId = getCtxtTypeId(atts.getValue(ATTR_CTXTTYPE));
		// Boolean.valueOf(String) is true only for "true" in any letter case; a missing or other
		// value gives false.
		m_prefix = Boolean.valueOf(atts.getValue(ATTR_PREFIX));
		m_optional = Boolean.valueOf(atts.getValue(ATTR_OPTIONAL));
		m_src_assoctgt = atts.getValue(ATTR_SRC_ASSOCTGT);
		m_auth_target_type = atts.getValue(ATTR_AUTH_TARGET_TYPE);

		// The check runs after all fields are assigned, so an object that throws here already
		// holds the other attribute values. A null or empty NAME is rejected.
		if ((m_name == null) || (m_name.equals("")))
			throw new SAXException("Invalid value for " + ATTR_NAME +
								   " in " + TAGNAME);
	}

	/** Given the Usage String returns the id to use in internal data structures.

		@param usage The Usage String

		@return The id (index) to use for internal data structures
 	*/
	public static int getUsageId(String usage)
	{
		// A linear search with a MONITORING default. For example, "SYSTEM" returns 2, while
		// "system" returns 0 because equals is case-sensitive; null or "" returns 0 at once.
		int usageId = USAGEID_MONITORING;
		
		if ((usage == null) || (usage.length() == 0))
			return usageId;

		for (int iter=0; iter < USAGES.length; iter++)
			if (USAGES[iter].equals(usage))
			{
				usageId = iter;
				break;
			}
		
		return usageId;
	}

	/** Given the Context Type String returns the id to use in internal data structures.

		@param ctxtType The Context Type String

		@return The id (index) to use for internal data structures
	 */
	public static int getCtxtTypeId(String ctxtType)
	{
		// Same search as getUsageId. "CONTAINER" returns 1, while "Target" or any unlisted value
		// returns 0 (TARGET).
		int ctxtTypeId = CTXTTYPEID_TARGET;
		
		if ((ctxtType == null) || (ctxtType.length() == 0))
			return ctxtTypeId;

		for (int iter=0; iter < CTXTTYPES.length; iter++)
			if (CTXTTYPES[iter].equals(ctxtType))
			{
				ctxtTypeId = iter;
				break;
			}
		
		return ctxtTypeId;
	}
	
	/** Get the name for the CredentialSet.

		@return The name 
 	*/
	public String getName()             { return m_name; }

	/** Get the credential type.

		@return The Credential Type
	 */
	public String  getCredType()        { return m_credType; }

	/** Get the usage id.

		@return The usage id.
	 */
	public int   getUsage()          { return m_usageId; }

	/** Get the context type id.

		@return The context type id.
	 */
	public int     getContextType()     { return m_ctxtTypeId; }

	public boolean getPrefix()           { return m_prefix; }

	public boolean getOptional()         { return m_optional; }

	/**
	 * Null when the SRC_ASSOCTGT attribute was absent; printXml then omits it.
	 */
	public String  getSrc_Assoctgt()     { return m_src_assoctgt; }

	public String  getAuthTargetType()   { return m_auth_target_type; }
	
	/** Get the Context of the CredentialSet.

		@return The Context
	 */
	public String  getContext()         { return m_context; }

	/** Get the columns of the credential set.

		@return The CredentialSetColumn objects of the credential set
	 */
	public Vector getCredentialSetColumns()   { return m_setCols; }
	/**
	 * Returns the live Vector, so callers that change it change what printXml writes.
	 */
	public Vector<AllowedCredType> getAllowedCredTye()   {return m_allowedCredType;}

	/** Add a CredentialSetColumn to the CredentialSet.
	
	    @param setCol Column to add
	 */
	public void addCredentialSetColumn(CredentialSetColumn setCol)
	{
		// Columns keep insertion order, and duplicates are allowed.
		m_setCols.addElement(setCol);
	}
	
	/**
	 * Replaces any earlier Display, so if two Display children arrive, only the last is kept.
	 */
	public void setDisplay(Display display) { m_display = display; }

	public Display getDisplay() { return m_display; }
	
	/** Writes the CredentialSet object in its XML form to the given writer.

		@param pw Writer on which element is printed
	 */
	public void printXml(XmlPrintWriter pw)
	{
		pw.print('<');
		pw.print(TAGNAME);
		pw.printAttr(ATTR_NAME, m_name);
		pw.printAttr(ATTR_CREDTYPE, m_credType);
		pw.printAttr(ATTR_CTXT, m_context);
		// Safe to index because m_usageId and m_ctxtTypeId are only ever set from the lookups,
		// which return positions inside the arrays.
		pw.printAttr(ATTR_USAGE, USAGES[m_usageId]);
		pw.printAttr(ATTR_CTXTTYPE, CTXTTYPES[m_ctxtTypeId]);
		if(m_prefix)
		{
			pw.printAttr(ATTR_PREFIX, m_prefix);
		}
		if(m_optional)
		{
			pw.printAttr(ATTR_OPTIONAL, m_optional);
		}
		// Null optional attributes are left out rather than written as empty values.
		if(m_src_assoctgt != null)
		{
			pw.printAttr(ATTR_SRC_ASSOCTGT, m_src_assoctgt);
		}
		if(m_auth_target_type != null)
		{
			pw.printAttr(ATTR_AUTH_TARGET_TYPE, m_auth_target_type);
		}
		pw.println('>');

		// Children are written in a fixed order: Display, then the columns, then the allowed
		// credential types.
		pw.printXml(m_display);		
		pw.printXml(m_setCols);
		if(m_allowedCredType != null)
			pw.printXml(m_allowedCredType);
		pw.endTag(TAGNAME);
	}

	/** Writes the SQL for this CredentialSet object.
		@param sql The SQL generator

		@param targetType The target type for the metadata object
		@param metaVer The version of the metadata
	 */
    public void writeSQL(SqlGenerator sql, String targetType, String metaVer)
	{
		// The declare text is written first; then each column adds its insert and its own SQL, and
		// is stored at a 1-based slot. For example, three columns fill l_set_column_list(1)
		// through (3).
		sql.append(SqlGenerator.CredSetDeclareSqlString);
		sql.writeAndReset();
		for (int i=1; i <= m_setCols.size(); i++)
		{
	         CredentialSetColumn col = (CredentialSetColumn)m_setCols.elementAt(i-1);
	         sql.insertMetadataSetTable("MGMT_CREDENTIAL_SET_COLUMNS", targetType, metaVer);
	         sql.writeAndReset();
	         col.writeSQL(sql,targetType, metaVer, m_name);
	         sql.append("l_set_column_list(" + i + ") :=  l_set_column;\n");
			 sql.writeAndReset();
		}
		// Placeholders <0> to <7> in the set statement are filled in order from the target type,
		// name, usage and context strings, label, credential type and metadata version.
		sql.append(SqlGenerator.CredentialSetSqlString);
		sql.replaceValue("<0>", "TargetMetadata", "TYPE", targetType);
		sql.replaceValue("<1>", TAGNAME, ATTR_NAME, m_name);
		sql.replaceValue("<2>", USAGES[m_usageId]);
		sql.replaceValue("<3>",CTXTTYPES[m_ctxtTypeId]);
		// With no Display, both label placeholders become a literal NULL. With a Display, each one
		// is NULL only when its own value is missing.
		if (m_display == null)
		{
			sql.replace("<4>", "NULL");
			sql.replace("<5>", "NULL");
		}
		else
		{
			if (m_display.getLabelContents() == null)
				sql.replace("<4>", "NULL");
			else
				sql.replaceValue("<4>", "Label", null, m_display.getLabelContents());

			if (m_display.getLabelNLSID() == null)
				sql.replace("<5>", "NULL");
			else
				sql.replaceValue("<5>", "Label", "NLSID", m_display.getLabelNLSID());
		}
		sql.replaceValue("<6>", TAGNAME, ATTR_CREDTYPE, m_credType);
		sql.replaceValue("<7>", "TargetMetadata", "META_VER", metaVer);
		sql.writeAndReset();
		
 	    // Update SQL for the columns is written after the main statement, in the same order as the
 	    // insert loop, but indexed from 0.
 	    for (int i=0; i < m_setCols.size(); i++) 
 	    {
 	        CredentialSetColumn col = (CredentialSetColumn)m_setCols.elementAt(i);
 	        col.writeUpdateSQL(sql, targetType, metaVer, m_name);
 	    }

		// Two END lines terminate the generated block, then nextStatement separates it from
		// whatever SQL follows.
		sql.append("END; \n");
		sql.append("END;");
	    sql.nextStatement();
	}

	//==========================================================================
	//				   Public XmlPrintable Methods
	//==========================================================================
	/** Returns the XML Tag name for this XmlPrintable.
	 */
	public String getTagName()
	{
		return TAGNAME;
	}


	//==========================================================================
	//			  Public XmlParseable Methods
	//==========================================================================
	/** Appends data to the element.
     */
	public void characters(char[] ch, int start, int length)
	    throws SAXException
	{
	}

	/** Get the (XML) types of child objects that this object can handle.

		@return A Map of (tagName, XmlParseable class) pairs.
	 */
	public Map childTypes()
	{
		// Keys must equal the child tag names, and each mapped class must be one of the types that
		// addSubElement dispatches on.
		Map<String, String> ctmap = new HashMap<String, String>();

		ctmap.put("Display",          "oracle.sysman.emSDK.emd.dtd.Display");
		ctmap.put("CredentialSetColumn", 
		          "oracle.sysman.emSDK.emd.dtd.CredentialSetColumn");
		ctmap.put("AllowedCredType",
				  "oracle.sysman.emSDK.emd.dtd.AllowedCredType");

		return ctmap;
	}

	/** Append a child object of the given type.

		@param child The child object.

		@exception org.xml.sax.SAXException Error adding the given child
    */
	public void addSubElement(XmlParseable2 child)
	    throws SAXException
	{
		// Children of any other type are logged and dropped rather than throwing, so parsing
		// continues.
		if (child instanceof Display)
			setDisplay((Display) child);
		else if (child instanceof CredentialSetColumn)
			addCredentialSetColumn((CredentialSetColumn) child);
		else if (child instanceof AllowedCredType)
			addAllowedCredType((AllowedCredType) child);
		else
			m_log.warn("Cannot add object of type " + child.getClass().getName() +
					   "under " + TAGNAME);
	}

	private void addAllowedCredType(AllowedCredType child)
	{
		// Allowed types are kept in arrival order, and duplicates are not filtered.
		m_allowedCredType.add(child);
	}
	

}
