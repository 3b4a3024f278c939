/*
 * The groups of diagnostic checks of a plug-in (root element DiagMetadata).
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diaggroup;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marked as the root element, so a JAXB context built on this class can read a whole document into
 * one instance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DiagMetadata")
public class DiagMetadata
{
	/**
	 * Each DiagGroup child element becomes one entry, in the order the groups appear.
	 */
	@XmlElement(name = "DiagGroup")
	protected List<DiagGroup> diagGroup;

	public List<DiagGroup> getDiagGroup()
	{
		// Lazily created so a document without groups yields an empty list instead of null.
		if (diagGroup == null)
		{
			diagGroup = new ArrayList<DiagGroup>();
		}
		return diagGroup;
	}
}
