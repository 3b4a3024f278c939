/*
 * Listens to the metadata manager's events for one kind of metadata file.
 */
package oracle.sysman.gcagent.metadata.event;

public interface MetaDataListener
{
  void newMetaData(MetaDataEvent event);

  void modifiedMetaData(MetaDataEvent event);

  void deletedMetaData(MetaDataEvent event);
}
