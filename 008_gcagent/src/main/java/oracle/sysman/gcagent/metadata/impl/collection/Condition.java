/*
 * Models one threshold condition of a collection item, built from its JAXB form. The constructor
 * copies thresholds and messages and reads each string flag as true only for a case-insensitive
 * "TRUE". It also settles the occurrence count and fills in default clear messages. Key columns,
 * the fixit job and upload triggers are wrapped in their own model types. getConditionAsXml writes
 * the scalar settings back out as a single Condition element carrying attributes.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbCondition;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbKeyColumn;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbUploadTrigger;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.util.XMLAttribute;
import oracle.sysman.gcagent.util.XMLTag;
import oracle.sysman.gcagent.util.XMLWriter;

public class Condition
{

	/**
	 * Sentinel placed in both CRITICAL and WARNING to mark a condition that has no thresholds.
	 */
	protected final static String NOT_DEFINED = "NotDefined";
	private List<KeyColumn> keycolumns;
	private FixitJob fixitJob;
	private String critical;
	private String warning;
	private ExecutionDescriptor.OperatorType operator;
	/**
	 * Defaults to 1 when OCCURRENCES is absent or cannot be parsed, and is forced to 1 for push
	 * conditions.
	 */
	private int occurrences;
	private boolean nonConsecutiveOccurrences;
	private boolean noclearonnull;
	private String message;
	private String messagenlsid;
	private String columnname;
	private boolean push;
	private boolean generateinitclear;
	private String alertcontext;
	private String clearmessage;
	private String clearmessagenlsid;
	private boolean stateless;

	/**
	 * Collection item name
	 */
	private String collectionItemName;

    /**
     * True only when both thresholds equal NOT_DEFINED and there are no key columns.
     */
    private boolean notDefined;

	/**
	 * Upload triggers of this condition
	 */
	private List<UploadTrigger> uploadTriggers;

	/**
	 * Only the scalar fields are written; key columns, the fixit job, upload triggers and the
	 * collection item name are left out.
	 */
	public String getConditionAsXml()
	{
		StringWriter writer = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(writer, true);

        List<XMLAttribute> attrs = new ArrayList<XMLAttribute>(14);
        XMLTag tag = new XMLTag("Condition", attrs);

        attrs.add(new XMLAttribute("CRITICAL", critical));
        attrs.add(new XMLAttribute("WARNING", warning));
        // operator is never null here, because the constructor either sets it through valueOf or
        // throws.
        attrs.add(new XMLAttribute("OPERATOR", operator.toString()));
        attrs.add(new XMLAttribute("OCCURRENCES", Integer.toString(occurrences)));
        attrs.add(new XMLAttribute("NO_CLEAR_ON_NULL", Boolean.toString(noclearonnull)));
        attrs.add(new XMLAttribute("MESSAGE", message));
        attrs.add(new XMLAttribute("MESSAGE_NLSID", messagenlsid));
        attrs.add(new XMLAttribute("COLUMN_NAME", columnname));
        attrs.add(new XMLAttribute("PUSH", Boolean.toString(push)));
        attrs.add(new XMLAttribute("GENERATE_INIT_CLEAR", Boolean.toString(generateinitclear)));
        attrs.add(new XMLAttribute("ALERT_CONTEXT", alertcontext));
        attrs.add(new XMLAttribute("CLEAR_MESSAGE", clearmessage));
        attrs.add(new XMLAttribute("CLEAR_MESSAGE_NLSID", clearmessagenlsid));
        attrs.add(new XMLAttribute("STATELESS_ALERT", Boolean.toString(stateless)));
        attrs.add(new XMLAttribute("NON_CONSECUTIVE_OCCURRENCES", Boolean.toString(nonConsecutiveOccurrences)));

		// An IOException from the writer is ignored, and whatever was written up to that point is
		// returned.
		try
		{
			xmlWriter.writeTagOpen(tag, 0, false);
			xmlWriter.writeTagClose(tag, 0);

		}
		catch (IOException e)
		{
			// do nothing
		}

		return writer.toString();
	}

	public Condition(JaxbCondition jaxbCondition, String collectionItemName)
	{
        // Example: CRITICAL=NotDefined and WARNING=NotDefined with no key columns gives notDefined
        // true; any key column or a real threshold makes it false.
        if (jaxbCondition.getCRITICAL() != null && jaxbCondition.getCRITICAL().compareTo(NOT_DEFINED) == 0
                && jaxbCondition.getWARNING() != null && jaxbCondition.getWARNING().compareTo(NOT_DEFINED) == 0
                && (jaxbCondition.getKeyColumn() == null || jaxbCondition.getKeyColumn().isEmpty()))
                notDefined = true;
        else
        	notDefined = false;
		critical = jaxbCondition.getCRITICAL();
		warning = jaxbCondition.getWARNING();
		String op = jaxbCondition.getOPERATOR();
		// valueOf throws IllegalArgumentException for a name not in OperatorType and
		// NullPointerException when OPERATOR is missing, so construction fails in either case.
		operator = ExecutionDescriptor.OperatorType.valueOf(op);
		String occ = jaxbCondition.getOCCURRENCES();
		occurrences = 1;

		if (occ != null)
		{
			try
			{

				// Example: "3" gives 3 and "abc" keeps 1; zero and negative values are accepted as
				// parsed.
				occurrences = Integer.parseInt(occ);
			}
			catch (NumberFormatException e)
			{
				/*
				 * Default to 1 occurrence
				 */
			}
		}
		noclearonnull = "TRUE".equalsIgnoreCase(jaxbCondition.getNOCLEARONNULL());
		message = jaxbCondition.getMESSAGE();
		messagenlsid = jaxbCondition.getMESSAGENLSID();
		columnname = jaxbCondition.getCOLUMNNAME();
		push = "TRUE".equalsIgnoreCase(jaxbCondition.getPUSH());
		// Push overrides any OCCURRENCES value, so occurrences is 1 whenever push is true.
		if (push)
		{
			occurrences = 1;
		}
		nonConsecutiveOccurrences = "TRUE".equalsIgnoreCase(jaxbCondition.getNONCONSECUTIVEOCCURRENCES());
		generateinitclear = "TRUE".equalsIgnoreCase(jaxbCondition.getGENERATEINITCLEAR());
		alertcontext = jaxbCondition.getALERTCONTEXT();

		clearmessage = jaxbCondition.getCLEARMESSAGE();
		clearmessagenlsid = jaxbCondition.getCLEARMESSAGENLSID();
		// The defaults apply only when no clear message was given. The text becomes "CLEARED - "
		// plus the alert message, so "Disk full" gives "CLEARED - Disk full", and a missing clear
		// NLS id falls back to the message's id. An explicit clear message keeps its own NLS id,
		// which may be null.
		if (clearmessage == null)
		{
			if (message != null)
			{
				clearmessage = "CLEARED - " + message;
			}
			if (clearmessagenlsid == null)
			{
				clearmessagenlsid = messagenlsid;
			}
		}
		keycolumns = new ArrayList<KeyColumn>();
		// Relies on getKeyColumn returning a list, not null, as JAXB list getters create one when
		// it is absent.
		for (JaxbKeyColumn jaxbKeyColumn : jaxbCondition.getKeyColumn())
		{
			keycolumns.add(new KeyColumn(jaxbKeyColumn));
		}
		stateless = "TRUE".equalsIgnoreCase(jaxbCondition.getSTATELESSALERT());
		this.collectionItemName = collectionItemName;

		// fixitJob stays null when the source has none, so callers of getFixitJob must check for
		// null.
		if (jaxbCondition.getFixitJob() != null)
		{
			fixitJob = new FixitJob(jaxbCondition.getFixitJob());
		}
		else
		{
			fixitJob = null;
		}
		uploadTriggers = new ArrayList<UploadTrigger>();
		for (JaxbUploadTrigger jaxbUploadTrigger : jaxbCondition.getUploadTrigger())
		{
			uploadTriggers.add(new UploadTrigger(jaxbUploadTrigger));
		}
	}

	public boolean isNotDefined() {
		return notDefined;
	}
	
	/**
	 * Returns the internal list, not a copy, so changes made by callers are visible here.
	 */
	public List<KeyColumn> getKeyColumn()
	{
		return keycolumns;
	}

	public FixitJob getFixitJob()
	{
		return fixitJob;
	}

	public String getCritical()
	{
		return critical;
	}

	public String getWarning()
	{
		return warning;
	}

	public ExecutionDescriptor.OperatorType getOperator()
	{
		return operator;
	}

	public int getOccurrences()
	{
		return occurrences;
	}

	public boolean getNonConsecutiveOccurrences()
	{
		return nonConsecutiveOccurrences;
	}

	public boolean getNoClearOnNull()
	{
		return noclearonnull;
	}

	public String getMessage()
	{
		return message;
	}

	public String getMessageNLSId()
	{
		return messagenlsid;
	}

	public String getColumnName()
	{
		return columnname;
	}

	public boolean getPush()
	{
		return push;
	}

	public boolean getGenerateInitClear()
	{
		return generateinitclear;
	}

	public String getAlertContext()
	{
		return alertcontext;
	}

	public String getClearMessage()
	{
		return clearmessage;
	}

	public String getClearMessageNLSId()
	{
		return clearmessagenlsid;
	}

	public boolean getStateless_Alert()
	{
		return stateless;
	}

	public String getCollectionItemName()
	{
		return collectionItemName;
	}

	public List<UploadTrigger> getUploadTriggers()
	{
		return uploadTriggers;
	}

}
