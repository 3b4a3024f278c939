/*
 * Holds a metric extension's settings, which are filled in through setters, and writes them as
 * three XML documents into a new temporary directory under the archive directory: mea.xml, a
 * collection file and a metadata file. Every generated name puts METRIC_EXT_PREFIX in front of the
 * extension name. The four property maps, the columns and fetchletID are read directly while
 * building, so they must all be set before generateMetadataFiles. An unset map fails with a
 * NullPointerException.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.emSDK.emd.dtd.Metric;
import oracle.sysman.emSDK.emd.dtd.QueryDescriptor;
import oracle.sysman.emSDK.emd.dtd.TableDescriptor;
import oracle.sysman.emSDK.emd.dtd.TargetCollectionExt;
import oracle.sysman.emSDK.emd.dtd.TargetMetadataExt;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricColumn;
import oracle.sysman.gcagent.addon.cli.muws.util.MuwsUtil;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.DocumentTransformer;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataUtil;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.mea.MetricExtension;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.mea.MetricExtensionArchive;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.SAXException;

/**
 * Metric Extension object helping in the creation of metric extension archive
 *
 */
public class MetricExtensionBuilder
{
  
  /**
   * Extension name "cpu" becomes "ME$cpu" in every document.
   */
  public  static final String   METRIC_EXT_PREFIX         = "ME$";
  public  static final String   METRIC_EXT_ARCHIVE_PREFIX = "MEA";
  private static final String   METRIC_EXT_ARCHIVE_FILE_SUFFIX  = ".zip";

  /**
   * Parent for both the temporary directory and the archive path.
   */
  private String archiveDirectory;
  
  // Metric extension attributes
  private String targetType;         //Type of target
  private String metricExtName;      //Name of the metric extension
  private String displayName;        //Dissplay name of metric extension
  private String description;        //Description of metric extension
  private String version;            //Metric extension version
  private String versionComment;     //Comment on this version of metric extension
  private String fetchletID;         //Unique identifier which maps to the the weservice Fetchlet
  private boolean collectionEnabled; //Collection enabled or not 
  private String collectionUnit;     //Collection unit
  private int    collectionFrequency; //Collection frequency
  
  private List<MetricColumn> columns = new ArrayList<MetricColumn>(); //Metric columns list
  
  /**
   * Each value array in the first three maps needs at least three elements, which become the
   * property's arguments after its key. In credentialRefs only element 0 is read and the keys are
   * ignored.
   */
  private HashMap<String, String[]> connectionProperties;
  private HashMap<String, String[]> definitionProperties;
  private HashMap<String, String[]> credentialProperties;
  private HashMap<String, String[]> credentialRefs;
  
  public void setArchiveDirectory(String archiveDirectory){
    this.archiveDirectory = archiveDirectory;
  }
  
  public String getArchiveDirectory(){
    return this.archiveDirectory;
  }
  
  public void setTargetType(String targetType){
    this.targetType = targetType;
  }
  
  public String getTargetType(){
    return this.targetType;
  }
  
  public void setMetricExtName(String metricExtName){
    this.metricExtName = metricExtName;
  }
  
  public String getMetricExtName(){
    return this.metricExtName;
  }
  
  public void setDisplayName(String displayName){
    this.displayName = displayName;
  }
  
  public String getDisplayName(){
    return this.displayName;
  }
  
  public void setDescription(String description){
    this.description = description;
  }
  
  public String getDescription(){
    return this.description;
  }
  
  public void setVersion(String version){
    this.version = version;
  }
  
  public String getVersion(){
    return this.version;
  }
  
  public void setVersionComment(String versionComment){
    this.versionComment = versionComment;
  }
  
  public String getVersionComment(){
    return this.versionComment;
  }

  public void setCollectionEnabled(boolean collectionEnabled){
    this.collectionEnabled = collectionEnabled;
  }

