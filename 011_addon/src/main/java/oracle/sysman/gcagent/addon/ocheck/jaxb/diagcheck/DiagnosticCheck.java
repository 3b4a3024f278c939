/*
 * One diagnostic check: its name, what it is about, the platforms and versions it applies to,
 * the key columns of its rows, and the fetchlet query that runs it.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiagnosticCheck
{
	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlElement(name = "Description")
	protected Description description;
	@XmlElement(name = "PlatformCheck")
	protected PlatformCheck platformCheck;
	@XmlElement(name = "VersionCheck")
	protected VersionCheck versionCheck;
	@XmlElement(name = "KeyList")
	protected KeyList keyList;
	@XmlElement(name = "QueryDescriptor")
	protected QueryDescriptor queryDescriptor;

	public String getName()
	{
		return name;
	}

	public Description getDescription()
	{
		return description;
	}

	public PlatformCheck getPlatformCheck()
	{
		return platformCheck;
	}

	public VersionCheck getVersionCheck()
	{
		return versionCheck;
	}

	public KeyList getKeyList()
	{
		return keyList;
	}

	public QueryDescriptor getQueryDescriptor()
	{
		return queryDescriptor;
	}
}
