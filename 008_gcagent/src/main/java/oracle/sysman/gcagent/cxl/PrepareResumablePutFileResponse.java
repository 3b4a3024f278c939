/*
 * Where a resumable put of a file goes on: the checksum over the blocks the agent holds already,
 * the block size, and the number of the next block to send.
 */
package oracle.sysman.gcagent.cxl;

public class PrepareResumablePutFileResponse extends TMResponse
{
  private static final long serialVersionUID = 1L;

  public long getIncrementalChecksum()
  {
    return m_incrementalChecksum;
  }

  public void setIncrementalChecksum(long incrementalChecksum)
  {
    m_incrementalChecksum = incrementalChecksum;
  }

  public int getBlockSize()
  {
    return m_blockSize;
  }

  public void setBlockSize(int blockSize)
  {
    m_blockSize = blockSize;
  }

  public int getNextBlock()
  {
    return m_nextBlock;
  }

  public void setNextBlock(int nextBlock)
  {
    m_nextBlock = nextBlock;
  }

  private long m_incrementalChecksum;
  private int m_blockSize;
  private int m_nextBlock;
}
