/*
 * Runs the interactive prompts that define a metric and records the answers. getMetricName asks
 * for a name that the MetadataBuilder does not already define. getMetricColumnByXPath lets the
 * user pick return-value xpaths from a list and turns each one into a metric column, with an
 * optional key flag and threshold. getCollectionSchedule and getMetadataFileName store the
 * collection unit, the interval and the append choice in fields, so they must run before the
 * matching getters return anything but the defaults. generateMetadata writes the builder's
 * metadata and collection documents and then prints both paths.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import oracle.sysman.emInternalSDK.webservices.util.SoapTestException;
import oracle.sysman.emSDK.emd.dtd.TargetCollection;
import oracle.sysman.emSDK.emd.dtd.TargetMetadata;
import oracle.sysman.emctl.util.passwd.PasswordException;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetadataBuilder;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricColumn;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.util.MuwsUtil;
import oracle.sysman.gcagent.addon.cli.muws.util.console.InputConsole;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.DocumentTransformer;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;

public abstract class MetricConsole
  extends InputConsole
{
  /**
   * Stays null until getCollectionSchedule gets a "yes" answer, and keeps its last value after a
   * later "no".
   */
  private String unit;
  private int frequency;
  /**
   * Set only inside getMetadataFileName's loop, and only when the chosen file already exists.
   */
  private boolean append = false;
  
  public MetricConsole(MessageBundle msgBundle) throws IOException{
   super(msgBundle);
  }
  
  /**
   * Returns null without prompting when the username is null or empty; otherwise the localized
   * ENTER_PASSWORD prompt includes the username.
   */
  protected String readPassword(String username) throws PasswordException
  {
    String password = null;
    
    if ((username != null) && (!username.equalsIgnoreCase(""))) {
      password = MuwsUtil.readPassword(username, getMsgBundle().getLocalizedMessage("ENTER_PASSWORD", new String[] { username }));
    }
    return password;
  }
  
  /**
   * Prompt user for collection schedule(if any)
   * 
   * @return true: if Collection schedule needs to be entered
   * @throws IOException 
   * @throws MetadataException 
   */
  protected boolean getCollectionSchedule() throws IOException, MetadataException
  {
    // The user picks by index, so the stored unit is always one of these three strings.
    String[] unitList = {"Min", "Hr", "Day"};
      
    println("");
    boolean collect = getYesNoInput("IS_PERIODIC_COLLECTION", null, true);
      
    if (!collect) {
      return false;
    }
      
    /*
     * User creates periodic collection
     */
    unit = getInputByIndex("LIST_OF_COLLECTION_UNIT", null, unitList, "ENTER_COLLECTION_UNIT");
      
    frequency = getNumberInput("ENTER_COLLECTION_INTERVAL", 
    new String[] { unit }, false, null);
      
    return true;
  }
  
  /*
   * Prompt for threshold information
   */
  protected boolean getColumnThreshold(MetricColumn metricColumn) throws IOException, MetadataException
  {
    // The chosen operator string is handed unchanged to MetricColumn.addThreshold.
    String[] opList = {
    "GT", 
    "EQ", 
    "LT", 
    "LE", 
    "GE", 
    "CONTAINS", 
    "NE", 
    "MATCH" };
    
    /*
     * Ask user if this column has a threshold 
     */
    boolean createThreshold = getYesNoInput("ENTER_THRESHOLD_QUESTION", null, false);
    
    if (!createThreshold) {
      return false;
    }
    /*
     * Prompt for threshold operator, critical , warning, occurance and message
     */
    String thresholdOperator = getInputByIndex("LIST_OF_THRESHOLD_OPERATORS", null, opList, 
      "ENTER_THRESHOLD_OPERATOR_INDEX");
    
    String criticalThreshold = getStringInput("ENTER_CRITICAL_THRESHOLD", null, false, null);
    
    String warningThreshold = getStringInput("ENTER_WARNING_THRESHOLD", null, false, null);
    
    // "6" is passed as the default occurrence count for this optional prompt.
    int occurance = getNumberInput("ENTER_NUM_OCCURANCE", null, true, "6");
    
    // The localized default message is both shown inside the prompt and used as its default value.
    String msg = getMsgBundle().getLocalizedMessage("ENTER_THRESHOLD_MESSAGE_DEF", null);
    String message = getStringInput("ENTER_THRESHOLD_MESSAGE", 
    new String[] { msg }, false, msg);
    
    // The column name and suffix are joined with no separator; column "cpu" gives
    // "cpuTHRESHOLD_MESSAGE_NLSID".
    String nlsid = metricColumn.getName() + "THRESHOLD_MESSAGE_NLSID";
    
    metricColumn.addThreshold(thresholdOperator, criticalThreshold, warningThreshold, occurance, message, nlsid);
    
    return true;
  }
  
  /*
   * Return metadata file name
   */
  protected String getMetadataFileName(String filename) throws IOException, MetadataException
  {
    String ext = ".xml";
    // Resolves against the working directory; with cwd /home/u and filename "foo", the suggested
    // default is /home/u/metadata/foo.xml.
    String dir = new File(".").getCanonicalPath() + "/" + "metadata" + "/";
    String file = filename + ext;
    String metadataFile = null;
    String key_append_metadata_file = "META_FILE_EXISTS_AND_APPEND";
    

    // Re-prompts while the entered file exists and the user declines to append; a path that does
    // not exist ends the loop at once.
    do
    {
      println("");
      
      metadataFile = 
      getStringInput("ENTER_META_FILE", 
      new String[] { dir, file }, 
      true, 
      dir + file);
      
      File mfile = new File(metadataFile);
      if (!mfile.exists()) break;
      append = getYesNoInput(key_append_metadata_file, null, false);
    } while (
    
      !append);
    

    // Any ".xml" anywhere in the name skips the suffix, so "a.xml.bak" is returned unchanged while
    // "a" becomes "a.xml".
    if (metadataFile.lastIndexOf(ext) == -1)
    {
      metadataFile = metadataFile + ext;
    }
    
    return metadataFile;
  }
  
  public void printMetadataFileLocation(String metadataFile, String collectionFile)
  {
    print("GENERATION_DONE", new String[] { metadataFile, collectionFile });
  }
  
  public String getCollectionUnit()
  {
    return unit;
  }
  
  public int getCollectionFrequency()
  {
    return frequency;
  }
  
  public boolean appendMetadataFile()
  {
    return append;
  }
  
  /*
   * Generate the XML metadata files
   */
  public void generateMetadata(MetadataBuilder metadataBuilder) throws MetadataException, IOException
  {
    // The builder must generate its documents before they are fetched below.
    metadataBuilder.generateMetadata();
    
    TargetMetadata targetMetadata = metadataBuilder.getTargetMetadata();
    TargetCollection targetCollection = metadataBuilder.getTargetCollection();
    // Any failure from either write is wrapped in MetadataException; if the first write fails, the
    // second is never attempted.
    try
    {
      DocumentTransformer.toFile(targetMetadata, metadataBuilder.getMetadataFile());
      DocumentTransformer.toFile(targetCollection, metadataBuilder.getMetadataCollectionFile());
    }
    catch (Exception ex)
    {
      throw new MetadataException(ex);
    }
    
    // Reached only after both files were written.
    printMetadataFileLocation(metadataBuilder.getMetadataFile(), metadataBuilder.getMetadataCollectionFile());
  }
  
  /**
   * With defaultName "cpu", the first prompt suggests "cpu". If "cpu" is already defined, the next
   * prompt suggests "cpu1", then "cpu2", because n advances on each clash. With a null default
   * there is never a default value, and the suggested name is always the entered name plus "1",
   * since n does not advance in that branch.
   */
  public String getMetricName(MetadataBuilder metadataBuilder, String defaultName)  throws IOException, MetadataException,
                                                        SoapTestException
  {
    int n = 1;
    String metricName;
    
    String[] param = new String[0];
    String msgID = "ENTER_METRIC_NAME2";
    if (defaultName == null){
      defaultName = "";
      msgID = "ENTER_METRIC_NAME1";
    }
    else{
      param = new String[]{defaultName};
    }
    
    metricName = defaultName;
    println("");
    println("DEFINE_NEW_METRIC", null);
    do {
      // An empty default means the user must type a name rather than accept one.
      if(defaultName.equalsIgnoreCase("")){
        metricName = null;
      }
      
      metricName = getStringInput(msgID, param, false, metricName);
      
      if (!metadataBuilder.isMetricDefined(metricName)){
        break;
      }

      msgID = "ENTER_METRIC_NAME_AGAIN";
      
      if (!defaultName.equalsIgnoreCase("")){
        param = new String[] { metricName, defaultName + n };
        metricName = defaultName + (n++);
      }
      else{
        param = new String[] { metricName, (metricName + n) };
      }
    }
    while (true);
    
    return metricName;    
  }
  
  /**
   * Extract the variable name from an entry of the form "path <type>"
   * 
   * @param xpath entry holding the xpath and its type
   * @return last path element without namespace prefix
   */
  private String getArgName(String xpath)
  {
    
    // Every entry must contain " <", otherwise substring(0, -1) throws. "/ns:root/@id <string>"
    // reduces to "@id". "a.ns:c <int>" has no "/", so it is cut at the last "." and yields "c".
    String returnVarName = xpath.substring(0, xpath.indexOf(" <"));
    
    int n = returnVarName.lastIndexOf("/");

    if (n == -1){
      n = returnVarName.lastIndexOf(".");
    }
    returnVarName = returnVarName.substring(n + 1);
    
    /*
     * If namespace:returnVarName
     * then return return Var name
     */
    String[]s = returnVarName.split(":");
    // With more than one colon, only the second segment is returned.
    if(s.length == 1){
      return s[0];
    }
    else{
      return s[1];
    }
    
    
  }
  
  /**
   * Each entry is split at " <", so "/a/b <int>" becomes xpath "/a/b" and type "int". Chosen
   * entries are removed from the caller's list, which means the list is modified in place. The
   * loop ends when the user answers "no" or when the list runs empty.
   */
  public void getMetricColumnByXPath(String returnValueMsgID, MetricData currentMetric, 
            ArrayList<String> xpathList) throws SoapTestException, IOException, 
            MetadataException
  {
    //loop till all return values are captured

    do{
      println("");
      
      //Select the return value xpath 
      String returnValue = getInputByIndex(returnValueMsgID, null, 
          xpathList.toArray(new String[0]), "ENTER_RETURN_VALUE_INDEX");
      
      //Retrieve the return variable name
      String returnVarName = getArgName(returnValue);

      //Pass the name, the xpath and its type
      getMetricColumnDetails(currentMetric, 
          returnVarName,
          returnValue
                    .substring(0, returnValue
                            .indexOf(" <")), returnValue
            .substring(returnValue
                .indexOf(" <") + 2, 
                returnValue.length() - 1));
      
      //remove return values from list
      xpathList.remove(returnValue);
      
      // Stops without asking again once every xpath has been used, so an empty list is never
      // offered.
      if(xpathList.size() == 0) break;
      
      //confirm for looping again
    }while(getYesNoInput("ENTER_ANOTHER_METRIC_COLUMN", null, true));    
  }
  
  /**
   * Get Metric Column details from user
   * @param currentMetric
   * @param returnName
   * @param returnValue
   * @param type
   * @throws IOException
   * @throws MetadataException
   */
  public void getMetricColumnDetails(MetricData currentMetric, String returnName, String returnValue, String type)
            throws IOException, MetadataException
  {
    //If attribute, remove leading "@"
    if(returnName.startsWith("@")){
      // "@id" is offered as "id" for the default column name and label.
      returnName = returnName.substring(1);
    }
    
    // <Metric Column Details>
    // Get Metric Column Name
    String columnName = getStringInput("ENTER_METRIC_COLUMN_NAME", new String[]{ returnName }, false, returnName);
    
    // Get Metric Column Label
    String columnLabel = getStringInput("ENTER_METRIC_COLUMN_LABEL", new String[]{ columnName }, false, columnName);
    
    //Is Column Key
    boolean isKey = getYesNoInput("IS_COLUMN_KEY", null, false);
    
    // The column gets the real xpath and type, whereas the MetricColumn built below is only a
    // holder for the threshold answers, with an empty description and STRING type.
    currentMetric.addColumn(columnName, columnLabel, isKey, returnValue, type);
    
    //assuming all strings with description blank
    MetricColumn metricColumn = new MetricColumn(columnName, columnLabel, isKey, "", "STRING");
    //</Metric Column Details>
    
    // Add a threshold to column
    if(!isKey && getColumnThreshold(metricColumn)){
      // Key columns never get a threshold: the && short-circuits, so the user is not even asked.
      currentMetric.addColumnThreshold(columnName, 
          metricColumn.getThresholdOperator(), 
          metricColumn.getCriticalThreshold(), 
          metricColumn.getWarningThreshold(), 
          metricColumn.getOccurance(), 
          metricColumn.getMessage(), 
          metricColumn.getNlsid());
    }  
  }
}
