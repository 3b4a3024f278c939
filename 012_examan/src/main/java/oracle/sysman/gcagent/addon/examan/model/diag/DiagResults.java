/*
 * The root of a diagnostics report: the Message of each check that ran.
 */
package oracle.sysman.gcagent.addon.examan.model.diag;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagResults", propOrder = { "messages" })
@XmlRootElement(name = "DiagResults")
public class DiagResults
{

	@XmlElement(name = "Message")
	protected List<Message> messages;

	// The live list, created on first call; entries are added through it.
	public List<Message> getMessages()
	{
		if (messages == null)
		{
			messages = new ArrayList<Message>();
		}
		return messages;
	}
}
