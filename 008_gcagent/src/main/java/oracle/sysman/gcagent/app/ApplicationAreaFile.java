/*
 * A top-level file or directory of an application area as the file server hands it out: its name,
 * a stream of its contents, and its removal, which gives its bytes back to the area's quota.
 */
package oracle.sysman.gcagent.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import oracle.sysman.emSDK.agent.file.ApplicationFile;

class ApplicationAreaFile implements ApplicationFile
{
	ApplicationAreaFile(ApplicationArea area, File file)
	{
		m_area = area;
		m_file = file;
	}

	@Override
	public String getName()
	{
		return m_file.getName();
	}

	@Override
	public InputStream getRawContents()
	{
		try
		{
			return new FileInputStream(m_file);
		}
		catch (FileNotFoundException x)
		{
			return null;
		}
	}

	/**
	 * Deletes the file and releases its size from the area's quota; false when it cannot be
	 * deleted (a directory that is not empty included).
	 */
	boolean remove()
	{
		final long size = m_area.getSize(m_file.getName());
		if (!m_file.delete())
		{
			return false;
		}
		try
		{
			m_area.getQuota().deduct(-size);
		}
		catch (OverQuotaException x)
		{
			// a release never goes over the quota
		}
		return true;
	}

	private final ApplicationArea m_area;
	private final File m_file;
}
