/*
 * Keeps a single process-wide registry of target instances keyed by TargetID in insertion order,
 * plus named sessions that each hold a snapshot and a reference count, and an association handler.
 * The nested metric projections walk the target map and emit one row per target. Each row starts
 * with three shared columns (id, runtime version, flags), followed by columns supplied by the
 * subclass. They take getTMandTIOOperLock() first and then the map's own monitor, so that lock
 * order must be kept. SystemDump writes the targets, sessions, association graph and dynamic
 * properties cache as one XML element for state dumps.
 */
package oracle.sysman.gcagent.metadata;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.impl.DynamicPropertiesCache;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItems;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager.DUMP_LEVEL;
import oracle.sysman.gcagent.tmmain.dump.StateDumpable;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;
import oracle.sysman.gcagent.util.xml.XMLDump.dumpNode;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
	private static Logger logger = LoggingManager.getLogger(TargetManager.class);
	/**
	 * Eager singleton, created when the class is initialised.
	 */
	private static final TargetManager instance = new TargetManager();
	/**
	 * The synchronized wrapper covers single calls only; every walk over values() here holds the
	 * map's monitor, as iteration requires. LinkedHashMap keeps insertion order, so metric rows
	 * and dumps list targets in the order they were added.
	 */
	private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Not wrapped; dumpSessions locks this map's monitor while iterating it.
	 */
	private Map<String, SessionRef> sessions = new LinkedHashMap<>();
	private TargetAssociationHandler associationHandler = new TargetAssociationHandler();

	/**
	 * Binds a snapshot to a description, a creation time and a counter. The counter starts at
	 * zero, and addRef and removeRef change it by one with no bound or lock of their own.
	 */
	private static class SessionRef
	{

		private Snapshot snapshot;
		private String description;
		private long timestamp;
		private int refCount;

		public SessionRef(Snapshot snapshot, String description)
		{
			setSnapshot(snapshot);
			// Set once here; replacing the snapshot later does not refresh it.
			timestamp = System.currentTimeMillis();
			this.description = description;
		}

		public void setDescription(String desc)
		{
			this.description = desc;
		}

		public void setSnapshot(Snapshot snapshot)
		{
			this.snapshot = snapshot;
		}

		@Override
		public String toString()
		{
			return  "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount="
					+ refCount + ", snapshot=" + snapshot + "]";
		}


		public String getDescription()
		{
			return description;
		}

		public int getRefCount()
		{
			return refCount;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public Snapshot getSnapshot()
		{
			return snapshot;
		}

		public void addRef()
		{
			this.refCount++;
		}

		public void removeRef()
		{
			this.refCount--;
		}

	}

	/**
	 * Its equals and hashCode always throw, so an instance must never be compared or used as a
	 * hash key; dumpSessions recognises it with instanceof.
	 */
	private static class BlankTargetInstance extends TargetInstanceImpl
	{
		public BlankTargetInstance() throws MetaDataProcessingException
		{
			super();
		}

		@Override
		public boolean equals(java.lang.Object other)
		{
			throw new IllegalStateException();
		}

		@Override
		public int hashCode()
		{
			throw new IllegalStateException();
		}

		@Override
		public String toString()
		{
			return "BlankTargetInstance";
		}
	}

	/**
	 * Template for per-target metrics: the three shared columns occupy indexes 0 to 2 and subclass
	 * columns follow from index 3.
	 */
	private abstract class BaseTargetInstanceMetric extends MetricProjection
	{
		public static final String COL_TARGETID = "TargetId";
		public static final String COL_INSTANCE = "Instance";
		public static final String COL_FLAGS = "Flags";
		private static final int nColumns = 3;
		private boolean skipBroken;
		/**
		 * Filled by the instance initializer below, which runs before the constructor body.
		 */
		private MetricColDefn[] columns;
		{
			columns = new MetricColDefn[] { new MetricColDefn(COL_TARGETID, COLTYPES.TARGETID_TYPE.getInstance()),
				new MetricColDefn(COL_INSTANCE, COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn(COL_FLAGS, COLTYPES.STRING_TYPE.getInstance()) };
		}

		public BaseTargetInstanceMetric(boolean skipBroken)
		{
			this.skipBroken = skipBroken;
		}

		@Override
		public final MetricColDefn[] metricColumnNames()
		{
			MetricColDefn[] colNames = additionalMetricColumnNames();
			// appendArray leaves three empty leading slots: with three additional columns the
			// result has length 6, additional ones at 3 to 5, and the base columns are copied into
			// 0 to 2.
			MetricColDefn[] result = appendArray(MetricColDefn.class, colNames, "Additional columns");
			result[0] = columns[0];
			result[1] = columns[1];
			result[2] = columns[2];
			return result;
		}

		/**
		 * Throws when the array is null or empty, so each subclass must supply at least one extra
		 * column and one extra value. The cast holds because Array.newInstance builds an array of
		 * the given component type.
		 */
		protected <T> T[] appendArray(Class<T> type, T[] array, String name)
		{
			if (array == null || array.length == 0)
			{
				throw new IllegalStateException(name + " are missing");
			}
			T[] result = (T[]) Array.newInstance(type, array.length + 3);
			System.arraycopy(array, 0, result, 3, array.length);
			return result;
		}

		protected abstract MetricColDefn[] additionalMetricColumnNames();

		@Override
		public void metricValues(FetchWriter fetch)
		{
			metricValues(fetch, null);
		}

		@Override
		public void metricValues(FetchWriter fetch, Properties context)
		{
			String filterTargetName = null;
			String filterTargetType = null;
			// An optional filter comes from CTX_TARGET_NAME and CTX_TARGET_TYPE; a null context or
			// a missing property means no filter, and a set one must match exactly.
			if (context != null)
			{
				filterTargetName = context.getProperty("CTX_TARGET_NAME");
				filterTargetType = context.getProperty("CTX_TARGET_TYPE");
			}

			// Outer lock first, then the map monitor; taking them in the other order elsewhere
			// could deadlock against this loop.
			synchronized (getTMandTIOOperLock())
			{
				synchronized (targetMap)
				{
					for (TargetInstanceImpl instance : targetMap.values())
					{
						// With skipBroken true, broken targets are left out; with false, every
						// target is listed.
						if (!skipBroken || !instance.isBroken())
						{
							if (filterTargetName != null && !instance.getID().getName().equals(filterTargetName))
							{
								continue;
							}

							if (filterTargetType != null && !instance.getID().getTypeName().equals(filterTargetType))
							{
								continue;
							}

							// The default values() returns null, which appendArray rejects, so any
							// subclass relying on this loop must override values().
							java.lang.Object[] values = values(instance);
							java.lang.Object[] result = appendArray(java.lang.Object.class, values, "Values");
							result[0] = instance.getID();
							result[1] = instance.getRuntimeVersion();
							result[2] = instance.getFlagsAsString();

							fetch.row(result);
						}
					}
				}
			}
		}

		protected java.lang.Object[] values(TargetInstance instance)
		{
			return null;
		}

		@Override
		public final List<MetricColDefn> metricSortColumns()
		{
			// nColumns is only the starting capacity; subclasses may add more sort columns.
			List<MetricColDefn> sortColumns = new ArrayList<>(nColumns);
			sortColumns.add(columns[0]);
			sortColumns.add(columns[1]);
			sortColumns.add(columns[2]);
			addMetricSortColumns(sortColumns);
			return sortColumns;
		}

		protected void addMetricSortColumns(List<MetricColDefn> sortColumns)
		{
		}
	}

	/**
	 * Passes false, so broken targets are listed too, with their broken reason and extra info.
	 */
	private class TargetInstancePropertiesMetric extends BaseTargetInstanceMetric
	{
		public TargetInstancePropertiesMetric()
		{
			super(false);
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return new MetricColDefn[] { new MetricColDefn("Properties", COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("BrokenReason", COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("BrokenAdditionalInfo", COLTYPES.STRING_TYPE.getInstance()) };
		}

		@Override
		public String metricComment()
		{
			return "List the properties for each target";
		}

		@Override
		public String metricName()
		{
			return "TM_TargetInstanceProperties";
		}

		@Override
		protected java.lang.Object[] values(TargetInstance instance)
		{
			java.lang.Object[] values = new java.lang.Object[3];

			StringBuilder writer = new StringBuilder();
			// Each property becomes one line "flags name=value"; the flags prefix and its space
			// are dropped when empty. For example, an unencrypted property a with value b gives
			// "a=b\n".
			for (TargetProperty prop : instance.getProperties().getPropertiesList())
			{
				String flags = prop.getFlagsDesc();
				if (!StringUtils.isEmpty(flags))
				{
					writer.append(flags).append(' ');
				}
				writer.append(prop.getName()).append('=');
				// Encrypted properties with a non-empty value are masked as "***"; an empty one is
				// written as it is.
				if (prop.isEncrypted() && !StringUtils.isEmpty(prop.getValue()))
				{
					writer.append("***");
				}
				else
				{
					writer.append(prop.getValue());
				}
				writer.append('\n');
			}
			values[0] = writer.toString();
			values[1] = instance.getBrokenReason();
			values[2] = instance.getBrokenReasonAdditionalInfo();
			return values;
		}
	}

	/**
	 * Skips broken targets and replaces the one-argument metricValues with its own loop, so the
	 * base loop and the context filter are not used for that call.
	 */
	private class TargetInstanceItemMetric extends BaseTargetInstanceMetric
	{
		public static final String COL_METRIC_NAME = "Metric Name";

		/**
		 * Shadows the base class's private columns field; these are the seven item columns, and
		 * the first of them, the metric name, is the extra sort key.
		 */
		private MetricColDefn[] columns = new MetricColDefn[] { new MetricColDefn(COL_METRIC_NAME, COLTYPES.STRING_TYPE.getInstance()),
			new MetricColDefn("IsValid", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("ForceCache", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("CacheOverride", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("IsExtension", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("ExtensionVersion", COLTYPES.STRING_TYPE.getInstance()),
			new MetricColDefn("FailureReason", COLTYPES.STRING_TYPE.getInstance()) };

		public TargetInstanceItemMetric()
		{
			super(true);
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return columns;
		}

		@Override
		public String metricComment()
		{
			return "List the defined metrics for each target";
		}

		@Override
		public String metricName()
		{
			return "TM_TargetInstanceItemMetric";
		}

		@Override
		protected void addMetricSortColumns(List<MetricColDefn> sortColumns)
		{
			sortColumns.add(columns[0]);
		}

		@Override
		public void metricValues(FetchWriter fetch)
		{
			synchronized (getTMandTIOOperLock())
			{
				synchronized (targetMap)
				{
					for (TargetInstanceImpl targetInstance : targetMap.values())
					{
						if (!targetInstance.isBroken())
						{
							// Ten slots are three shared plus seven item columns; only the shared
							// ones are set here, and offset 3 is passed on as the start of the
							// item columns.
							java.lang.Object[] values = new java.lang.Object[10];
							values[0] = targetInstance.getID();
							values[1] = targetInstance.getRuntimeVersion();
							values[2] = targetInstance.getFlagsAsString();

							TargetDataItems metrics = targetInstance.getDataItems();
							// A target that is not broken but has no data items yields no rows and
							// is only traced.
							if (metrics == null)
							{
								if (logger.isTraceEnabled())
								{
									logger.trace("TargetManager: no metrics defined but not broken - skip");
								}
								continue;
							}
							metrics.targetInstanceMetric(fetch, values, 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Passes false, so broken targets are listed; includeStack selects both the row format and the
	 * metric name.
	 */
	private class TargetInstanceErrorsMetric extends BaseTargetInstanceMetric
	{
		private boolean includeStack;

		public TargetInstanceErrorsMetric(boolean includeStack)
		{
			super(false);
			this.includeStack = includeStack;
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return new MetricColDefn[] { new MetricColDefn("Error", COLTYPES.STRING_TYPE.getInstance()) };
		}

		@Override
		public String metricComment()
		{
			String withStack = "";
			if (includeStack)
			{
				withStack = " (with error stack)";
			}
			return "List the errors" + withStack + " for each target";
		}

		@Override
		public String metricName()
		{
			String name = "TM_TargetErrors";
			// For example, with includeStack true the name is "TM_TargetErrorsWithStack".
			return includeStack ? name + "WithStack" : name;
		}

		@Override
		protected java.lang.Object[] values(TargetInstance instance)
		{
			java.lang.Object[] values = new java.lang.Object[1];

			StringWriter writer = new StringWriter();
			PrintWriter pWriter = new PrintWriter(writer);
			List<Throwable> errors = instance.getErrors();
			// With the stack, each error's full trace is followed by a blank line; without it,
			// each error becomes one line - "message" with its message trimmed.
			for (Throwable error : errors)
			{
				if (includeStack)
				{
					error.printStackTrace(pWriter);
					pWriter.println();
				}
				else
				{
					pWriter.print("- \"");
					String errMsg = StringUtils.toString(error.getMessage()).trim();
					pWriter.print(errMsg);
					pWriter.println("\"");
				}
			}
			// The StringWriter itself is stored as the value, not a String copy of it.
			values[0] = writer;
			return values;
		}
	}

	private static class TargetListenerComparator implements Comparator<TargetListener>
	{

		@Override
		public int compare(TargetListener o1, TargetListener o2)
		{
			// Sorts by descending priority: for priorities 1 and 5 the comparison gives 5 - 1 = 4,
			// so the priority-5 listener comes first.
			return o2.getPriority() - o1.getPriority();
		}

	}

	/**
	 * Describes one target type's metadata file and its plugin. loaded starts false and loadError
	 * starts null until the setters record the outcome; the display name may later be replaced.
	 */
	private static class TargetTypeMDRecord implements TargetTypeInfo
	{
		private File mdFile;
		private String pluginId;
		private String name;
		private String version;
		private String displayName;
		private boolean loaded;
		private Exception loadError;

		public TargetTypeMDRecord(File mdFile, String pluginId, String name, String version, String displayName)
		{
			this.mdFile = mdFile;
			this.pluginId = pluginId;
			this.name = name;
			this.version = version;
			this.displayName = displayName;
		}

		public void setDisplayName(String displayNameFromBinding)
		{
			this.displayName = displayNameFromBinding;

		}

		@Override
		public File getMdFile()
		{
			return mdFile;
		}

		@Override
		public String getDisplayName()
		{
			return displayName;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getVersion()
		{
			return version;
		}

		@Override
		public String getPluginId()
		{
			return pluginId;
		}

		@Override
		public boolean isLoaded()
		{
			return loaded;
		}

		public void setLoaded(boolean loaded)
		{
			this.loaded = loaded;
		}

		public Exception getLoadError()
		{
			return loadError;
		}

		public void setLoadError(Exception loadError)
		{
			this.loadError = loadError;
		}

		@Override
		public String toString()
		{
			return "TargetTypeMDRecord [displayName=" + displayName + ", loaded=" + loaded + ", mdFile=" + mdFile
					+ ", name=" + name + ", pluginId=" + pluginId + ", version=" + version + "]";
		}

	}

	private class SystemDump extends StateDumpable
	{
		@Override
		public void dumpXML(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			XMLDump.dumpNode node = dumper.createElement("TargetManagerState");
			// A failure in any section is logged and the remaining sections are skipped, but the
			// outer element is still closed so the XML stays well formed.
			try
			{
				dumpTargets(dumper, lvl, lockingAllowed);
				dumpSessions(dumper, lvl, lockingAllowed);
				dumpAssociation(dumper, lvl, lockingAllowed);
				DynamicPropertiesCache.getInstance().dumpState(dumper, lvl, lockingAllowed);
			}
			catch (Exception e)
			{
				logger.warn("Error while dumping TargetManagerState", e);
			}
			dumper.finishElement(node);
		}

		private void dumpTargets(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			// The map monitor is held for the whole walk so no target is added or removed
			// mid-dump.
			synchronized (targetMap)
			{
				dumpNode node = dumper.createElement("Targets");
				for (TargetInstanceImpl target : targetMap.values())
				{
					target.dumpState(dumper, lvl, lockingAllowed);
				}
				dumper.finishElement(node);
			}
		}

		private void dumpSessions(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			synchronized (sessions)
			{
				dumpNode node = dumper.createElement("Sessions");
				for (Entry<String, SessionRef> session : sessions.entrySet())
				{
					dumpNode sNode = dumper.createElement("Session");
					SessionRef value = session.getValue();
					sNode.createAttribute("name", session.getKey());
					sNode.createAttribute("timestamp", Long.valueOf(value.getTimestamp()));
					sNode.createAttribute("refCount", value.getRefCount());
					// Only a full dump lists each session's snapshot targets, each with a flag
					// telling whether it is a blank placeholder.
					if(lvl==DUMP_LEVEL.DUMP_FULL) {
						Snapshot snapshot = value.getSnapshot();
						for(TargetInstanceImpl target : snapshot.getTargets().values()) {
							dumpNode tNode = dumper.createElement("Target");
							tNode.createAttribute("id", target.toString());
							tNode.createAttribute("blank", (target instanceof BlankTargetInstance));
							dumper.finishElement(tNode);
						}
					}
					dumper.finishElement(sNode);
				}
				dumper.finishElement(node);
			}
		}

		private void dumpAssociation(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			dumpNode node = dumper.createElement("Association");
			// The association graph is written as character text using its toString(), with no
			// lock taken here.
			dumper.addXMLCharacters(associationHandler.getAssociationGraph().toString());
			dumper.finishElement(node);
		}
	}

	/**
	 * Tracks a target sent to cleanup: sentToCleanup is the construction time, cleanupStarted
	 * stays zero until set, and each call to setLastBlockingReason adds one to blockedCleanup,
	 * which thus counts how often cleanup was blocked.
	 */
	private static class TargetCleanupInfo
	{
		private TargetInstance target;
		private long sentToCleanup;
		private long cleanupStarted;
		private int blockedCleanup;
		private String lastBlockingReason;

		public TargetCleanupInfo(TargetInstance target)
		{
			this.target = target;
			this.sentToCleanup = System.currentTimeMillis();
		}

		public TargetInstance getTarget()
		{
			return target;
		}

		public long getSentToCleanup()
		{
			return sentToCleanup;
		}

		public long getCleanupStarted()
		{
			return cleanupStarted;
		}

		public String getLastBlockingReason()
		{
			return lastBlockingReason;
		}

		public int getBlockedCleanup()
		{
			return blockedCleanup;
		}

		public void setLastBlockingReason(String reason)
		{
			this.blockedCleanup++;
			this.lastBlockingReason = reason;
		}

		public void setCleanupStarted(long cleanupStarted)
		{
			this.cleanupStarted = cleanupStarted;
		}
	}
}
