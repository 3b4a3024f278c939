/*
 * Command-line tool and shared driver that carries customised per-target collection files across a
 * plugin upgrade. main parses the arguments, configures logging and picks a subclass according to
 * whether an old agent home or an old plugin.xml is given. doMerge loads the new default
 * collections from the new plugin.xml and gets the old defaults and instance file paths from the
 * subclass, pairing them by target type. Each instance with matching old and new defaults is
 * merged by MergeTargetCollection and written to a path the subclass chooses, and the written
 * files are reported through the caller's list. The state directory given at construction fixes
 * where registry.xml is expected, and instance paths are resolved against it.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.PropertiesSource;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPlugIn;
import oracle.sysman.gcagent.jaxb.plugin.JaxbTargetCollections;
import oracle.sysman.gcagent.jaxb.registry.JaxbRegistry;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.MetadataLoadingException;
import oracle.sysman.gcagent.metadata.PersistException;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.MetadataUtils;
import oracle.sysman.gcagent.util.config.PrivateConfiguration;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.ClientLogging;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/** Merge PlugIns from stuff stored in an NG or pre-NG Agent. Common logic.
 */
public abstract class MergePlugin
{
    /**
     * Agent state directory from the command line; also the root under which registry.xml is
     * located.
     */
    String m_emStateDir;
    /**
     * Path of the new plugin.xml; the collections it references are the new defaults.
     */
    String m_newPluginXml;
    /**
     * Fixed at <emStateDir>/sysman/registry.xml. Its directory is the base for relative instance
     * collection paths in doMerge, and subclasses can read it with unmarshallRegistry.
     */
    File m_registryXml;

    private static final Logger logger = LoggingManager.getLogger(MergePlugin.class);

    /** Constructor
     * @param emStateDir Location of the EM state directory
     * @param newPluginXml Location of the new plugin XML
     */
    MergePlugin(String emStateDir, String newPluginXml)
    {
        m_emStateDir = emStateDir;
        m_newPluginXml = newPluginXml;
        m_registryXml = new File(new File(new File(m_emStateDir), "sysman"), "registry.xml");
    }

    /**
     * Initialises the private configuration with the new state directory, loads its defaults, then
     * runs SystemProperties.init. A load failure is rethrown as IllegalArgumentException naming
     * the directory, and SystemProperties.init is then not reached.
     */
    protected void loadNewEncryptionKey()
    {
        PrivateConfiguration.getInstance().initialize(m_emStateDir);
        try
        {
            PrivateConfiguration.getInstance().loadDefault();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Failed to load configuration from " + m_emStateDir, e);
        }
        SystemProperties.init();
    }

    /** Get the old default collections.
     * @return Map of collections indexed by target type
     * @throws MetadataLoadingException
     */
    abstract Map<String, JaxbTargetCollection> loadOldDefaultCollections() throws MetadataLoadingException;

    /** Get the paths to the old instance collections
     * @return List of strings with relative or absolute paths
     * @throws MetadataLoadingException
     */
    abstract List<String> loadOldInstanceCollections() throws MetadataLoadingException;

    /** Where to store the new instance collection file
     * @param instanceTargetDetailXml The old instance collection file
     * @return New instance collection file
     * @throws MetadataLoadingException
     * @throws PersistException
     */
    abstract File getNewInstanceCollectionFilename(File instanceTargetDetailXml) throws MetadataLoadingException, PersistException;

