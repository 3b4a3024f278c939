/*
 * Keeps the agent's application areas: at startup it makes one area for each ApplicationID below
 * sysman/emd/state/applications of the state directory, rolls back the put and remove operations
 * an interruption left in them, and reads their last put and remove times back from StateMgr. It
 * is the agent's FileService: the file server it hands to fetchlets passes each request on to the
 * area of the request's application id.
 */
package oracle.sysman.gcagent.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.file.ApplicationFile;
import oracle.sysman.emSDK.agent.file.ApplicationFileServer;
import oracle.sysman.emSDK.agent.file.FileService;
import oracle.sysman.emSDK.agent.file.NoSuchApplicationException;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;

public class ApplicationMetadataManager extends TMComponent implements FileService, ApplicationFileServer
{
	/**
	 * The multi-file operations an application area protects with list files.
	 */
	public enum OperationType
	{
		PUT,
		REMOVE
	}

	public static final int INIT = 0;

	/**
	 * The quota of every area whose own quota property is -1 (the default), in bytes.
	 */
	public static final ConfigProperty<Long> APPLICATION_METADATA_QUOTA =
		Config.newLongProperty("applicationMetadataQuota", 10L * 1024L * 1024L);

	private static final String STATE_LAYER = "amd";

	private static final Logger s_log = LoggingManager.getLogger(ApplicationMetadataManager.class);
	private static final ApplicationMetadataManager s_instance = new ApplicationMetadataManager();

	private final Map<ApplicationID, ApplicationArea> m_areas =
		new EnumMap<ApplicationID, ApplicationArea>(ApplicationID.class);

	public static ApplicationMetadataManager getInstance()
	{
		return s_instance;
	}

	private ApplicationMetadataManager()
	{
		super(TMComponentSvc.CompId.APPLICATION_METADATA_MANAGER);
	}

	/**
	 * The hex SHA-1 digest of the name: it stands for the operation's name in its list file's
	 * name, which must hold no dot.
	 */
	static String hashName(String name)
	{
		try
		{
			return HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException x)
		{
			throw new IllegalStateException(x);
		}
	}

	/**
	 * The StateMgr attribute under which the area's last time of the operation type is kept.
	 */
	static String generateSummaryStateKey(ApplicationID id, OperationType type)
	{
		return id.name() + "_" + type.name();
	}

	@Override
	public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception
	{
		if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == INIT)
		{
			start(SystemProperties.getStateDir());
			loadSummaries();
		}
	}

	/**
	 * Makes the area of each application below the state directory and cleans up what an
	 * interrupted operation left in it.
	 */
	public synchronized void start(String stateDir)
	{
		final File parent = new File(RemoteCache.Roots.AGENT_APPLICATION_STATE.buildPath(stateDir));
		parent.mkdirs();
		m_areas.clear();
		for (ApplicationID id : ApplicationID.values())
		{
			final ApplicationArea area = new ApplicationArea(parent, id);
			if (area.isDisabled())
			{
				s_log.warn(id + " application area cannot be made in " + parent);
				continue;
			}
			try
			{
				area.cleanup();
			}
			catch (ApplicationAreaBrokenException x)
			{
				s_log.warn("unable to clean up: " + x.getMessage());
			}
			m_areas.put(id, area);
		}
		s_log.info("Application areas ready in " + parent + ": " + m_areas.keySet());
	}

	private void loadSummaries()
	{
		StateMgr.getInstance().stateSet(STATE_LAYER, new StateMgr.StateCallback()
		{
			@Override
			public void stateElement(StateMgr.StateKey sk, String value)
			{
				for (ApplicationArea area : areas())
				{
					for (OperationType type : OperationType.values())
					{
						if (value != null && sk.getAttrName().equals(generateSummaryStateKey(area.getApplicationId(), type)))
						{
							area.stateElement(type, Long.parseLong(value));
						}
					}
				}
			}
		});
	}

	private synchronized Collection<ApplicationArea> areas()
	{
		return m_areas.values();
	}

	private synchronized ApplicationArea getArea(String applicationId) throws NoSuchApplicationException
	{
		ApplicationArea area = null;
		for (Map.Entry<ApplicationID, ApplicationArea> entry : m_areas.entrySet())
		{
			if (entry.getKey().name().equals(applicationId))
			{
				area = entry.getValue();
			}
		}
		if (area == null)
		{
			throw new NoSuchApplicationException(applicationId);
		}
		return area;
	}

	@Override
	public ApplicationFileServer getApplicationFileServer(FetchletContext context)
	{
		return this;
	}

	@Override
	public String getApplicationDirectoryPath(String applicationId, String directoryName)
			throws NoSuchApplicationException
	{
		return getArea(applicationId).getApplicationDirectoryPath(applicationId, directoryName);
	}

	@Override
	public ApplicationFile getApplicationFile(String applicationId, String fileName)
			throws FileNotFoundException, NoSuchApplicationException
	{
		return getArea(applicationId).getApplicationFile(applicationId, fileName);
	}

	@Override
	public Collection<ApplicationFile> listApplicationFiles(String applicationId, String filterRegexp)
			throws NoSuchApplicationException
	{
		return getArea(applicationId).listApplicationFiles(applicationId, filterRegexp);
	}

	@Override
	public Collection<ApplicationFile> listApplicationFiles(String applicationId)
			throws NoSuchApplicationException
	{
		return getArea(applicationId).listApplicationFiles(applicationId);
	}

	@Override
	public long lastPutTime(String applicationId) throws NoSuchApplicationException
	{
		return getArea(applicationId).lastPutTime(applicationId);
	}

	@Override
	public long lastRemoveTime(String applicationId) throws NoSuchApplicationException
	{
		return getArea(applicationId).lastRemoveTime(applicationId);
	}
}
