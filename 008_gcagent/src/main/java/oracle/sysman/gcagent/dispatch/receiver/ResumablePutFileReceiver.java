/*
 * The agent's end of files put to it in blocks, where a put that broke off can be resumed. It keeps
 * the unfinished puts in its IncompletePutFileTable (mirrored into the state store, shown as the
 * IncompletePutFiles internal metric, each dropped when it expires). Preparing a put of a file
 * whose unfinished put has the same full checksum resumes that put; otherwise the put starts over.
 * Block size and expiry (milliseconds) default to ResumablePutFile.blockSize and
 * ResumablePutFile.expiry.
 */
package oracle.sysman.gcagent.dispatch.receiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;

public class ResumablePutFileReceiver
{
   private static final ConfigProperty<Integer> BLOCK_SIZE = Config.newIntProperty("ResumablePutFile.blockSize", 64 * 1024);
   private static final ConfigProperty<Integer> EXPIRY = Config.newIntProperty("ResumablePutFile.expiry", 24 * 60 * 60 * 1000);

   private static final ResumablePutFileReceiver s_instance = new ResumablePutFileReceiver();

   private final IncompletePutFileTable m_incompletePutFiles = new IncompletePutFileTable();

   private ResumablePutFileReceiver()
   {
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
    * gives its entry: the unfinished put of the same file and checksum, or a new one whose expiry
    * is scheduled.
    */
   public ResumablePutFileEntry prepare(String fileName, long fullChecksum, String owner)
   {
      PutFileName putFileName = new PutFileName(fileName);
      synchronized (m_incompletePutFiles) {
         ResumablePutFileEntry entry = m_incompletePutFiles.get(putFileName);
         if (entry != null && entry.getFullChecksum() == fullChecksum) {
            return entry;
         }
         m_incompletePutFiles.remove(putFileName);
         IncompletePutFileTable.CachedPutFileEntry newEntry = (IncompletePutFileTable.CachedPutFileEntry) m_incompletePutFiles.put(putFileName, owner, fullChecksum, true);
         newEntry.scheduleExpiration();
         return newEntry;
      }
   }
}
