/*
 * Manages one application's directory under a parent directory: listing and resolving its files
 * for file-server clients, and protecting multi-file put and remove operations with backup,
 * staging and list files. A caller builds a FileList, calls lock() to claim its file names and
 * write an on-disk list file, moves originals aside with backupFile or emptyFile, writes new
 * content through staging files, and finally calls unlock(). After an interruption, cleanup()
 * replays the leftover list files through undo(), then purges backups and staged files. The nested
 * Quota tracks bytes used against a configured or inherited limit, and OperationSummary records
 * and persists the last put and remove times.
 */
package oracle.sysman.gcagent.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oracle.sysman.emSDK.agent.client.exception.FileOperationException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.file.ApplicationFile;
import oracle.sysman.emSDK.agent.file.ApplicationFileServer;
import oracle.sysman.emSDK.agent.file.NoSuchApplicationException;
import oracle.sysman.gcagent.app.ApplicationMetadataManager.OperationType;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * The <B>ApplicationArea</B> class provides access to an application's directory
 * tree and manages its contents.
 */
public class ApplicationArea implements ApplicationFileServer
{
	/**
	 * Quiesce lifecycle of the area, changed only through setQuiesceState; the file-server methods
	 * check it only with assertions, against QUIESCED.
	 */
	public enum QuiesceState
	{
		UNQUIESCED,
		QUIESCING,
		QUIESCED,
		UNQUIESCING
	}
	
	/**
	 * A null directoryName yields the area root itself; any other name goes through
	 * getAbsoluteFileName, so it may not resolve outside the area.
	 */
	@Override
	public synchronized String getApplicationDirectoryPath(String applicationId, String directoryName)
			throws NoSuchApplicationException
	{
		if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
		if (!applicationId.equals(m_id.name()))
		{
			throw new NoSuchApplicationException(applicationId);
		}
		
		assert m_state != QuiesceState.QUIESCED;
		return (directoryName == null) ? m_directory.getAbsolutePath() : getAbsoluteFileName(directoryName);
	}

	/**
	 * The name is resolved and containment-checked before the existence test, so a path that
	 * escapes the area fails with IllegalArgumentException rather than FileNotFoundException.
	 */
	@Override
	public synchronized ApplicationFile getApplicationFile(String applicationId, String fileName)
			throws FileNotFoundException, NoSuchApplicationException
	{
		if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
		if (fileName == null) throw new IllegalArgumentException("fileName == null");
		if (!applicationId.equals(m_id.name()))
		{
			throw new NoSuchApplicationException(applicationId);
		}
		
		final String absFileName = getAbsoluteFileName(fileName);
		final File appFile = new File(absFileName);
		if (!appFile.exists())
		{
			throw new FileNotFoundException();
		}
		
		return new ApplicationAreaFile(this, appFile);
	}

	/**
	 * Only top-level entries are returned. The staging and backup directories and "_amdf.*.lst"
	 * list files are skipped, and the regular expression must match the whole file name, because
	 * String.matches is used.
	 */
	@Override
	public Collection<ApplicationFile> listApplicationFiles(
														String applicationId,
														String	filterRegexp)
		throws NoSuchApplicationException
	{
		if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
		if (!applicationId.equals(m_id.name()))
		{
			throw new NoSuchApplicationException(applicationId);
		}
		
		assert m_state != QuiesceState.QUIESCED;
		File[] rawFiles;
		rawFiles = m_directory.listFiles();
		final LinkedList<ApplicationFile> appFiles;
		synchronized (this)
		{	
			assert m_state != QuiesceState.QUIESCED;
			appFiles = new LinkedList<ApplicationFile>();
			for (File rawFile : rawFiles)
			{
				final String fn = rawFile.getName();
				assert fn != null;
				if (STAGING_DIRNAME.equals(fn) || BACKUP_DIRNAME.equals(fn))
				{
					// filter out internal use directories
					continue;
				}
				
				if (
					fn.startsWith("_amdf.") &&
					fn.endsWith(".lst")
				)
				{
					// filter out file list files
					continue;
				}
				
				// filter by the optional regular expression
				if (
					(filterRegexp != null)
					&& !fn.matches(filterRegexp)
				)
				{
					continue;
				}
				
				appFiles.add(new ApplicationAreaFile(this, rawFile));
			}
		}
		return appFiles;
	}

	/**
	 * Same as the filtered overload with no pattern, so every visible entry is returned.
	 */
	@Override
	public synchronized Collection<ApplicationFile> listApplicationFiles(String applicationId)
			throws NoSuchApplicationException
	{
		return listApplicationFiles(applicationId, null);
	}

