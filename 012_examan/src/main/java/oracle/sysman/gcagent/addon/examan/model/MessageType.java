/*
 * One examan discovery message: its sequence number and time, level, code, the system and
 * component it concerns, and the problem and solution texts.
 */
package oracle.sysman.gcagent.addon.examan.model;

import java.util.GregorianCalendar;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access JAXB reads and writes these fields directly, not through the accessors, so
 * logic added to a getter or setter is skipped during binding. Every field mapped as an element
 * must be listed in propOrder; an element field left out makes JAXB reject the class when the
 * context is built. Elements are written in propOrder's order, so Code comes before Level in the
 * XML even though the fields are declared the other way round.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageType", propOrder = { "seq", "code", "level", "field", "problem", "solution", "url", "rawMessage", "timeStamp" })
public class MessageType
{

	// A primitive int: when Seq is absent on read the value stays 0, and on write the element is
	// always emitted, so 0 cannot be told apart from a missing number.
	@XmlElement(name = "Seq")
	protected int seq;

	@XmlElement(name = "Level")
	protected MessageLevelValues level;

	@XmlElement(name = "Code")
	protected String code;

	// sysType, comp and status are XML attributes, which is why propOrder leaves them out; a null
	// field means the attribute is not written.
	@XmlAttribute(name = "sysType")
	protected MessageSysTypeValues sysType;

	@XmlAttribute(name = "comp")
	protected MessageCompValues comp;

	@XmlAttribute(name = "status")
	protected MessageStatusValues status;

	@XmlElement(name = "Field")
	protected String field;

	@XmlElement(name = "Problem")
	protected String problem;

	@XmlElement(name = "Solution")
	protected String solution;

	@XmlElement(name = "Url")
	protected String url;

	@XmlElement(name = "RawMessage")
	protected String rawMessage;

	// Written and read as an xs:dateTime value through JAXB's standard Calendar mapping; null
	// leaves the element out.
	@XmlElement(name = "TimeStamp")
	protected GregorianCalendar timeStamp;

	public int getSeq()
	{
		return seq;
	}

	public void setSeq(int value)
	{
		this.seq = value;
	}

	public MessageLevelValues getLevel()
	{
		return level;
	}

	public void setLevel(MessageLevelValues value)
	{
		this.level = value;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String value)
	{
		this.code = value;
	}

	public MessageSysTypeValues getSysType()
	{
		return sysType;
	}

	public void setSysType(MessageSysTypeValues value)
	{
		this.sysType = value;
	}

	public MessageCompValues getComp()
	{
		return comp;
	}

	public void setComp(MessageCompValues value)
	{
		this.comp = value;
	}

	public MessageStatusValues getStatus()
	{
		return status;
	}

	public void setStatus(MessageStatusValues value)
	{
		this.status = value;
	}

	public String getField()
	{
		return field;
	}

	public void setField(String value)
	{
		this.field = value;
	}

	public String getProblem()
	{
		return problem;
	}

	public void setProblem(String value)
	{
		this.problem = value;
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
