/*
 * An upload trigger of a condition: when a collection's severity reaches the triggering severity
 * (a warning or worse), the next collections of another metric of the target (collection name,
 * metric name) are uploaded, as many as NUM_COLLECTIONS_TO_UPLOAD (1 if not set), with the
 * metric's cached results too when UPLOAD_CACHE is true.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbUploadTrigger;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetadataCache;

public class UploadTrigger
{
  private final String collectionName;
  private final String metricName;
  private final int numberCollectionsToUpload;
  private final boolean uploadCache;

  public UploadTrigger(JaxbUploadTrigger jaxbUploadTrigger)
  {
    collectionName = MetadataCache.store(jaxbUploadTrigger.getCOLLECTIONNAME());
    metricName = MetadataCache.store(jaxbUploadTrigger.getMETRICNAME());
    numberCollectionsToUpload = jaxbUploadTrigger.isSetNUMCOLLECTIONSTOUPLOAD()
        ? Integer.parseInt(jaxbUploadTrigger.getNUMCOLLECTIONSTOUPLOAD().trim()) : 1;
    uploadCache = Boolean.parseBoolean(jaxbUploadTrigger.getUPLOADCACHE());
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  public String getMetricName()
  {
    return metricName;
  }

  public int getNumberCollectionsToUpload()
  {
    return numberCollectionsToUpload;
  }

  public boolean getUploadCache()
  {
    return uploadCache;
  }

  public AlertSeverity getTriggeringSeverity()
  {
    return AlertSeverity.SEVERITY_WARNING;
  }
}
