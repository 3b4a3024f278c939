/*
 * One diagnostic check result: its id, code, component field, outcome, issue and solution texts,
 * a link and the raw output, stamped with the time it was added.
 */
package oracle.sysman.gcagent.addon.examan.model.diag;

import java.util.GregorianCalendar;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the five elements are in propOrder; id, code, field and results are attributes of the
 * Message element and are written regardless of that order. A new element field must be added to
 * propOrder or JAXB refuses the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = { "issue", "solution", "url", "rawMessage", "timeStamp" })
public class Message
{

	// Primitive int: always written, and an absent id attribute reads back as 0.
	@XmlAttribute(name = "id")
	protected int id;

	@XmlAttribute(name = "code")
	protected String code;

	// FieldTypeValues has the single constant COMPUTE, so no other kind can be stored here without
	// extending that enum.
	@XmlAttribute(name = "field")
	protected FieldTypeValues field;

	// Either OK or ERROR; null means the attribute is omitted.
	@XmlAttribute(name = "results")
	protected ResultValues results;

	@XmlElement(name = "Issue")
	protected String issue;

	@XmlElement(name = "Solution")
	protected String solution;

	@XmlElement(name = "Url")
	protected String url;

	@XmlElement(name = "RawMessage")
	protected String rawMessage;

	// Written as xs:dateTime through JAXB's Calendar mapping; nothing in this class fills it, so
	// it stays null until set.
	@XmlElement(name = "TimeStamp")
	protected GregorianCalendar timeStamp;

	public int getId()
	{
		return id;
	}

	public void setId(int value)
	{
		this.id = value;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String value)
	{
		this.code = value;
	}

	public FieldTypeValues getField()
	{
		return field;
	}

	public void setField(FieldTypeValues value)
	{
		this.field = value;
	}

	public ResultValues getResults()
	{
		return results;
	}

	public void setResults(ResultValues value)
	{
		this.results = value;
	}

	public String getIssue()
	{
		return issue;
	}

	public void setIssue(String value)
	{
		this.issue = value;
	}

	public String getSolution()
	{
		return solution;
	}

	public void setSolution(String value)
	{
		this.solution = value;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String value)
	{
		this.url = value;
	}

	public String getRawMessage()
	{
		return rawMessage;
	}

	public void setRawMessage(String value)
	{
		this.rawMessage = value;
	}

	public GregorianCalendar getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(GregorianCalendar value)
	{
		this.timeStamp = value;
	}
}
