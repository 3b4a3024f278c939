/*
 * Asks the agent for the full checksum of one of its files; the answer is a ChecksumFileResponse.
 * A peer agent gets it forwarded from an agent that prepares a resumable copy of the file.
 */
package oracle.sysman.gcagent.cxl;

public class ChecksumFileRequest extends TMRequest
{
  private static final long serialVersionUID = 1L;

  public ChecksumFileRequest(String fileName)
  {
    m_fileName = fileName;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  private final String m_fileName;
}