    /** For each old instance collection that exists in the new plugin file, generate a new instance collection 
     * that is the old instance collection overlayed with the diffs between the old and new default collections.
     * @param returnList This method adds the "new" files it updates to this list.
     * @throws MetadataLoadingException
     * @throws PersistException
     */
    public void doMerge(List<File> returnList) throws MetadataLoadingException, PersistException
    {
        // All three inputs are loaded before any file is touched, so a MetadataLoadingException
        // here aborts the merge before anything is written.
        Map<String, JaxbTargetCollection> newDefaultCollections = loadCollectionsFromPlugin(m_newPluginXml);	
		Map<String, JaxbTargetCollection> oldDefaultCollections = loadOldDefaultCollections();
		List<String> instanceCollectionFiles = loadOldInstanceCollections();
        // Each instance file is handled on its own: unparseable, untyped, unnamed or unmatched
        // files are logged and skipped, so one bad file does not stop the rest.
        for (String instanceCollectionFile : instanceCollectionFiles)
        {
            JaxbTargetCollection instanceCollection = null;
            try
            {
                // Relative instance paths are resolved against the directory that holds
                // registry.xml, that is <emStateDir>/sysman.
                instanceCollection = MergeTargetCollection.unmarshallCollection(expand(instanceCollectionFile, m_registryXml.getPath()));
            }
            catch (MetadataLoadingException mle)
            {
            	// reported below as a parse failure
            }
            if (instanceCollection == null)
                logger.info("Failed to parse " + instanceCollectionFile + ", continuing");
            else
            {
                final String targetType = instanceCollection.getTYPE();
                if (targetType == null)
                    logger.info(instanceCollectionFile + "has no type, continuing");
                else if (instanceCollection.getNAME() == null)
                    logger.info(instanceCollectionFile + "has no target name, continuing");
                else
                {
                    // Treat the new plugin as the source of truth.
                    // If there are collections in the instance that is not part of the new plugin, don't merge them. 
                    JaxbTargetCollection oldDefaultCollection = oldDefaultCollections.get(targetType);
                    // Pairing is by target type only; an instance is merged only when both the old
                    // and the new defaults hold a collection of its type.
                    JaxbTargetCollection newDefaultCollection = newDefaultCollections.get(targetType);
					
                    if (oldDefaultCollection == null || newDefaultCollection == null)
						logger.info(instanceCollectionFile + "not part of plugin, continuing");
                    else
                    {
                        logger.info("merging " + instanceCollectionFile);
                        // The merger holds old default, instance and new default; its doMerge must
                        // run before the writer below reads getNewInstanceCollection.
                        final MergeTargetCollection mtc = new MergeTargetCollection(oldDefaultCollection, instanceCollection, newDefaultCollection);
                        mtc.doMerge();
                        // The subclass derives the output file from the old instance path, so it
                        // need not be the file that was read.
                        File newInstanceCollectionFile = getNewInstanceCollectionFilename(new File(instanceCollectionFile));
		                try
		                {
		                	// safeSetContents supplies the writer, and the merged collection is
		                	// serialised into it. An IOException becomes a PersistException that
		                	// ends the whole merge, unlike the parse failures above, which only
		                	// skip a file.
		                	FileUtils.safeSetContents(newInstanceCollectionFile,
		                		new FileUtils.ContentUpdater()
		                	    {
		                            public void write(Writer writer) throws Exception
		                            {
		                                JaxbUtils.serialize(mtc.getNewInstanceCollection(), JaxbTargetCollection.class, writer);
		                            }
		                	    }
		                	);
		                }
		                catch (IOException ioe)
		                {
		                    throw new PersistException("Couldn't update instance collection file " + newInstanceCollectionFile, ioe);
		                }
                        // Only files actually written are reported, in processing order.
                        returnList.add(newInstanceCollectionFile);
                    }
                }
            }
        }
    }

    /** Get the default collections referenced by the plugin.
     * @param pluginXml Location of plugin XML.
     * @return Map of collections indexed by target type
     * @throws MetadataLoadingException For failure to open or parse the plugin XML.
     */
	protected Map<String,JaxbTargetCollection> loadCollectionsFromPlugin(String pluginXml) throws MetadataLoadingException
	{
        // Returns an empty map, never null, when the file is not a plugin document or lists no
        // target collections; a missing or unparseable plugin file throws instead.
        HashMap<String,JaxbTargetCollection> map = new HashMap<String,JaxbTargetCollection>();
        JaxbPlugIn plugin = unmarshallPlugin(pluginXml);
        if (plugin == null)
            return map;
        JaxbTargetCollections collections = plugin.getTargetCollections();
        if (collections == null)
            return map;
        // Each listed location is resolved relative to the plugin.xml's directory. A collection
        // that fails to load is logged and left out, and when two files declare the same type the
        // later one replaces the earlier in the map.
        for (String filename : collections.getFileLocation())
        {
            final String collectionFileName = expand(filename, pluginXml);
            try
            {
    	        JaxbTargetCollection collection = MergeTargetCollection.unmarshallCollection(collectionFileName);
    	        if (collection != null)
    	        	map.put(collection.getTYPE(), collection);
            }
            catch (Exception e)
            {
            	logger.error("Failed to unmarshal collection for " + collectionFileName, e);
            }
        }
        return map;
	}

