/*
 * Keeps a sorted map of unfinished resumable put-file transfers, keyed by put file name, and
 * mirrors each entry into the StateMgr state store. The put methods build a CachedPutFileEntry,
 * store it, and write it out if it is dirty. Later changes to the entry mark it dirty and rewrite
 * it, and remove cancels the entry's timer and deletes its state entry. When scheduleExpiration is
 * called, it arms a task on the table's one shared Timer, which on firing calls onEntryExpired and
 * so goes through remove. IncompletePutFileMetric reports every entry as a metric row while
 * holding the table's lock.
 */
package oracle.sysman.gcagent.dispatch.receiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.ScheduleUtils;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * This class keeps track of all incomplete resumable put-file streams,
 * keyed by their put file name.
 */
public class IncompletePutFileTable
        extends TreeMap<PutFileName, ResumablePutFileEntry>

{
   /** Table entry whose changes are persisted to the state store. */
   @SuppressWarnings("serial")
   public class CachedPutFileEntry extends ResumablePutFileEntry
   {
      public CachedPutFileEntry(PutFileName fileName, String owner, int blockSize, long fullChecksum, int expiry, boolean dirty)
      {
         // A non-positive expiry is passed through unchanged, while a positive one is an offset
         // from now in milliseconds: expiry 60000 at time T gives an expiration time of T+60000.
         super(fileName, blockSize, fullChecksum, (expiry <= 0 ? expiry : System.currentTimeMillis() + expiry));
         setOwner(owner);
         m_dirty = dirty;
         if (willExpire()) {
            s_log.debug("Desired expiration at " + ScheduleUtils.getDateTimeComponent(new Date(getExpirationTime())));
         } else {
            s_log.debug("No expiration specified");
         }
      }

      public CachedPutFileEntry(PutFileName fileName, String owner, long fullChecksum, int expiry, boolean dirty)
      {
         // Takes the block size from the ResumablePutFileReceiver singleton and keeps the caller's
         // expiry.
         this(fileName, owner, ResumablePutFileReceiver.getInstance().getDefaultBlockSize(), fullChecksum, expiry, dirty);
      }

      public CachedPutFileEntry(PutFileName fileName, String owner, long fullChecksum, boolean dirty)
      {
         // Takes both the block size and the expiry from the ResumablePutFileReceiver defaults.
         this(fileName, owner, ResumablePutFileReceiver.getInstance().getDefaultBlockSize(), fullChecksum, ResumablePutFileReceiver.getInstance().getDefaultExpiry(), dirty);
      }

      /**
       * @param blocksReceived The blocksReceived to set.
       */
      @Override
      public void setBlocksReceived(int blocksReceived)
      {
         super.setBlocksReceived(blocksReceived);
         // Only marks the entry dirty and does not write it, so a caller that changes several
         // fields can write once afterwards.
         this.m_dirty = true;
      }

      /**
       * @param incrementalChecksum The incrementalChecksum to set.
       */
      @Override
      public void setIncrementalChecksum(long incrementalChecksum)
      {
         super.setIncrementalChecksum(incrementalChecksum);
         this.m_dirty = true;
      }

      @Override
      public synchronized void incrementBlocksReceived(int increment, long incrementalChecksum)
      {
         // Both setters only set the dirty flag, so the single serialize call writes the block
         // count and checksum together in one upsert.
         setBlocksReceived(getBlocksReceived() + increment);
         setIncrementalChecksum(incrementalChecksum);
         serialize();
      }

      @Override
      public synchronized boolean clearBlocksReceived() {
         boolean changed = super.clearBlocksReceived();
         // The OR keeps any earlier pending change, so a clear that changed nothing still leaves
         // unwritten updates to be written; serialize does nothing if the entry is clean.
         m_dirty |= changed;
         serialize();
         return changed;
      }

      @Override
      public void setExpirationTime(long expirationTime)
      {
         // Saves the new time at once, but the pending timer task is left as it is.
         super.setExpirationTime(expirationTime);
         this.m_dirty = true;
         serialize();
      }

      /**
       * Retrieves the dirty property
       *
       * @return Returns the dirty flag.
       */
      public synchronized boolean isDirty()
      {
         return m_dirty;
      }

      /**
       * Retrieves the m_inProgress property
       *
       * @return Returns the m_inProgress.
       */
      public synchronized boolean isInProgress()
      {
         return m_inProgress;
      }

      /**
       * @param inProgress The m_inProgress to set.
       */
      public synchronized void setInProgress(boolean inProgress)
      {
         this.m_inProgress = inProgress;
      }

      /**
      		Tests whether no expiration task is outstanding for this entry.

      		@return <code>true</code> if no expiration task is scheduled;
      			otherwise <code>false</code>
      	*/
      public synchronized boolean isExpired()
      {
         // True whenever no task is held: before any scheduling, after unscheduleExpiration, and
         // when willExpire was false.
         return (m_expirationTask == null);
      }

      /**
       * Writes this entry to the state store if it has changed since
       * it was last written.
       */
      synchronized void serialize()
      {
         // The flag is cleared only after the upsert returns, so if the upsert throws the entry
         // stays dirty and the next serialize tries again.
         if (m_dirty) {
            StateMgr.getInstance().upsertStateEntry(getStateKey(), marshalToStateValue());
            m_dirty = false;
         }
      }

      /**
      		Delete this entry from state file
      */
      synchronized void unserialize()
      {
         // Leaves the dirty flag untouched, so a later serialize would write the entry only if it
         // was dirty.
         StateMgr.getInstance().deleteStateEntry(getStateKey());
      }

      //
      // Reserved methods for IncompletePutFileTable use
      //

      /** Schedule an expiration timer for the owning mapping.  If a previous
      		expiration was outstanding, then it is cancelled.  If the entry
      		has no expiration time, then no new expiration timer will be started.
      */
      synchronized void scheduleExpiration()
      {
         // Cancels first, so an entry never has more than one live expiration task.
         unscheduleExpiration();
         if (willExpire()) {
            // Set up the new one
            m_expirationTask = new ResumablePutFileEntryExpiration(this);
            Date expirationDate = new Date(getExpirationTime());
            s_log.debug("Expiration scheduled for " + ScheduleUtils.getDateTimeComponent(expirationDate));
            // java.util.Timer runs every scheduled task on its single background thread, so
            // expirations from all entries run one after another.
            m_expirationTimer.schedule(m_expirationTask, expirationDate);
         } else {
            s_log.warn("Scheduling expiration for resumable put file of " + getFileName());
         }
         return;
      }

      /** Turns off any running expiration timer. */
      synchronized void unscheduleExpiration()
      {
         if (!isExpired()) {
            m_expirationTask.cancel(); // Ok to call if it has already run
         }
         // Cleared whether or not a task existed, so isExpired reports true afterwards.
         m_expirationTask = null;
      }

      String marshalToStateValue()
      {
         StringBuffer stateValue = new StringBuffer();
         stateValue.append(getFileName()).append(STATEVALUE_SEPARATOR);
         if (getOwner() != null) {
            stateValue.append(getOwner());
         }
         // Fields are
         // fileName|owner|fullChecksum|bytesReceived|incrementalChecksum|expirationTime; a null
         // owner leaves an empty field, as in "f||42|1024|7|0".
         return stateValue.append(STATEVALUE_SEPARATOR).append(Long.toString(getFullChecksum())).append(STATEVALUE_SEPARATOR).append(Long.toString(getBytesReceived()))
                 .append(STATEVALUE_SEPARATOR).append(Long.toString(getIncrementalChecksum())).append(STATEVALUE_SEPARATOR).append(Long.toString(getExpirationTime()))
                 .toString();
      }

      // Lazily builds the state store key for this entry's file name
      private StateMgr.StateKey getStateKey()
      {
         if (m_stateKey == null) {
            // Built once and cached, so serialize and unserialize always address the same state
            // entry.
            m_stateKey = new StateMgr.StateKey("rpf", ResumablePutFileReceiver.generateFileNameStateKey(getFileName()), false);
         }
         return m_stateKey;
      }

      /**
       * Always overwritten by the constructor argument.
       */
      private boolean m_dirty = true;
      private boolean m_inProgress = false;
      private TimerTask m_expirationTask;
      private StateMgr.StateKey m_stateKey;
   }

   /** Timer task that does the expiration maintenance for this put-file stream. */
   @SuppressWarnings("serial")
   public class ResumablePutFileEntryExpiration extends TimerTask
   {
      /**
       * The entry is required because run passes it to onEntryExpired.
       */
      ResumablePutFileEntryExpiration(CachedPutFileEntry entry)
      {
         super();
         if (entry == null) {
            throw new IllegalArgumentException("entry == null");
         }
         m_entry = entry;
      }

      /** Removes the associated entry from the table and clears it */
      @Override
      public void run()
      {
         // Runs on the Timer thread and locks the table, then remove locks the entry; this is the
         // same lock order remove uses for every caller.
         onEntryExpired(m_entry);
         // Drops the reference so the finished task no longer keeps the entry reachable.
         m_entry = null; // No longer associated to an entry
      }

      public CachedPutFileEntry m_entry;
   }

   public synchronized ResumablePutFileEntry put(PutFileName fileName, String owner, long fullChecksum, boolean dirty)
   {
      if (fileName == null) {
         throw new IllegalArgumentException("fileName == null");
      }
      // This overload takes the receiver's default expiry.
      CachedPutFileEntry cachedEntry = new CachedPutFileEntry(fileName, owner, fullChecksum, dirty);
      // Replaces any earlier entry with the same name (see put below).
      put(fileName, cachedEntry);
      // With dirty false nothing is written, because serialize writes only dirty entries.
      cachedEntry.serialize();
      return cachedEntry;
   }

   public synchronized ResumablePutFileEntry put(PutFileName fileName, String owner, long fullChecksum, int expiry, boolean dirty)
   {
      if (fileName == null) {
         throw new IllegalArgumentException("fileName == null");
      }
      // The expiry follows the constructor rule: a positive value is relative to now, and any
      // other value is stored as given.
      CachedPutFileEntry cachedEntry = new CachedPutFileEntry(fileName, owner, fullChecksum, expiry, dirty);
      put(fileName, cachedEntry);
      cachedEntry.serialize();
      return cachedEntry;
   }

   /**
    * Replaces any earlier entry with the same name, whose expiration is cancelled so that it
    * cannot remove the new entry by name; the earlier entry is returned, as the map's put does.
    */
   @Override
   public synchronized ResumablePutFileEntry put(PutFileName fileName, ResumablePutFileEntry entry)
   {
      ResumablePutFileEntry replaced = super.put(fileName, entry);
      if (replaced instanceof CachedPutFileEntry) {
         ((CachedPutFileEntry) replaced).unscheduleExpiration();
      }
      return replaced;
   }

   @Override
   public synchronized ResumablePutFileEntry remove(Object key)
   {
      // Returns null when no entry exists under the key, and then nothing else is done.
      ResumablePutFileEntry entry = super.remove(key);
      if (entry instanceof CachedPutFileEntry) {
         // The table is locked before the entry here, matching the lock order on the timer
         // expiration path.
         synchronized (entry) { // Get it locked down, just in case
            CachedPutFileEntry cachedEntry = (CachedPutFileEntry) entry;
            cachedEntry.unscheduleExpiration();
            cachedEntry.unserialize();
         }
      }
      return entry;
   }

   /**
    * The order must match the order in which metricValues fills each row; ExpirationTime comes
    * before BytesReceived here, unlike in the saved state string.
    */
   private static final MetricColDefn INCOMPLETE_PUT_FILE_COLUMNS[] = { new MetricColDefn("FileName", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
           new MetricColDefn("Owner", ColTypes.COLTYPES.STRING_TYPE.getInstance()), new MetricColDefn("FullChecksum", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
           new MetricColDefn("ExpirationTime", ColTypes.COLTYPES.DATE_TYPE.getInstance()), new MetricColDefn("BytesReceived", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
           new MetricColDefn("IncrementalChecksum", ColTypes.COLTYPES.LONG_TYPE.getInstance()) };

   /**
    * Exposes the list of all incomplete put files as a metric table.
    */
   class IncompletePutFileMetric extends MetricProjection
   {
      @Override
      public String metricName()
      {
         return "IncompletePutFiles";
      }

      @Override
      public String metricComment()
      {
         return "This gives the current state for every resumable put file that is not yet completed.";
      }

      @Override
      public MetricColDefn[] metricColumnNames()
      {
         return INCOMPLETE_PUT_FILE_COLUMNS;
      }

      @Override
      public void metricValues(FetchWriter fetch)
      {
         // Holds the table lock for the whole walk, so puts and removes cannot change the map
         // while rows are being written.
         synchronized (IncompletePutFileTable.this) {
            for (ResumablePutFileEntry entry : IncompletePutFileTable.this.values()) {
               // Sized from the column array, so each row has exactly one value per declared
               // column.
               Object[] values = new Object[INCOMPLETE_PUT_FILE_COLUMNS.length];
               int i = 0;
               values[i++] = entry.getFileName();
               values[i++] = entry.getOwner();
               values[i++] = entry.getFullChecksum();
               // an entry without expiration is shown as "N/A" instead of a date
               long expirationTime = entry.getExpirationTime();
               values[i++] = (expirationTime <= 0 ? "N/A" : new Date(expirationTime));
               values[i++] = entry.getBytesReceived();
               values[i++] = entry.getIncrementalChecksum();
               fetch.row(values);
            }
         }
      }
   }

   /** Called immediately after this file has expired. It will be removed from the list */
   synchronized void onEntryExpired(ResumablePutFileEntry entry)
   {
      // Goes through the overridden remove, so the timer is cancelled and the state entry deleted
      // as well as the map entry dropped.
      remove(entry.getPutFileName());
   }

   MetricProjection getIncompletePutFileMetric()
   {
      return new IncompletePutFileMetric();
   }

/** This timer is used for all entry expirations */
   private final Timer m_expirationTimer = new Timer();

/** Logger */
   private static final Logger s_log = LoggingManager.getLogger(IncompletePutFileTable.class);

   /**
    * Separator between the fields written by marshalToStateValue.
    */
   static final char STATEVALUE_SEPARATOR = '|';
}
