/*
 * Plugin merge from a pre-12c agent home: the old defaults are the collection files of
 * <oldAgentHome>/sysman/admin/default_collection, the instance collections are the files of
 * <oldStateDir>/sysman/emd/collection, and each merged file is written under the same name to
 * <emStateDir>/sysman/emd/collection.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.MetadataLoadingException;
import oracle.sysman.gcagent.metadata.PersistException;

/** Merge a plugin from the collections of a pre-NG agent. */
public class MergePluginFromPreNG extends MergePlugin
{
    private final String m_oldAgentHome;
    private final String m_oldStateDir;

    MergePluginFromPreNG(String emStateDir, String newPluginXml, String oldAgentHome, String oldStateDir)
    {
        super(emStateDir, newPluginXml);
        m_oldAgentHome = oldAgentHome;
        m_oldStateDir = oldStateDir;
    }

    @Override
    Map<String, JaxbTargetCollection> loadOldDefaultCollections() throws MetadataLoadingException
    {
        Map<String, JaxbTargetCollection> map = new HashMap<String, JaxbTargetCollection>();
        for (String file : xmlFiles(new File(m_oldAgentHome, "sysman/admin/default_collection")))
        {
            JaxbTargetCollection collection = MergeTargetCollection.unmarshallCollection(file);
            if (collection != null && collection.getTYPE() != null)
                map.put(collection.getTYPE(), collection);
        }
        return map;
    }

    @Override
    List<String> loadOldInstanceCollections()
    {
        return xmlFiles(new File(m_oldStateDir, "sysman/emd/collection"));
    }

    @Override
    File getNewInstanceCollectionFilename(File instanceTargetDetailXml) throws PersistException
    {
        File dir = new File(m_emStateDir, "sysman/emd/collection");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new PersistException("Couldn't create " + dir);
        return new File(dir, instanceTargetDetailXml.getName());
    }

    /** The absolute paths of the .xml files in the directory, by name; none when it is missing. */
    private static List<String> xmlFiles(File dir)
    {
        List<String> files = new ArrayList<String>();
        File[] listed = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (listed != null)
        {
            Arrays.sort(listed);
            for (File file : listed)
                files.add(file.getAbsolutePath());
        }
        return files;
    }
}
