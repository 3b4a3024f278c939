/*
 * A discovery message as the targets document carries it.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * There is no root-element annotation, so a message is written only inside another element, such
 * as the Message list of DiscoveryWarning. The six values seq, level, code, sysType, comp and
 * status are attributes. The other six are child elements in propOrder order: Field, Problem,
 * Solution, Url, RawMessage, TimeStamp. This class has the same simple name as the model package's
 * MessageType that HostCommands fills, so code that uses both needs a qualified name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageType", propOrder = { "field", "problem", "solution", "url", "rawMessage", "timeStamp" })
public class MessageType
{

	// The sequence number is kept as text, so comparing two values as strings puts "10" before
	// "9".
	@XmlAttribute(name = "seq")
	protected String seq;

	// Level, code, sysType, comp and status are free strings here. Nothing in this class limits
	// them to the model's enumerated value sets.
	@XmlAttribute(name = "level")
	protected String level;

	@XmlAttribute(name = "code")
	protected String code;

	@XmlAttribute(name = "sysType")
	protected String sysType;

	@XmlAttribute(name = "comp")
	protected String comp;

	@XmlAttribute(name = "status")
	protected String status;

	@XmlElement(name = "Field")
	protected String field;

	@XmlElement(name = "Problem")
	protected String problem;

	@XmlElement(name = "Solution")
	protected String solution;

	@XmlElement(name = "Url")
	protected String url;

	// Holds the unprocessed text behind the message, next to the Problem and Solution texts.
	@XmlElement(name = "RawMessage")
	protected String rawMessage;

	// The timestamp is an unparsed string. Its format is whatever the producer wrote.
	@XmlElement(name = "TimeStamp")
	protected String timeStamp;

	public String getSeq()
	{
		return seq;
	}

	public void setSeq(String value)
	{
		this.seq = value;
	}

	public String getLevel()
	{
		return level;
	}

	public void setLevel(String value)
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

	public String getSysType()
	{
		return sysType;
	}

	public void setSysType(String value)
	{
		this.sysType = value;
	}

	public String getComp()
	{
		return comp;
	}

	public void setComp(String value)
	{
		this.comp = value;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String value)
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

	public String getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(String value)
	{
		this.timeStamp = value;
	}
}
