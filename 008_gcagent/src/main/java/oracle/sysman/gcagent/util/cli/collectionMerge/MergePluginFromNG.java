/*
 * Plugin merge for a 12c (NG) agent: the old defaults are the collections the old plugin.xml
 * references, the instance collections are the files that <emStateDir>/sysman/registry.xml lists
 * under TargetCollections, and each merged file replaces the one it came from.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.jaxb.registry.JaxbRegistry;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.MetadataLoadingException;

/** Merge a plugin of an NG agent. */
public class MergePluginFromNG extends MergePlugin
{
    /** Location of the old plugin XML */
    private final String m_oldPluginXml;

    MergePluginFromNG(String emStateDir, String newPluginXml, String oldPluginXml)
    {
        super(emStateDir, newPluginXml);
        m_oldPluginXml = oldPluginXml;
    }

    @Override
    Map<String, JaxbTargetCollection> loadOldDefaultCollections() throws MetadataLoadingException
    {
        return loadCollectionsFromPlugin(m_oldPluginXml);
    }

    @Override
    List<String> loadOldInstanceCollections() throws MetadataLoadingException
    {
        JaxbRegistry registry = unmarshallRegistry(m_registryXml);
        if (registry == null || registry.getTargetCollections() == null)
            return new ArrayList<String>();
        return registry.getTargetCollections().getFileLocation();
    }

    @Override
    File getNewInstanceCollectionFilename(File instanceTargetDetailXml)
    {
        return instanceTargetDetailXml.isAbsolute() ? instanceTargetDetailXml
            : new File(m_registryXml.getParentFile(), instanceTargetDetailXml.getPath());
    }
}