	/**
	 * Reads the in-memory PUT summary, which is set either by updateSummary or by stateElement.
	 */
	@Override
	public synchronized long lastPutTime(String applicationId) throws NoSuchApplicationException
	{
		if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
		if (!applicationId.equals(m_id.name()))
		{
			throw new NoSuchApplicationException(applicationId);
		}
		
		return m_putSummary.getLastPerformed();
	}

	@Override
	public synchronized long lastRemoveTime(String applicationId) throws NoSuchApplicationException
	{
		if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
		if (!applicationId.equals(m_id.name()))
		{
			throw new NoSuchApplicationException(applicationId);
		}
		
		return m_removeSummary.getLastPerformed();
	}

	/**
	 * The <B>FileList</B> class is used for materializing the list of
	 * a file operation, whether performed locally or remotely.
	 */
	public class FileList
	{	
		/**
		 * Rebuilds a FileList from a list file written by lock(). The file name must split on '.'
		 * into exactly three tokens, for example "_amdf.<hash>.lst", and the hash is taken from
		 * the middle token. The content is read as whitespace-separated tokens: the operation
		 * name, then the operation type, then one file name per token.
		 */
		public FileList(File lockFile)
		{
			m_mutable = true;
			
			StringTokenizer tk =
				new StringTokenizer(lockFile.getName(), ".");
			if (tk.countTokens() != 3)
			{
				throw new IllegalArgumentException(
					"lockFile.getName() is invalid");
			}
			
			String token = tk.nextToken();
			assert LISTFILE_PREFIX.equals(token);
			m_nameHash = tk.nextToken();
			token = tk.nextToken();
			assert LISTFILE_SUFFIX.equals(token);
			InputStreamReader reader = null;
			try
			{
				int read = 0;
				char[] buf = new char[128];
				StringBuffer list = new StringBuffer();
				reader = new InputStreamReader(
					new FileInputStream(lockFile));
				while ((read = reader.read(buf)) >= 0)
				{
					list.append(buf, 0, read);
				}
				
				// StringTokenizer's default delimiters split on any whitespace, so the newlines
				// written by lock() separate the tokens.
				tk = new StringTokenizer(list.toString());
				if (tk.hasMoreTokens())
				{
					m_name = tk.nextToken();
				}
				else
				{
					throw new IllegalStateException("lockFile is empty");
				}
				
				if (tk.hasMoreTokens())
				{
					// An unknown type name makes OperationType.valueOf throw
					// IllegalArgumentException, which the constructor does not catch.
					m_opType = OperationType.valueOf(tk.nextToken());
				}
				else
				{
					throw new IllegalStateException("lockFile corruption " +
						"(no operation type)");
				}
				
				while (tk.hasMoreTokens())
				{
					addFileName(tk.nextToken());
				}		
			}
			catch (FileNotFoundException x)
			{
				throw new IllegalArgumentException("lockFile does not exist");
			}
			catch (IOException x)
			{
				throw new IllegalArgumentException("lockFile cannot be read");
			}
			finally
			{
				FileUtils.silentClose(reader);
			}
			// Set only after all names have been added, which freezes a list that was read back
			// from disk.
			m_mutable = false;
		}
					
		/**
		 * Newlines are rejected because lock() writes one entry per line, and a name containing a
		 * newline would split into extra tokens when the file is read back.
		 */
		public FileList(String name, OperationType opType)
		{
			if (name == null) throw new IllegalArgumentException("name == null");
			if (name.indexOf('\n') >= 0) throw new IllegalArgumentException("name contains \\n");
			if (opType == null) throw new IllegalArgumentException("opType == null");
			m_name = name;
			// The hash, rather than the raw name, forms the list-file name, so two FileLists with
			// the same name map to the same lock file.
			m_nameHash = ApplicationMetadataManager.hashName(name);
			if (s_log.isDebugEnabled())
			{
				s_log.debug(opType.name() + " operation named \"" + name +
					"\" hashed to " + m_nameHash);
			}
			
			m_opType = opType;
			m_mutable = true;
		}
		
		public String getName() { return m_name; }
		
		public String getNameHash() { return m_nameHash; }
		
		public OperationType getOperationType() { return m_opType; }
		
		/**
		 * Null names are ignored silently. After lock(), or after the file-based constructor,
		 * adding a name throws until unlock() makes the list mutable again.
		 */
		public void addFileName(String fileName)
		{
			if (!m_mutable)
				throw new IllegalStateException("!FileList.m_mutable");
			
			if (fileName != null)
				m_fileNames.add(fileName);
		}
		
		/**
		 * Names come back in sorted order, because the backing collection is a TreeSet, which also
		 * drops duplicates.
		 */
		public Collection<String> getFileNames()
		{
			return Collections.unmodifiableCollection(m_fileNames);
		}
		