  public boolean isCollectionEnabled(){
    return this.collectionEnabled;
  }
  
  public void setCollectionUnit(String collectionUnit){
    this.collectionUnit = collectionUnit;
  }
  
  public String getCollectionUnit(){
    return this.collectionUnit;
  }
  
  public void setCollectionFrequency(int collectionFrequency){
    this.collectionFrequency = collectionFrequency;
  }
  
  public int getCollectionFrequency(){
    return this.collectionFrequency;
  }
 
  /**
   * The maps are stored by reference, so later changes by the caller show up in the generated
   * documents.
   */
  public void setAdapterProperties(HashMap<String, String[]> connectionProperties,
                                   HashMap<String, String[]> definitionProperties,
                                   HashMap<String, String[]> credentialProperties,
                                   HashMap<String, String[]> credentialRefs){
    this.connectionProperties = connectionProperties;
    this.definitionProperties = definitionProperties;
    this.credentialProperties = credentialProperties;
    this.credentialRefs = credentialRefs;
  }
 
  public HashMap<String, String[]> getAdapterConnectionProperties(){
    return this.connectionProperties;
  }

  public HashMap<String, String[]> getAdapterCredentialProperties(){
    return this.credentialProperties;
  }

  public HashMap<String, String[]> getAdapterCredentialRefs(){
    return this.credentialRefs;
  }

  public HashMap<String, String[]> getAdapterDefinitionProperties(){
    return this.definitionProperties;
  }
  
  /**
   * Columns keep insertion order, are not checked for duplicates, and feed both the table
   * descriptor and the collections.
   */
  public void addMetricColumn(MetricColumn metricColumn){
    columns.add(metricColumn);
  }
  
  /**
   * With directory "/tmp/out" and name "cpu", the path is "/tmp/out/MEA_ME$cpu.zip" before
   * fixPath; buildMEA's name "MEAME$cpu" has no underscore.
   */
  public String getArchiveName(){
    return MuwsUtil.fixPath(getArchiveDirectory() + 
        "/" + 
        METRIC_EXT_ARCHIVE_PREFIX + 
        "_" +
        METRIC_EXT_PREFIX +
        getMetricExtName() +
        METRIC_EXT_ARCHIVE_FILE_SUFFIX);
  }
  
  /**
   * Generate the files which will be a part of the MEA
   * @return the temporary directory holding the generated files
   */
  public String generateMetadataFiles() 
                          throws MetadataException, FileNotFoundException, IOException, 
                                 XMLParseException, SAXException {   
    //create temporary directory
    String tempdir = MuwsUtil.createTempDirectory(getArchiveDirectory());
    
    //create and write MEA object
    MetricExtensionArchive mea = buildMEA();
    // With name "cpu", the files are tempdir/mea.xml, tempdir/collection/ME#24#cpu.xml and
    // tempdir/metadata/ME#24#cpu.xml.
    DocumentTransformer.toFile(mea, null, 
        tempdir + "/" + "mea.xml");

    TargetCollectionExt collectionExt = buildTargetCollectionExt();
    DocumentTransformer.toFile(collectionExt, 
        tempdir + "/" + "collection" + 
        "/" + "ME#24#" + 
        getMetricExtName() + ".xml");
    
    TargetMetadataExt targetExt = buildTargetMetadataExt();
    DocumentTransformer.toFile(targetExt, 
        tempdir + "/" + "metadata" + 
        "/" + "ME#24#" + 
        getMetricExtName() + ".xml");
    
    // Returns the temporary directory path, not the archive path.
    return tempdir;
  }
  
