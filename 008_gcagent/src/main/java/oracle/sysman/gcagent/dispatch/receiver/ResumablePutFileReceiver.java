/*
 * The agent's end of files put to it in blocks, where a put that broke off can be resumed. It keeps
 * the unfinished puts in its IncompletePutFileTable (mirrored into the state store, shown as the
 * IncompletePutFiles internal metric, each dropped when it expires). Preparing a put of a file
 * whose unfinished put has the same full checksum resumes that put, unless its partial file does
 * not hold the blocks counted; otherwise the put starts over.
 * The input of a put is received through receive, whose blocks are recorded on the file's entry
 * once the sink that took them ended well, and which drops the entry once the put is complete. The
 * unfinished puts kept in the state store come back when the agent starts (a component). Block size
 * and expiry (milliseconds) default to ResumablePutFile.blockSize and ResumablePutFile.expiry.
 */
package oracle.sysman.gcagent.dispatch.receiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

public class ResumablePutFileReceiver extends TMComponent
{
   private static final ConfigProperty<Integer> BLOCK_SIZE = Config.newIntProperty("ResumablePutFile.blockSize", 64 * 1024);
   private static final ConfigProperty<Integer> EXPIRY = Config.newIntProperty("ResumablePutFile.expiry", 24 * 60 * 60 * 1000);

   private static final ResumablePutFileReceiver s_instance = new ResumablePutFileReceiver();

   private final IncompletePutFileTable m_incompletePutFiles = new IncompletePutFileTable();

   private ResumablePutFileReceiver()
   {
      super(TMComponentSvc.CompId.RESUMABLE_PUT_FILE_RECEIVER);
      InternalMetrics.getInstance().createInternalMetric(m_incompletePutFiles.getIncompletePutFileMetric());
   }

   public static ResumablePutFileReceiver getInstance()
   {
      return s_instance;
   }

   public int getDefaultBlockSize()
   {
      return BLOCK_SIZE.get().intValue();
   }

   public int getDefaultExpiry()
   {
      return EXPIRY.get().intValue();
   }

   /** The state store's name for the file's entry: the name URL-encoded, so that it has no path separator. */
   public static String generateFileNameStateKey(String fileName)
   {
      try {
         return URLEncoder.encode(fileName, "UTF-8");
      } catch (UnsupportedEncodingException uex) {
         throw new IllegalStateException(uex);
      }
   }

   /**
    * Registers a put of the file with its full checksum, put by the owner (the auth scheme), and
    * gives its entry: the unfinished put of the same file and checksum (started over when its
    * partial file does not hold the blocks counted), or a new one whose expiry is scheduled.
    */
   public ResumablePutFileEntry prepare(String fileName, long fullChecksum, String owner)
   {
      PutFileName putFileName = new PutFileName(fileName);
      synchronized (m_incompletePutFiles) {
         ResumablePutFileEntry entry = m_incompletePutFiles.get(putFileName);
         if (entry != null && entry.getFullChecksum() == fullChecksum) {
            if (!holdsBlocksReceived(entry)) {
               entry.clearBlocksReceived();
            }
            return entry;
         }
         m_incompletePutFiles.remove(putFileName);
         IncompletePutFileTable.CachedPutFileEntry newEntry = (IncompletePutFileTable.CachedPutFileEntry) m_incompletePutFiles.put(putFileName, owner, fullChecksum, true);
         newEntry.scheduleExpiration();
         return newEntry;
      }
   }

   /** At start the unfinished puts kept in the state store come back. */
   @Override
   public void tmNotifier(TMComponentSvc.TMState state, int stepid)
   {
      restore();
   }

   /**
    * The input of a put of the file prepared before, or null without an entry: the blocks read
    * through it, counted on from the blocks received (whose checksum is read back from the file,
    * which must hold them), are recorded on the file's entry once the sink took them (taken).
    */
   public Input receive(String fileName, InputStream in) throws IOException
   {
      final ResumablePutFileEntry entry = m_incompletePutFiles.get(new PutFileName(fileName));
      if (entry == null) {
         return null;
      }
      final CRC32 crc = new CRC32();
      if (!holdsBlocksReceived(entry)) {
         throw new IOException(fileName + " does not hold the " + entry.getBlocksReceived() + " blocks received");
      }
      if (entry.getBlocksReceived() > 0) {
         try (InputStream file = new FileInputStream(fileName)) {
            for (int block = 0; block < entry.getBlocksReceived(); block++) {
               crc.update(file.readNBytes(entry.getBlockSize()));
            }
         }
      }
      return new Input(in, entry, crc);
   }

   /** Whether the entry's partial file holds the blocks counted on it. */
   private static boolean holdsBlocksReceived(ResumablePutFileEntry entry)
   {
      return new File(entry.getFileName()).length() >= (long) entry.getBlocksReceived() * entry.getBlockSize();
   }

   /** The input of a put, from receive. */
   public class Input extends FilterInputStream
   {
      Input(InputStream in, ResumablePutFileEntry entry, CRC32 crc)
      {
         super(in);
         m_entry = entry;
         m_crc = crc;
      }

      /** A single byte is read as a block read of one, so that it is counted too. */
      @Override
      public int read() throws IOException
      {
         byte[] one = new byte[1];
         return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
         int count = super.read(b, off, len);
         m_ended = count < 0;
         for (int n, done = 0; done < count; done += n) {
            n = Math.min(count - done, m_entry.getBlockSize() - m_inBlock);
            m_crc.update(b, off + done, n);
            m_inBlock = (m_inBlock + n) % m_entry.getBlockSize();
            if (m_inBlock == 0) {
               m_blockChecksum = m_crc.getValue();
               m_blocks++;
            }
         }
         return count;
      }

      /**
       * The sink took all read so far (it ended well): the full blocks are recorded on the entry,
       * which is dropped when the input ended and all read has the file's full checksum.
       */
      public void taken()
      {
         if (m_blocks > 0) {
            m_entry.incrementBlocksReceived(m_blocks, m_blockChecksum);
         }
         if (m_ended && m_crc.getValue() == m_entry.getFullChecksum()) {
            m_incompletePutFiles.remove(m_entry.getPutFileName());
         }
      }

      private final ResumablePutFileEntry m_entry;
      private final CRC32 m_crc;
      private int m_inBlock;
      private volatile int m_blocks;
      private volatile long m_blockChecksum;
      private volatile boolean m_ended;
   }

   /**
    * Puts the entries kept in the state store (fileName|owner|fullChecksum|bytesReceived|
    * incrementalChecksum|expirationTime) back into the table, each with the time it had left.
    */
   private void restore()
   {
      final List<String> values = new ArrayList<String>();
      StateMgr.getInstance().stateSet("rpf", new StateMgr.StateCallback() {
         @Override
         public void stateElement(StateMgr.StateKey key, String value)
         {
            values.add(value);
         }
      });
      for (String value : values) {
         String[] field = value.split("\\|", -1);
         long expirationTime = Long.parseLong(field[5]);
         int expiry = (int) (expirationTime <= 0 ? expirationTime : Math.max(1, expirationTime - System.currentTimeMillis()));
         IncompletePutFileTable.CachedPutFileEntry entry = (IncompletePutFileTable.CachedPutFileEntry) m_incompletePutFiles.put(new PutFileName(field[0]), field[1], Long.parseLong(field[2]), expiry, false);
         entry.setBlocksReceived((int) (Long.parseLong(field[3]) / entry.getBlockSize()));
         entry.setIncrementalChecksum(Long.parseLong(field[4]));
         entry.scheduleExpiration();
      }
   }
}