		/**
		 * Fails if a list file for the same name hash already exists, or if any of its file names
		 * is already claimed by another locked FileList of this area. Names are claimed under the
		 * m_filesInProgress monitor while they are written to the list file, so two lists cannot
		 * claim the same file at the same time.
		 */
		public void lock()
			throws Exception
		{
			File listLock = null;
			try
			{
				listLock = new File(m_directory, listFileName());
				if (listLock.exists())
				{
					listLock = null;
					throw new Exception(
						String.format(
							"operation named \"%s\" is in progress",
							m_name));
				}
				
				// synchronizing access to the full map of files in progress
				synchronized (m_filesInProgress)
				{
					// Records only the names this call inserted, so the rollback below never
					// releases names that belong to another locked list.
					final LinkedList<String> addedFiles = new LinkedList<String>();
					OutputStreamWriter writer = null;
					
					try
					{
						writer = new OutputStreamWriter(
							FileUtils.createOutputStream(listLock, false, true));
						writer.write(m_name + "\n");
						writer.write(m_opType.name() + "\n");
						for (String fileName : m_fileNames)
						{
							// put files to the map conditionally
							if (m_filesInProgress.contains(fileName))
							{
								throw new Exception(
									"file " + fileName + " being changed");
							}
							
							m_filesInProgress.add(fileName);
							addedFiles.add(fileName);
							// saving the file list to file
							writer.write(fileName + "\n");
						}
						writer.close();
						writer = null;
					}
					catch (IOException iox)
					{
						for (String addedFile : addedFiles)
						{
							m_filesInProgress.remove(addedFile);
						}
						
						// I/O failures are rethrown as FileOperationException and then reach the
						// outer handler, which deletes the partial list file.
						throw new FileOperationException(
							new HardcodedMessage(
								"unable to produce file list " +
								"for {0} transfer operation named \"{1}\"",
								new Object[] {
									m_id.toString(),
									m_name }),
							iox);
					}
					catch (Exception x)
					{
						// only undoing the changes to the map of in-progress files
						for (String addedFile : addedFiles)
						{
							m_filesInProgress.remove(addedFile);
						}
						
						throw x;
					}
					finally
					{
						if (writer != null)
						{
							writer.flush();
							writer.close();
						}
					}
					
					// Once locked, the list is frozen until unlock().
					m_mutable = false;
				}
			}
			catch (Exception x)
			{
				// Any failure deletes this call's list file. The listLock reference is null here
				// when the File constructor itself threw, or when the list file belongs to an
				// operation already in progress.
				if (listLock != null)
				{
					listLock.delete();
				}
				throw x;
			}
		}
		
		/**
		 * Releases every claimed name and deletes the list file. A missing list file is only
		 * logged, and the list becomes mutable again either way.
		 */
		public void unlock()
		{
			synchronized (m_filesInProgress)
			{
				// removing files from the list for all participating files
				for (String fileName : m_fileNames)
				{
					final Object removedFileName =
						m_filesInProgress.remove(fileName);
					assert removedFileName != null;
				}
				
				final File fileLock = new File(m_directory, listFileName());
				if (!fileLock.exists())
				{
					s_log.warn("unlock called with no file list file");
				}
				else
				{
					fileLock.delete();
				}
				
				m_mutable = true;
			}
		}
		
		/**
		 * Rolls back an interrupted operation from its file names. For PUT, every backup is moved
		 * back over the target and the staging copy is deleted. For REMOVE, only the backups are
		 * restored. If a backup cannot be renamed back, it is renamed to "<name>.kp_", so the
		 * backup purge in cleanup() leaves it in place.
		 */
		void undo()
				throws ApplicationAreaBrokenException
		{
			if (m_opType == null) throw new IllegalStateException("m_opType == null");
			switch (m_opType)
			{
								
				case PUT:
				{
					for (String fileName : m_fileNames)
					{
						try
						{
							restoreFile(fileName);
						}
						catch (FileRenameException frx)
						{
							s_log.warn("unable to restore file from backup: " + frx.toString());
							keepBackup(fileName);
						}
						finally
						{
							// Runs whether or not the restore succeeded, so no staged upload
							// outlives the undo.
							removeStaging(fileName);
						}
					}
					break;
				}
						
				case REMOVE:
				{
					for (String fileName : m_fileNames)
					{
						try
						{
							restoreFile(fileName);
						}
						catch (FileRenameException frx)
						{
							s_log.warn("unable to restore file from backup: " + frx.toString());
							keepBackup(fileName);
						}
					}
					break;
				}
				
				default:
					throw new IllegalStateException("m_opType not in {PUT,REMOVE}");
			}
		}
		
