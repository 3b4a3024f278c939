/*
 * The agent's answer that an operation (streamed or plain) started: the job's output and exit
 * packet follow in the response's attachment. Internal: the command was one of the agent's internal commands.
 */
package oracle.sysman.gcagent.cxl;

public class PerformStreamedOperationResponse extends TMResponse
{
  private static final long serialVersionUID = 1L;

  public void setInternal(boolean internal)
  {
    m_internal = internal;
  }

  /** The length of the file that a fetch streams, -1 for other operations. */
  public void setFileLength(long fileLength)
  {
    m_fileLength = fileLength;
  }

  private boolean m_internal;
  private long m_fileLength = -1L;
}