    /**
     * Property source that answers null for every name; expand hands it to the substitution step.
     */
    private static final PropertiesSource NULL_PROPERTIES_SOURCE = new PropertiesSource()
    {
        public String getProperty(String name)
        {
            return null;
        }
    };
    /**
     * Flags recognised by main; each must be followed by its value as the next argument.
     */
    private static final String EM_STATE_DIR = "-emStateDir";
    private static final String NEW_PLUGIN_XML = "-newPluginXml";
    private static final String OLD_PLUGIN_XML = "-oldPluginXml";
    private static final String OLD_AGENT_HOME = "-oldAgentHome";
    private static final String OLD_STATE_DIR = "-oldStateDir";

    /**
     * Prefix passed to ClientLogging when loading this tool's logging properties from the state
     * directory.
     */
    private static final String COLLMERGE_LOGGER_PREFIX = "CollectionMergeLogger.";

    /** Convert a relative or absolute path to an absolute path
     * @param filename Path that is possibly facility based
     * @param referencingFile The file that referenced the path. Generally {@link File#getPath()}.
     * @return Absolute path
     */
    private String expand(String filename, String referencingFile)
    {
        // Runs StringUtils.doSubstitute over the path with NULL_PROPERTIES_SOURCE, then passes the
        // result to MetadataUtils.getLocationAbsPath with the referencing file's parent directory
        // as the base.
        StringBuilder value = new StringBuilder(filename);
        StringUtils.doSubstitute(value, true, NULL_PROPERTIES_SOURCE);
        return MetadataUtils.getLocationAbsPath(new File(referencingFile).getParentFile(), value.toString());
    }

