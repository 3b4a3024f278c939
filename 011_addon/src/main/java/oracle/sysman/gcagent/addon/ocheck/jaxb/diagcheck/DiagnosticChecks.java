/*
 * A file of diagnostic checks (root element DiagnosticChecks).
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DiagnosticChecks")
public class DiagnosticChecks
{
	/**
	 * JAXB fills this from every DiagnosticCheck child element, in document order.
	 */
	@XmlElement(name = "DiagnosticCheck")
	protected List<DiagnosticCheck> diagnosticCheck;

	/**
	 * Never null: a file without checks gets an empty list, made on the first call and kept, and
	 * evalChecks then loops over nothing. The live list is returned, not a copy.
	 */
	public List<DiagnosticCheck> getDiagnosticCheck()
	{
		if (diagnosticCheck == null)
		{
			diagnosticCheck = new ArrayList<DiagnosticCheck>();
		}
		return diagnosticCheck;
	}
}
