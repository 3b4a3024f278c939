/*
 * The applications that keep an area of files on the agent (below sysman/emd/state/applications of
 * the state directory); the constant's name is the application id that file-server clients give.
 */
package oracle.sysman.gcagent.app;

public enum ApplicationID
{
	DISCOVERY("discovery");

	private final String m_directoryName;

	private ApplicationID(String directoryName)
	{
		m_directoryName = directoryName;
	}

	/**
	 * The name of the application's directory below the applications directory.
	 */
	public String getDirectoryName()
	{
		return m_directoryName;
	}
}
