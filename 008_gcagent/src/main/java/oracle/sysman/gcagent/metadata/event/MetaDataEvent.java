/*
 * Tells a metadata listener about a metadata file: the file, the bound object read from it (null
 * when the file was only registered, not read) and the plug-in that ships it.
 */
package oracle.sysman.gcagent.metadata.event;

import java.io.File;

public class MetaDataEvent
{
  private final Object metaData;

  private final File mdFile;

  private final String plugInId;

  public MetaDataEvent(Object metaData, File mdFile, String plugInId)
  {
    this.metaData = metaData;
    this.mdFile = mdFile;
    this.plugInId = plugInId;
  }

  public Object getMetaData()
  {
    return metaData;
  }

  public File getMDFile()
  {
    return mdFile;
  }

  public String getPlugInId()
  {
    return plugInId;
  }
}