		/**
		 * For example, a hash "abc" gives "_amdf.abc.lst", the three-token form the file-based
		 * constructor requires.
		 */
		private String listFileName()
		{
			return LISTFILE_PREFIX + "." + m_nameHash + "." + LISTFILE_SUFFIX;
		}
		
		private final String m_nameHash;
		private final String m_name;
		private final OperationType m_opType;
		/**
		 * A TreeSet, so names are kept sorted and unique, and a null entry never reaches it
		 * because addFileName filters nulls.
		 */
		private final Collection<String> m_fileNames = new TreeSet<String>();

		// m_mutable is used to prevent adding file names to the list if not needed.
		private boolean m_mutable;
	}
	
	public FileList newFileList(String name, OperationType opType)
	{
		return new FileList(name, opType);
	}
	
	/**
	 * Only builds the path. The first call creates the staging directory through
	 * getStagingDirectory, and that call throws if the directory cannot be made.
	 */
	public File createStagingFile(String fileName)
			throws ApplicationAreaBrokenException
	{
		return new File(getStagingDirectory(), fileName);
	}
	
	/**
	 * Returns false and changes nothing when no backup exists. Otherwise it deletes any current
	 * file at the target so the rename can succeed, then moves the backup into place.
	 */
	public boolean restoreFile(String fileName)
			throws FileRenameException,
					ApplicationAreaBrokenException
	{
		final File original = new File(m_directory, fileName);
		final File backup = new File(getBackupDirectory(), fileName);
		if (backup.exists())
		{
			if (original.exists())
			{	
				// moving out of the way any file that will obstruct
				// the renaming
				original.delete();
			}
			
			if (!backup.renameTo(original))
			{
				throw new FileRenameException(backup, original);
			}
			return true;
		}
		return false;
	}
		
	/**
	 * Only files created by this class can be removed. Any other ApplicationFile implementation
	 * yields false.
	 */
	public boolean remove(ApplicationFile file)
	{
		return (file instanceof ApplicationAreaFile) ?
			((ApplicationAreaFile)file).remove() :
			false;
	}
	
