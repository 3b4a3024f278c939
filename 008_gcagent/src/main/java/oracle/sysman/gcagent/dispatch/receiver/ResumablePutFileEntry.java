/*
 * How far the put of one file in blocks has come: the file's name and full checksum, the block
 * size, the blocks received so far with the checksum over them (incremental), who put it, and when
 * the unfinished put expires (0 or less: never). A put that is resumed goes on from the blocks
 * received.
 */
package oracle.sysman.gcagent.dispatch.receiver;

import java.io.Serializable;

public class ResumablePutFileEntry implements Serializable
{
   private static final long serialVersionUID = 1L;

   public ResumablePutFileEntry(PutFileName fileName, int blockSize, long fullChecksum, long expirationTime)
   {
      m_fileName = fileName;
      m_blockSize = blockSize;
      m_fullChecksum = fullChecksum;
      m_expirationTime = expirationTime;
   }

   public PutFileName getPutFileName()
   {
      return m_fileName;
   }

   public String getFileName()
   {
      return m_fileName.toString();
   }

   public String getOwner()
   {
      return m_owner;
   }

   public void setOwner(String owner)
   {
      m_owner = owner;
   }

   public int getBlockSize()
   {
      return m_blockSize;
   }

   public long getFullChecksum()
   {
      return m_fullChecksum;
   }

   public int getBlocksReceived()
   {
      return m_blocksReceived;
   }

   public void setBlocksReceived(int blocksReceived)
   {
      m_blocksReceived = blocksReceived;
   }

   /** The bytes of the blocks received so far. */
   public long getBytesReceived()
   {
      return (long) m_blocksReceived * m_blockSize;
   }

   public long getIncrementalChecksum()
   {
      return m_incrementalChecksum;
   }

   public void setIncrementalChecksum(long incrementalChecksum)
   {
      m_incrementalChecksum = incrementalChecksum;
   }

   /** Records more blocks received, with the checksum over all blocks received now. */
   public synchronized void incrementBlocksReceived(int increment, long incrementalChecksum)
   {
      setBlocksReceived(getBlocksReceived() + increment);
      setIncrementalChecksum(incrementalChecksum);
   }

   /** Starts the put over; true when blocks had been received. */
   public synchronized boolean clearBlocksReceived()
   {
      boolean changed = (m_blocksReceived != 0 || m_incrementalChecksum != 0);
      m_blocksReceived = 0;
      m_incrementalChecksum = 0;
      return changed;
   }

   public long getExpirationTime()
   {
      return m_expirationTime;
   }

   public void setExpirationTime(long expirationTime)
   {
      m_expirationTime = expirationTime;
   }

   public boolean willExpire()
   {
      return m_expirationTime > 0;
   }

   private final PutFileName m_fileName;
   private final int m_blockSize;
   private final long m_fullChecksum;
   private String m_owner;
   private int m_blocksReceived;
   private long m_incrementalChecksum;
   private long m_expirationTime;
}
