/*
 * The full checksum of a file, as the agent that holds the file computed it.
 */
package oracle.sysman.gcagent.cxl;

public class ChecksumFileResponse extends TMResponse
{
  private static final long serialVersionUID = 1L;

  public ChecksumFileResponse(long fullChecksum)
  {
    m_fullChecksum = fullChecksum;
  }

  public long getFullChecksum()
  {
    return m_fullChecksum;
  }

  private final long m_fullChecksum;
}