	/**
	 * Compares ids by reference, matching hashCode, which uses the id's ordinal.
	 */
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof ApplicationArea) ?
			(((ApplicationArea)o).m_id == m_id) :
			false;
	}
	
	@Override
	public int hashCode()
	{
		return m_id.ordinal();
	}
	
	public boolean isDisabled() { return m_disabled; }
	
	/**
	 * Unlike stateElement, this also persists the time through StateMgr. A null type, or a type
	 * other than PUT or REMOVE, throws IllegalArgumentException.
	 */
	public void updateSummary(OperationType type, long timePerformed)
	{
		OperationSummary summary = null;
		if (type != null)
		{
			switch (type)
			{
				case PUT: summary = m_putSummary; break;
				case REMOVE: summary = m_removeSummary; break;
			}
		}
		
		if (summary == null)
		{
			throw new IllegalArgumentException("type " + type + " is not valid");
		}
		
		summary.update(timePerformed);
	}
		
	/**
	 * The <B>ApplicationArea.Quota</B> class implements a space quota and
	 * enforces it that way so that an individual application cannot grow too
	 * much and prevent other applications from distributing files.
	 */
	public class Quota implements ConfigProperty.ChangeListener<Long>
	{
		/**
		 * A positive limit is enforced against m_available. For example, with a limit of 100 and
		 * 20 bytes available, deducting 30 throws. A negative amount is a release: it lowers
		 * m_used and raises m_available. With no positive limit, only m_used changes.
		 */
		public synchronized void deduct(long used)
				throws OverQuotaException
		{
			if (	(m_limit > 0L) &&
					(used > 0L) &&
					(used > m_available)	)
			{
				throw new OverQuotaException(m_id, m_limit);
			}
			
			m_used += used;
			
			if (m_limit > 0L)
			{
				// the application area is limited
				m_available -= used;
			}
		}
		
		/**
		 * Throws only when a positive limit exists and no bytes remain. A limit of zero or less
		 * never fails.
		 */
		public synchronized void check() throws OverQuotaException
		{
			if (m_limit > 0L)
			{
				// the application area is limited
				if (m_available <= 0L) 
				{
					throw new OverQuotaException(ApplicationArea.this.m_id, m_limit);
				}
			}
		}
		
		/**
		 * A configured value of null or -1 switches the area to the global quota. Any other value,
		 * including other negatives, goes to setLimit, where _setLimit maps negatives to the 10
		 * MiB default.
		 */
		@Override public void onChange(Long oldValue, Long newValue)
		{
			// -1 means the limit is inherited from the global quota
			if (newValue != null && -1L != newValue)
			{
				setLimit(newValue);
			}
			else
			{
				setInheritedLimit(ApplicationMetadataManager.APPLICATION_METADATA_QUOTA.get());
			}
		}
		
		@Override public String toString()
		{
			return String.format("Quota:%d(b), Used:%d(b)", m_limit, m_used);
		}
		
		long getLimit() { return m_limit; }
		
		synchronized void setLimit(long newValue)
		{
			m_inherited = false;
			_setLimit(newValue);
		}
		
		synchronized void setInheritedLimit(long newValue)
		{
			// setting the limit without updating the stored configuration
			m_inherited = true;
			_setLimit(newValue);
		}
		
		boolean isLimitInherited() { return m_inherited; }
		
		long getAvailable() { return m_available; }
		long getUsed() { return m_used; }
		
		/**
		 * Reloads the limit from configuration, using the global quota when the per-area value is
		 * -1, and falls back to 10 MiB if the result is still negative. It returns true only when
		 * an earlier limit had been established and the value changed. On the first call, m_limit
		 * is still -1, so it returns false. It sets m_limit directly and does not touch
		 * m_available, so recomputeUsage must follow to refresh m_available.
		 */
		synchronized boolean reestablishLimit()
		{
			long limit = m_limitProperty.get();
			m_inherited = (limit == -1L);
			if (m_inherited)
			{
				limit = ApplicationMetadataManager.APPLICATION_METADATA_QUOTA.get();
			}

			if (limit < 0L)
			{
				// backstop in case there's a problem
				limit = 10L * 1024L * 1024L;
				s_log.warn(
					String.format(
						"%s has an invalid quota configuration: " +
							"using the default [%d bytes]",
						m_id,
						limit));
			}
			
			if (s_log.isDebugEnabled())
			{
				s_log.debug(
					String.format(
						"%s application area's quota is %d bytes",
						m_id,
						limit));
			}
			
			final boolean changed = (m_limit != -1) && (limit != m_limit);
			m_limit = limit;
			return changed;
		}
		
		/**
		 * Sums the on-disk size of every top-level entry except staging, backup and list files.
		 * When a positive limit exists, it resets m_available to the limit minus the usage. For
		 * example, a limit of 100 with 30 bytes used gives 70 available.
		 */
		synchronized long recomputeUsage()
		{
			m_used = 0L;
			final File[] contents = m_directory.listFiles();
			for (File content : contents)
			{
				final String fName = content.getName();
				if (fName == null)
				{
					s_log.warn("null filename!?!");
					continue;
				}
				
				if (STAGING_DIRNAME.equals(fName))
					continue;
				if (BACKUP_DIRNAME.equals(fName))
					continue;
				if	(
						fName.startsWith("_amdf") &&
						fName.endsWith("lst")
					)
					continue;
				m_used += du_s(content);
			}

			if (s_log.isDebugEnabled())
			{
				s_log.debug(
					String.format(
						"%s application area is using %d bytes",
						m_id,
						m_used));
			}
			
			if (m_limit > 0L)
			{
				m_available = m_limit - m_used;
			}
			
			return m_used;
		}
		
		/**
		 * The order matters: the limit must be set before usage is computed, because
		 * recomputeUsage derives m_available from m_limit. The listener is registered last, so
		 * configuration changes only arrive to a fully initialized quota.
		 */
		private Quota()
		{
			reestablishLimit();
			recomputeUsage();
			m_limitProperty.addChangeListener(this);
		}

		/**
		 * Adjusts m_available by the change in limit instead of recounting. For example, with a
		 * limit of 100, 30 used and 70 available, a new limit of 150 adds 50, giving 120. A limit
		 * of 0 sets available to -1. A change away from a limit of 0 recomputes it as the limit
		 * minus used.
		 */
		private void _setLimit(Long newLimit)
		{
			long limit;
			if (newLimit < 0L)
			{
				// unspecified limit: falling back to the default
				limit = 10L * 1024L * 1024L;
			}
			else
			{
				limit = newLimit;
			}
			
			if (limit == 0L)
			{
				// invalidating space accounting
				m_available = -1L;
			}
			else if (m_limit == 0L)
			{
				m_available = limit - m_used;
			}
			else
			{
				m_available += limit - m_limit;
			}
			m_limit = limit;
		}
		
		/**
		 * Per-area property named "applicationMetadataQuota_<id>", with a default of -1, which
		 * means the area inherits the global quota.
		 */
		private final ConfigProperty<Long> m_limitProperty =
			Config.newLongProperty(
				getApplicationMetadataQuotaPropertyName(), -1L);
		
		private boolean m_inherited;
		/**
		 * The -1 marks "no limit established yet" for reestablishLimit's change detection.
		 */
		private long m_limit = -1L;
		private long m_available;
		private long m_used;
	}
	
	/**
	 * Created lazily on first use. Obliterate clears it, so the next call rebuilds the quota and
	 * rescans usage.
	 */
	public synchronized Quota getQuota()
	{
		if (m_quota == null)
		{
			m_quota = new Quota();
		}
		return m_quota;
	}
	
	/**
	 * Returns the recursive byte count of the named entry under the area root, or 0 if it does not
	 * exist.
	 */
	public long getSize(String fileOrDirName)
	{
		final File fileOrDirectory = new File(m_directory, fileOrDirName);
		return fileOrDirectory.exists() ? du_s(fileOrDirectory) : 0L;
	}
	
	/**
	 * The directory is created, or replaced if a plain file stands in its place, before m_id is
	 * assigned. A failure to create it marks the area disabled instead of throwing.
	 */
	ApplicationArea(File parentDirectory, ApplicationID id)
	{
		if (parentDirectory == null) throw new IllegalArgumentException("parentDirectory == null");
		if (id == null) throw new IllegalArgumentException("id == null");
		
		m_directory = new File(parentDirectory, id.getDirectoryName());
		instantiate();

		m_id = id;
	}
	
	/**
	 * Recovery runs in three steps, in this order. First, every leftover list file is undone and
	 * deleted. Second, all backups except "*.kp_" entries are removed. Third, all staged files are
	 * removed. Backups must be restored before the purge, or the originals would be lost. The list
	 * file is deleted even when parsing or undo fails, so a later lock() for that name is not
	 * blocked.
	 */
	void cleanup()
		throws ApplicationAreaBrokenException
	{
		// undoing the operations left over in file list files
		for (String file : m_directory.list())
		{
			if (file.matches("_amdf\\..*\\.lst"))
			{
				final File listFile = new File(m_directory, file);
				try
				{
					final FileList fileList = new FileList(listFile);
					fileList.undo();
				}
				catch (Throwable t)
				{
					s_log.warn("unable to clean up file list \"" +
						file + "\": " + t.toString());
				}
				finally
				{
					// the list file is removed here, as while the list
					// file exists, locking will fail.
					listFile.delete();
				}
			}
		}
		
		for (File backedup : listBackupFiles())
		{
			if	(	// files and directories kept from previous
					// revisions remain as they are
					!backedup.getName().endsWith(".kp_")	)
			{
				if (!rm_r(backedup))
				{
					s_log.info("unable to remove backed-up file or directory \"" +
						backedup.getName() + "\"");
				}
			}
		}

		for (File staged : listStagingFiles())
		{
			if (!staged.delete())
			{
				s_log.info("unable to remove staged file \"" + staged.getName() + "\"");
			}
		}
	}
	
	/**
	 * Sets the last-performed time in memory only, without persisting it through StateMgr as
	 * updateSummary does. Unsupported types are logged rather than thrown.
	 */
	void stateElement(OperationType op, long lastPerformed)
	{
		if (op == null) throw new IllegalArgumentException("op == null");
		
		OperationSummary summary = null;
		switch (op)
		{
			case PUT: summary = m_putSummary; break;
			case REMOVE: summary = m_removeSummary; break;
		}
		
		if (summary == null)
		{
			s_log.warn("unsupported operation type " + op.name());
		}
		else
		{
			summary.m_lastPerformed = lastPerformed;
			if (s_log.isTraceEnabled())
			{
				s_log.trace(MessageFormat.format(
					"application id {0} last performed a {1} at " +
						"{2,date,yyyy-MM-dd HH:mm:ss}",
					new Object[] {
						m_id.name(),
						op.name(),
						new Date(lastPerformed)	}	));
			}
		}
	}
	
	ApplicationID getApplicationId()
	{
		return m_id;
	}
	
	synchronized QuiesceState getQuiesceState() { return m_state; }
	
	synchronized void setQuiesceState(QuiesceState state)
	{
		if (state == null) throw new IllegalArgumentException("state == null");
		s_log.info(String.format("%s application area => quiesce state: %s", m_id, state));
		m_state = state;
	}
	
	/**
	 * Moves the file into the backup directory under the same relative name, so restoreFile can
	 * find it. A failed rename throws instead of returning.
	 */
	File backupFile(String fileName)
				throws FileRenameException,
						ApplicationAreaBrokenException
	{
		final File original = new File(m_directory, fileName);
		final File backup = new File(getBackupDirectory(), fileName);
		if (original.renameTo(backup))
		{
			return backup;
		}
		else
		{
			throw new FileRenameException(original, backup);
		}
	}
	
	/**
	 * Moves any existing file aside into the backup directory and returns the now-free path for
	 * the caller to write to. If the file did not exist, no backup is made, and restoreFile will
	 * later return false for it.
	 */
	File emptyFile(String fileName)
			throws FileRenameException,
					ApplicationAreaBrokenException
	{
		final File emptyFile = new File(m_directory, fileName);
		if (emptyFile.exists())
		{
			backupFile(fileName);
		}
		return emptyFile;
	}
	
	boolean removeStaging(String fileName)
			throws ApplicationAreaBrokenException
	{
		final File staging = new File(getStagingDirectory(), fileName);
		return staging.exists() ? staging.delete() : false;
	}
	
	/**
	 * Deletes recursively, so a backed-up directory is removed along with its contents.
	 */
	boolean removeBackup(String fileName)
			throws ApplicationAreaBrokenException
	{
		final File backup = new File(getBackupDirectory(), fileName);
		return backup.exists() ? rm_r(backup) : false;
	}
	
	/**
	 * Deletes the whole directory tree and drops the cached staging, backup and quota objects, so
	 * later accesses recreate them. m_disabled takes rm_r's result.
	 */
	void obliterate()
	{
		if (s_log.isDebugEnabled())
		{
			s_log.debug(String.format("obliterating application area %s...", m_id));
		}

		// at this point the application members are not supposed
		// to be doing file operations anymore.
		m_disabled = rm_r(m_directory);
		
		// flushing existing state
		m_staging = m_backup = null;
		m_quota = null;
		
		if (s_log.isDebugEnabled())
		{
			s_log.debug(String.format("application area %s obliterated.", m_id));
		}
	}

	/**
	 * Tests for and creates the application directory if needed.
	 */
	void instantiate()
	{
		if (s_log.isDebugEnabled())
		{
			s_log.debug(String.format("instantiating application area %s...", m_id));
		}

		m_disabled = !mkdir(m_directory);
		
		if (s_log.isDebugEnabled())
		{
			s_log.debug(String.format("application area %s instantiated.", m_id));
		}
	}
	
	/**
	 * Holds the last time of one operation type. update() also writes it to StateMgr under the
	 * "amd" key space, using a key derived from the area id and the type.
	 */
	class OperationSummary
	{
		private final OperationType m_type;
		private long m_lastPerformed;

		public long getLastPerformed() { return m_lastPerformed; }
		
		OperationSummary(OperationType type)
		{
			m_type = type;
		}
		
		void update(long lastPerformed)
		{
			m_lastPerformed = lastPerformed;
			StateMgr.getInstance().upsertStateEntry(
				new StateMgr.StateKey(
					"amd",
					ApplicationMetadataManager.generateSummaryStateKey(
						m_id,
						m_type)			),
				Long.toString(lastPerformed));
		}
	}
	
	//
	// Class data members
	//
	private static final Logger s_log =
		LoggingManager.getLogger(ApplicationArea.class);
	
	/**
	 * Joins the name to the root path without doubling a leading separator, then compares
	 * canonical paths. For example, "../x" resolves outside the root and throws. The root itself,
	 * or anything under "root/", is accepted. The non-canonical joined path is what gets returned.
	 */
	private String getAbsoluteFileName(String childName)
	{
		final String absFileName =
			m_directory.getAbsolutePath() + (
				(childName.startsWith(File.separator)) ?
					childName :
					File.separator + childName);
		try
		{
			final String base = m_directory.getCanonicalPath();
			final String target = new File(absFileName).getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base + File.separator))
			{
				throw new IllegalArgumentException(
					"\"" + childName + "\" is outside the application area");
			}
		}
		catch (IOException x)
		{
			throw new IllegalArgumentException(
				"\"" + childName + "\" cannot be resolved");
		}
		return absFileName;
	}
	
	/**
	 * A distinct String instance serves as the monitor for getStagingDirectory. Because it is
	 * static, creation is serialized across all areas.
	 */
	private static final String STAGING_DIRNAME = new String("__staging__");
	private File getStagingDirectory()
			throws ApplicationAreaBrokenException
	{
		
		// The directory is created once per area and cached. After obliterate clears the cache, it
		// is recreated on the next call.
		synchronized (STAGING_DIRNAME)
		{
			if (m_staging == null)
			{
				final File staging = new File(m_directory, STAGING_DIRNAME);
				if (!mkdir(staging))
				{
					throw new ApplicationAreaBrokenException(
						m_id,
						ApplicationAreaBrokenException.Reason.CORRUPT_STAGING);
				}
				m_staging = staging;
			}
			return m_staging;
		}
	}
	
	/**
	 * A null listing, meaning the path is not a readable directory, is reported as a corrupt
	 * staging area.
	 */
	private File[] listStagingFiles()
			throws ApplicationAreaBrokenException
	{
		File[] files = getStagingDirectory().listFiles();
		if (files == null)
		{
			throw new ApplicationAreaBrokenException(
				m_id,
				ApplicationAreaBrokenException.Reason.CORRUPT_STAGING);
		}
		return files;
	}
	
	/**
	 * These two constants form list-file names, "_amdf.<hash>.lst", which the file-based FileList
	 * constructor parses.
	 */
	static final String LISTFILE_PREFIX = "_amdf";
	static final String LISTFILE_SUFFIX = "lst";
	private static final String BACKUP_DIRNAME = new String("__backup__");
	private File getBackupDirectory()
			throws ApplicationAreaBrokenException
	{
		synchronized (BACKUP_DIRNAME)
		{
			if (m_backup == null)
			{
				final File backup = new File(m_directory, BACKUP_DIRNAME);
				if (!mkdir(backup))
				{
					throw new ApplicationAreaBrokenException(
						m_id,
						ApplicationAreaBrokenException.Reason.CORRUPT_BACKUP);
				}
				m_backup = backup;
			}
			return m_backup;
		}
	}
	
	/**
	 * A null listing is reported as a corrupt backup area.
	 */
	private File[] listBackupFiles()
			throws ApplicationAreaBrokenException
	{
		File[] files = getBackupDirectory().listFiles();
		if (files == null)
		{
			throw new ApplicationAreaBrokenException(
				m_id,
				ApplicationAreaBrokenException.Reason.CORRUPT_BACKUP);
		}
		return files;
	}
	
	/**
	 * Renames the backup to "<name>.kp_", so the backup purge in cleanup() skips it. A failed
	 * rename is only logged.
	 */
	private void keepBackup(String fileName)
			throws ApplicationAreaBrokenException
	{
		final File backup = getBackupDirectory();
		final File backupFile = new File(backup, fileName);
		final File keepFile = new File(backup, fileName + ".kp_");
		if (!backupFile.renameTo(keepFile))
		{
			s_log.error("unable to save backup file: \"" + backupFile + "\"");
		}
	}
	
	private String getApplicationMetadataQuotaPropertyName()
	{
		return String.format(
			"%s_%s",
			"applicationMetadataQuota",
			m_id);
	}
	
	/**
	 * Returns true if the directory already exists or was created. A plain file at the path is
	 * deleted and replaced by a directory, and any failed step returns false.
	 */
	private static boolean mkdir(File dir)
	{
		boolean ready = true;
		
		if (dir.exists())
		{
			if (!dir.isDirectory())
			{
				// it's a file
				// it may become a directory:
				// deleting and recreating successively
				if (!dir.delete())
					ready = false;
				else if (!dir.mkdir())
					ready = false;
			}
		}
		else if (!dir.mkdir())
		{
			ready = false;
		}

		return ready;
	}
	
	/**
	 * Deletes depth-first and continues past failures, returning false if any delete failed. A
	 * path that does not exist counts as removed.
	 */
	private static boolean rm_r(File fileOrDir)
	{
		boolean allRmed = true;
		
		if (fileOrDir.exists())
		{
			if (fileOrDir.isDirectory())
			{
				for (String childFileName : fileOrDir.list())
				{
					allRmed &= rm_r(new File(fileOrDir, childFileName));
				}
				allRmed &= fileOrDir.delete();
			}
			else
			{
				allRmed = fileOrDir.delete();
			}
		}
		return allRmed;
	}
	
	/**
	 * Recursive size in bytes, like "du -s": file lengths are summed, and entries that are neither
	 * files nor directories count as 0.
	 */
	private static long du_s(File fileOrDirectory)
	{
		long usage = 0L;
		if (fileOrDirectory.isDirectory())
		{
			final File[] children = fileOrDirectory.listFiles();
			for (File child : children)
			{
				usage += du_s(child);
			}
		}
		else if (fileOrDirectory.isFile())
		{
			usage = fileOrDirectory.length();
		}
		return usage;
	}
			
	//
	// Instance data members
	//
	private final File m_directory;
	/**
	 * Changed only by setQuiesceState, and read under the instance monitor.
	 */
	private QuiesceState m_state = QuiesceState.UNQUIESCED;
	/**
	 * Names claimed by currently locked FileLists of this area. Access is guarded by this set's
	 * own monitor, not by the area's.
	 */
	private final Set<String> m_filesInProgress = new HashSet<String>();
	private File m_staging;
	private File m_backup;
	private Quota m_quota;
	private final OperationSummary m_putSummary = new OperationSummary(OperationType.PUT);
	private final OperationSummary m_removeSummary = new OperationSummary(OperationType.REMOVE);
	private final ApplicationID m_id;
	/**
	 * Set by instantiate when the directory cannot be made, and by obliterate from rm_r's result.
	 */
	private boolean m_disabled;
}