    /** Convert the plugin.xml into a {@link JaxbPlugIn}.
     * @param filename The plugin.xml
     * @return The unmarshalled plugin.xml or null if this file is not a plugin.xml
     * @throws MetadataLoadingException If the file could not be read or parsed.
     */
    private JaxbPlugIn unmarshallPlugin(String filename) throws MetadataLoadingException
    {        
        File pluginFile = new File(filename);
        Unmarshaller u;
        try
        {
            // The context is built from the package that holds JaxbPlugIn, so it can read every
            // generated type in that package.
            JAXBContext jaxbContext = JAXBContext.newInstance(JaxbPlugIn.class.getPackage().getName());
            u = jaxbContext.createUnmarshaller();
        }
        catch (JAXBException je)
        {
            throw new MetadataLoadingException(je, pluginFile);
        }
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(filename);
        }
        catch (FileNotFoundException fe)
        {
            throw new MetadataLoadingException("Failed to load plugin file " + pluginFile.getAbsolutePath(), fe);
        }
        Object obj;
        try
        {
            obj = u.unmarshal(fis);
        }
        catch (JAXBException je)
        {
            throw new MetadataLoadingException(je, pluginFile);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException ioe)
            {
                // nothing more can be done
            }
        }
        // The unmarshaller may return the root wrapped in a JAXBElement, so it is unwrapped before
        // the type check. Any other root type yields null rather than an error.
        if (obj instanceof JAXBElement<?>)
            obj = ((JAXBElement<?>) obj).getValue();
        if (obj instanceof JaxbPlugIn)
            return (JaxbPlugIn) obj;
        return null;
    }

    /** Convert the registry.xml into a {@link JaxbRegistry}.
     * @param registryXml The registry.xml
     * @return The unmarshalled registry.xml or null if this file is not a registry.xml
     * @throws MetadataLoadingException If the file could not be read or parsed.
     */
    protected JaxbRegistry unmarshallRegistry(File registryXml) throws MetadataLoadingException
    {        
        // Same steps as unmarshallPlugin, but it uses JaxbRegistry's package and takes a File. It
        // throws on a missing or unparseable file and returns null when the root is not a
        // registry.
        Unmarshaller u;
        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(JaxbRegistry.class.getPackage().getName());
            u = jaxbContext.createUnmarshaller();
        }
        catch (JAXBException je)
        {
            throw new MetadataLoadingException(je, registryXml);
        }
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(registryXml);
        }
        catch (FileNotFoundException fe)
        {
            throw new MetadataLoadingException("Failed to load registry file " + registryXml.getAbsolutePath(), fe);
        }
        Object obj;
        try
        {
            obj = u.unmarshal(fis);
        }
        catch (JAXBException je)
        {
            throw new MetadataLoadingException(je, registryXml);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException ioe)
            {
                // nothing more can be done
            }
        }
        if (obj instanceof JAXBElement<?>)
            obj = ((JAXBElement<?>) obj).getValue();
        if (obj instanceof JaxbRegistry)
            return (JaxbRegistry) obj;
        return null;
    }

    /**
     * Reads arguments, configures logging, builds the merger for the old layout given and runs it,
     * always ending through System.exit.
     */
    public static void main(String args[])
    {
        String emStateDir = null;
        String newPluginXml = null;
        String oldPluginXml = null;
        String oldAgentHome = null;
        String oldStateDir = null;
        // Flags may come in any order, and each known flag consumes the next argument as its
        // value. An unknown argument prints usage, which exits.
        for (int i = 0; i < args.length; ++i)
        {
            if (EM_STATE_DIR.equals(args[i]))
                emStateDir = args[++i];
            else if (NEW_PLUGIN_XML.equals(args[i]))
                newPluginXml = args[++i];
            else if (OLD_PLUGIN_XML.equals(args[i]))
                oldPluginXml = args[++i];
            else if (OLD_AGENT_HOME.equals(args[i]))
                oldAgentHome = args[++i];
            else if (OLD_STATE_DIR.equals(args[i]))
                oldStateDir = args[++i];
            else
            {
                System.err.println("Unexpected argument " + args[i]);
                printUsage();
            }
        }

        // -emStateDir and -newPluginXml are required, along with exactly one of -oldPluginXml or
        // -oldAgentHome. printUsage exits with status 1, so the code below never runs with another
        // combination.
        if (emStateDir == null || newPluginXml == null)
            printUsage();
        if ((oldPluginXml == null && oldAgentHome == null)
            || (oldPluginXml != null && oldAgentHome != null))
            printUsage();
        // With an old agent home and no explicit old state directory, the home is also used as the
        // state directory.
        if (oldAgentHome != null && oldStateDir == null)
            oldStateDir = oldAgentHome;

        // Logging is configured from the state directory before any merger is built; failing to
        // read its properties exits with status 1.
        Properties props = null;
        try
        {
            props = ClientLogging.loadLoggingPropertiesFromFile(COLLMERGE_LOGGER_PREFIX, emStateDir, "Logger");
        }
        catch (Exception e)
        {
            System.err.println(e.toString());
            System.exit(1);
        }
        LoggingManager.getInstance().init(props);

        MergePlugin merge;
        // -oldAgentHome selects the pre-NG source, otherwise the old plugin.xml selects the NG
        // source.
        if (oldAgentHome != null)
        {
            merge = new MergePluginFromPreNG(emStateDir, newPluginXml, oldAgentHome, oldStateDir);
            logger.info("merging a pre-12c agent home " + oldAgentHome + ":" + oldStateDir
                        + " into " + emStateDir + " using " + newPluginXml);
        }
        else
        {
            merge = new MergePluginFromNG(emStateDir, newPluginXml, oldPluginXml);
            logger.info("merging plugin " + oldPluginXml + ":" + newPluginXml
                        + " into " + emStateDir);
        }

        List<File> returnList = new ArrayList<File>();
        try
        {
            // A loading error prints its message and any other failure prints its stack trace,
            // both exiting with 1; success exits with 0.
            merge.doMerge(returnList);
        }
        catch (MetadataLoadingException e)
        {
            System.err.println(e.toString());
            System.exit(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Prints both accepted argument forms and exits with status 1; main relies on it never
     * returning.
     */
    private static void printUsage()
    {
        System.out.println(("Usage:\t" + MergePlugin.class.getSimpleName())
            + "\n\t\t" + EM_STATE_DIR + " <agent state dir>"
            + "\n\t\t" + NEW_PLUGIN_XML + " <new plugin.xml>"
            + "\n\t\t" + OLD_PLUGIN_XML + " <old plugin.xml>"

            + "\n\n\t" + MergePlugin.class.getSimpleName()
            + "\n\t\t" + EM_STATE_DIR + " <agent state dir>"
            + "\n\t\t" + NEW_PLUGIN_XML + " <new plugin.xml>"
            + "\n\t\t" + OLD_AGENT_HOME + " <old agent home>"
            + "\n\t\t" + OLD_STATE_DIR + " <old agent state dir>"
        );
        System.exit(1);
    }
}