  /***************************Build Metric Extension Arhive*******************************/
  private MetricExtensionArchive buildMEA() throws MetadataException
  {
    // The archive always holds exactly one extension.
    MetricExtensionArchive mea = new MetricExtensionArchive();
    mea.setName(METRIC_EXT_ARCHIVE_PREFIX + 
        METRIC_EXT_PREFIX + getMetricExtName());
    MetricExtension metricExt = new MetricExtension();
    mea.addMetricExtension(metricExt);
    metricExt.setName(METRIC_EXT_PREFIX + getMetricExtName());
    metricExt.setType(getTargetType());
    metricExt.setVersion(getVersion());
    metricExt.setDisplayName(getDisplayName());
    metricExt.setDescription(getDescription());
    metricExt.setVersionComment(getVersionComment());
    // The three digests are always set to empty strings here.
    metricExt.setAttachDigest("");
    metricExt.setCollDigest("");
    metricExt.setMetadataDigest("");
    
    return mea;
  }
  
  private TargetMetadataExt buildTargetMetadataExt() throws MetadataException {
    String name = METRIC_EXT_PREFIX + getMetricExtName();
    // Name, version and target type must agree with buildTargetCollectionExt, which uses the same
    // three values.
    TargetMetadataExt targetMetadataExt = new TargetMetadataExt(name, 
          getVersion(), getTargetType());
      
    // <Metric>
    Metric metric = new Metric(name, 2);
    targetMetadataExt.addMetric(metric);
    // Target type "host" gives the NLS id "NLS_METRIC_hostME$".
    metric.setDisplay(MetadataUtil.createDisplay(
                  "NLS_METRIC_" + getTargetType() + "ME$", 
                  name, getDisplayName()));
    
    //<Table Descriptor>
    TableDescriptor tableDescriptor = MetadataUtil.createTableDescriptor(columns);
    metric.setTblDesc(tableDescriptor);
      
    //<Query Descriptor>
    QueryDescriptor queryDescriptor = 
      new QueryDescriptor(getFetchletID());
    // One query descriptor carries the fetchlet id and every property and credential reference
    // added below.
    metric.addQueryDescriptor(queryDescriptor); 
      
    //<Property> 
    //Add the connection, definition and credential properties
    List<HashMap<String, String[]>> map = new ArrayList<HashMap<String, String[]>>();
    // Properties are added map by map in this order: connection, definition, credential. Within a
    // map the order follows HashMap iteration and is not fixed.
    map.add(getAdapterConnectionProperties());
    map.add(getAdapterDefinitionProperties());
    map.add(getAdapterCredentialProperties());
    
    String propertyName;
    String value[];
    for(int i=0; i<map.size(); i++){
      for(Iterator<String> iter = map.get(i).keySet().iterator();iter.hasNext();){
        propertyName =  iter.next();
        value = map.get(i).get(propertyName);
        queryDescriptor.addProperty(MetadataUtil.createProperty(propertyName, value[0], value[1], value[2]));
      }
    }

    //<CredentialRef>
    HashMap<String, String[]> credRefMap = getAdapterCredentialRefs();
    String credRef;
    
    // Adds one credential reference per entry, using value[0].
    for(Iterator<String> iter = credRefMap.keySet().iterator();iter.hasNext();){
      credRef = iter.next();
      value = credRefMap.get(credRef);
      MetadataUtil.addCredentialRef(queryDescriptor, value[0]);
    }
    
    return targetMetadataExt;
  }
  
  private TargetCollectionExt buildTargetCollectionExt() throws MetadataException
  {
    String name = METRIC_EXT_PREFIX + getMetricExtName();
    TargetCollectionExt targetCollectionExt = 
      new TargetCollectionExt(name, getVersion(), getTargetType());

        // The schedule comes from the collection frequency and unit; collectionEnabled is not
        // consulted here.
        MetadataUtil.addCollections(getTargetType(), 
        name, 
        getCollectionFrequency(),
        getCollectionUnit(), 
        columns, 
        targetCollectionExt.getCollections());
    return targetCollectionExt;
  }
  
  public void setFetchletID(String fetchletID){
    this.fetchletID = fetchletID;
  }
  
  public String getFetchletID(){
    return fetchletID;
  }
}
