/*
 * Turns a fetched reply into a table CollectionResult with one column per entry of the metric
 * definition's row-type list, where each column's value type comes from the matching column-type
 * pair. On construction it scans the row-type queries. The first entry starting with "$" marks the
 * data as JSON. The first starting with "/" marks it as XML and parses it at once into an
 * XMLMessage. Otherwise only "#" function queries are expected. getCollectionResult fills the
 * columns in order, sending "#" queries to the function evaluator and all others to XPath or
 * JsonPath. getRow grows the row list, so later columns land in rows that earlier columns created.
 * A streamed JSON body is written to a temp file in the fetchlet state directory, parsed from
 * there, and deleted once the result is built.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @description : Class used to parse the response of the Query
 */
public class MetricQueryResultBuilder
{
  /**
   * Type name in element 1 of a column-type pair that makes a column a string; any other name
   * makes it numeric.
   */
  private final static String STRING_TYPE = "STRING";

  /**
   * Codes for queryType; setResultType picks one from the row-type queries.
   */
  private static final int QUERY_XML = 1;
  private static final int QUERY_JSON = 2;
  private static final int QUERY_FUNCTION = 3;
  
  /**
   * Prefix that marks a row-type query as a built-in function instead of a path expression; the
   * function names below all start with it.
   */
  private static final String FUNCTION_EXPR = "#";
  private static final String FUNCTION_COOKIE = FUNCTION_EXPR + "Cookie:";
  private static final String FUNCTION_HEADER = FUNCTION_EXPR + "Header:";
  private static final String FUNCTION_HTTPSTATUSCODE = FUNCTION_EXPR + "HttpStatusCode";
  private static final String FUNCTION_SetValue = FUNCTION_EXPR + "SetValue:";
  private static final String FUNCTION_MessageBody = FUNCTION_EXPR + "MessageBody";
  
  /**
   * One query per column; the list index is the column index used in the result.
   */
  private List<String> rowType;

  /**
   * Parallel to rowType. Element 0 is compared with names such as Response or Status, and element
   * 1 with STRING_TYPE.
   */
  private List<String[]> colType;

  private Map<String, String> namespaces;

  private XMLMessage xmlDoc;

  private CollectionFactory collectionFactory;
  
  private int queryType;
  
  /**
   * Raw query result, never null ("" replaces null). It is used in debug output and as the value
   * written by getCollectionResultForTargetDown.
   */
  private String dataStr;
  
  /**
   * Set only by the Response constructor and stays null when the builder is made from a plain
   * string. Every function except #SetValue reads from it.
   */
  private Response response;
  
  private ReadContext jsonReader;  
  
  /**
   * Path of the temp file that holds a streamed JSON body; it is non-null only while such a file
   * exists.
   */
  private String jsonStreamFile = null;
   
  /**
   * Classes accepted as scalar JSON values for a metric column. Anything else, such as a nested
   * object or array, makes the JSON column fail.
   */
  private static final Set<Class> WRAPPER_TYPES = new HashSet<Class>(Arrays.asList(Boolean.class, 
      Character.class, Byte.class, Short.class, Integer.class, BigInteger.class, Long.class, 
      Float.class, Double.class, BigDecimal.class, String.class, Void.class));
  /**
   * Creates the QueryResultBuilder with a collection factory from a response.
   * 
   * @param collectionFactory
   * @param metricDefinition
   * @param response
   * @throws Exception
   */
  public MetricQueryResultBuilder(CollectionFactory collectionFactory, MetricDefinition metricDefinition, Response response) throws Exception
  {
    // The chained constructors run first, so the query type is chosen and any XML is parsed before
    // the response is stored.
    this(collectionFactory, metricDefinition, response.getMessageBody());
    
    this.response = response;
    
    // JSON parsing happens here, not in setResultType, because the choice between the in-memory
    // body and the stream needs the Response.
    if(queryType == QUERY_JSON){
      if(response.isStreamingEnabled()){
        saveStreamingData(response.getSourceStream());
      }
      else{
        jsonReader =
          JsonPath.parse(response.getMessageBody());
      }
    }
  }

  /**
   * Creates the QueryResultBuilder with a collection factory.
   * 
   * @param factory
   * @param metricDef
   * @param queryResult
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  public MetricQueryResultBuilder(CollectionFactory factory, MetricDefinition metricDef, String queryResult)
      throws Exception
  {
    this(metricDef, queryResult);
    // Set after the private constructor so that getRow and the table builders have a factory to
    // create rows with.
    collectionFactory = factory;
  }

  /**
   * Copies the stream into a temp file in 1 KB chunks and closes both streams in every case. If
   * writing or parsing fails, it deletes the file and rethrows the error.
   */
  private void saveStreamingData(InputStream source) throws IOException{
    //store the streaming data in a temp file to avoid memory consumption.
    File tmp = File.createTempFile("_sdata", ".json", new File(RequestContext.getInstance().getFetchletStateDir()));
    jsonStreamFile = tmp.getAbsolutePath();
    RequestContext.getInstance().getLogger().log(Level.FINE,"Created streaming temp file:" + jsonStreamFile);
    FileOutputStream fos = new FileOutputStream(tmp);
    try{
      byte[] bytes = new byte[1024];
      int n =0;
      // read returns -1 at end of stream; a zero-length read simply loops again.
      while((n = source.read(bytes)) >= 0){
        fos.write(bytes, 0, n);
      }
    }catch(IOException e){
      if(jsonStreamFile != null){
        new File(jsonStreamFile).delete();
      }
      throw e;
    }finally{
      if(fos != null)
        fos.close();
      if(source != null)
        source.close();
    }
    try{
      // The parse reads from the file, so the body never has to be held as one string.
      jsonReader = JsonPath.parse(new File(jsonStreamFile));
    }catch(IOException e){
      if(jsonStreamFile != null){
        new File(jsonStreamFile).delete();
      }
      throw e;
    }catch(RuntimeException e){
      if(jsonStreamFile != null){
        new File(jsonStreamFile).delete();
      }
      throw e;
    }
  }
  /**
   * Copies the definition's queries, types and namespaces before setResultType, which iterates
   * rowType.
   */
  private MetricQueryResultBuilder(MetricDefinition metricDef, String queryResult)
      throws ParserConfigurationException, SAXException, IOException
  {
    rowType = metricDef.getRowType();
    colType = metricDef.getColType();
    namespaces = metricDef.getNamespaces();
    setResultType(queryResult);
    jsonReader = null;
  }

  private void setResultType(String queryResult){
    // Defaults to function-only. The first "$" or "/" entry decides, so ["#HttpStatusCode", "$.a",
    // "/x"] gives JSON. Entries are trimmed before the check, as later code does.
    queryType = QUERY_FUNCTION;
    dataStr = (null != queryResult)?queryResult:"";
    for(String s : rowType){
      if(s.trim().startsWith("$")){
        queryType = QUERY_JSON;
        break;
      }
      else if(s.trim().startsWith("/")){
        queryType = QUERY_XML;
        // The XML is parsed once here and then reused for every XPath column.
        xmlDoc = new XMLMessage(queryResult);
        break;
      }
    }
    RequestContext.getInstance().getLogger().log(Level.FINE, "Metric query type: " + (queryType == QUERY_JSON? "JSON" : "XML"));
  }
  /**
   * Get CollectionRow, this will create a new row if needed
   * 
   * @param metric The collectionResult for row set
   * @param rowIdx The index of row be queried for update
   * @return Cursor pointed by rowInx
   */
  private CollectionRow getRow(CollectionResult metric, int rowIdx)
  {
    // Walks the rows in order to reach rowIdx. If rowIdx is at or past the current count, it
    // appends just one row. With 2 rows, index 2 and index 5 both yield a new third row, so
    // callers must ask for indexes in order from 0.
    CollectionRow row = null;
    if (rowIdx < metric.CollectionResultRowCnt())
    {
      Iterator<CollectionRow> rows = metric.getCollectionRow();
      int rowNum = 0;
      while (rows.hasNext())
      {
         row = rows.next();
        // Compares before incrementing, so the row returned is the one at position rowIdx counted
        // from 0.
        if (rowNum++ == rowIdx)
          break;
      }
    }
    else
    {
      row = collectionFactory.newCollectionRow();
      metric.addCollectionRow(row);
    }

    return row;
  }

  /**
   * Construct CollectionResult from Query result
   *
   * @return The CollectionResult constructed
   * @throws XPathExpressionException
   * @throws UnsupportedEncodingException
   * @throws XMLParseException
   * @throws SAXException
   * @throws IOException
   * @throws ParseException 
   */
  public CollectionResult getCollectionResult() throws XPathExpressionException, UnsupportedEncodingException,
      XMLParseException, SAXException, IOException, ParseException
  {
    // Each call builds a new table; a column with fewer values than another leaves its cells in
    // the extra rows unset.
    CollectionResult metric = collectionFactory.newTableCollectionResult();

    // Assumes colType has an entry with at least two elements for every rowType index.
    try{
    for (int columnIdx = 0 ; columnIdx < rowType.size() ; columnIdx++)
    {
      String columnQuery = rowType.get(columnIdx).trim();
      String[] columnType = colType.get(columnIdx);
      // The "#" check comes before the query type, so function columns work with XML, JSON or
      // function-only data.
      if(columnQuery.startsWith(FUNCTION_EXPR))
        fillColumnUsingFunction(metric, columnIdx, columnQuery, columnType[1].equals(STRING_TYPE));
      else if(queryType == QUERY_XML)
        fillColumnByXML(metric, columnIdx, columnQuery, columnType[1].equals(STRING_TYPE));
      else
        fillColumnByJSON(metric, columnIdx, columnQuery, columnType[1].equals(STRING_TYPE));
    }
    
    }finally{
      // Deleted once every column is read or one fails, because jsonReader was parsed from this file.
      if(jsonStreamFile != null){
        new File(jsonStreamFile).delete();
      }
    }

    return metric;
  }

  /**
   * A null value gives a null cell. A string column wraps toString(). A numeric column parses
   * exactly with UNLIMITED precision, so "12.50" keeps its scale, while "abc" logs SEVERE and
   * rethrows, which stops the whole result.
   */
  private CollectionValue getCollectionValue(boolean stringType, Object value)
  {
    CollectionValue colValue = null;
    if(null == value)
      return null;
    else if (stringType)
      colValue = new CollectionStringValue(value.toString());
    else
    {
      BigDecimal val = null;
      try { val = new BigDecimal(value.toString(), MathContext.UNLIMITED); }
      catch (NumberFormatException ex)
      {
        RequestContext.getInstance().getLogger()
            .log(Level.SEVERE,"Invalid representation of a BigDecimal: " + value.toString());
        throw ex;
      }
      colValue = new CollectionNumericValue(val);
    }

    return colValue;
  }

  private void fillColumnByXML(CollectionResult metric, int columnIdx, String columnQuery, boolean stringType)
      throws XPathExpressionException, XMLParseException, SAXException, IOException
  {
    List<String> value = new ArrayList<String>();
    // Node i fills row i of this column, using the node's text content.
    NodeList nodes = xmlDoc.getNodesByXPath(namespaces, columnQuery);
    
    for (int i=0; i < nodes.getLength(); i++)
    {
      CollectionRow row = getRow(metric, i);
      row.setCollectionColumn(getCollectionValue(stringType, nodes.item(i).getTextContent()), columnIdx);
      value.add(nodes.item(i).getTextContent());
    }
    
    if (RequestContext.getInstance().getLogger().isDebugOn())
      RequestContext.getInstance().getLogger().log(Level.FINE, "XPath parsing for column(" + columnIdx + ") with query " + columnQuery + " produces " + value.toString());
  }

  /**
   * Always throws, so the column and the whole result are abandoned. The body is logged only for
   * non-streamed data and only in debug mode.
   */
  private void alertNonPrimitiveResult(String msg){
    if(jsonStreamFile == null && RequestContext.getInstance().getLogger().isDebugOn())
      RequestContext.getInstance().getLogger().log(Level.FINE,msg + "\nJSON data: " + dataStr);
    throw new RuntimeException(msg);
  }
  
  /**
   * Parse out the values of a column from JSON response
   * 
   * @param metric The CollectionResult for row set
   * @param columnIdx Column index parsed from
   * @param columnQuery Column query from parsed
   * @param stringType Whether the value is string
   * @throws ParseException 
   */
  private void fillColumnByJSON(CollectionResult metric, int columnIdx, String columnQuery, boolean stringType) throws ParseException
  {
    List<String> values = new ArrayList<String>();
    
    Object result = null;
    // Errors from compiling or reading the path are logged at FINE and leave result null, so the
    // column gets no value instead of failing.
    try {
      JsonPath path = JsonPath.compile(columnQuery);
      result = jsonReader.read(path);
    }catch(Exception e){
      RequestContext.getInstance().getLogger().log(Level.FINE, "JSON parsing for column(" + columnIdx + ") with query " + columnQuery + " caused exception, result will be set to null value.",e);
    }
    if(result == null){
      RequestContext.getInstance().getLogger().log(Level.FINE, "JSON parsing for column(" + columnIdx + ") with query " + columnQuery + " produced no data" + ", result will be set to null value.");
    }
    
    // JSONArray is tested before the general List case because json-smart's JSONArray is itself a
    // List. Only flat arrays of scalars are accepted, and a null element becomes the text "null".
    if(result instanceof net.minidev.json.JSONArray){
      net.minidev.json.JSONArray j = (net.minidev.json.JSONArray)result;
      for(Iterator it = j.iterator();it.hasNext();){
        Object val = it.next();
        if(val != null && !isPrimitiveType(val.getClass())){
          alertNonPrimitiveResult("JSON Path query (" + columnQuery + ") resulted in nested JSONObject/JSONArray which is not supported for metric value. Primitive value is expected.");
        }
        values.add(val + "");
      }
    }
    else if(result instanceof net.minidev.json.JSONObject){
      // A single JSON object cannot map to one cell, so it is rejected.
      alertNonPrimitiveResult("JSON Path query (" + columnQuery + ") resulted in JSONObject which is not supported for metric value. Primitive value is expected.");
    }
    else if(result instanceof List<?>){
      for(Iterator it = ((List)result).iterator();it.hasNext();){
        Object val = it.next();
        if(!isPrimitiveType(val.getClass()))
          alertNonPrimitiveResult("JSON Path query (" + columnQuery + ") resulted in objects of non-primitive type. Primitive value is expected.");
        values.add(val + "");
      }
    }
    else if(result == null){
      // A null entry is kept only to log and to be skipped below, which leaves the column empty in
      // every row.
      values.add(null);
    }
    else{
      // Any other scalar gives exactly one row, for example a number 5 becomes "5".
      values.add(result + "");
    }
    
    if (RequestContext.getInstance().getLogger().isDebugOn())
      RequestContext.getInstance().getLogger().log(Level.FINE, "JSON parsing for column(" + columnIdx + ") with query " + columnQuery + " produces " + values.toString());
   
    for (int i=0; i < values.size(); i++)
    {
      result = values.get(i);
      if (result != null) //Do not add element if result is null
      {
        // Element i goes to row i, so a three-element array fills rows 0 to 2 of this column.
        CollectionRow row = getRow(metric,i);
        row.setCollectionColumn(getCollectionValue(stringType,result), columnIdx);       
      }
    }
  }
  
  /**
   * Use predefined function to get column value
   * 
   * @param metric The CollectionResult for row set
   * @param columnIdx Column index for value to be added to
   * @param functionStr Predefined function used to get column value
   * @param stringType Whether the value is string
   */
  private void fillColumnUsingFunction(CollectionResult metric, int columnIdx, String functionStr, boolean stringType)
  {
    List<String> value = new ArrayList<String>();
    if(functionStr.startsWith(FUNCTION_SetValue))
    {
      // Constant text after the colon, one row; "#SetValue:UP" gives "UP".
      String v = functionStr.substring(FUNCTION_SetValue.length());
      value.add(v);
    }
    else if(functionStr.equals(FUNCTION_HTTPSTATUSCODE))
    {
      // The HTTP status code as text, in one row.
      value.add("" + response.getHttpStatusCode());
    }
    else if(functionStr.startsWith(FUNCTION_HEADER))
    {
      String header = functionStr.substring(FUNCTION_HEADER.length());
      if (header == null || header.trim().length() == 0)
        throw new RuntimeException("Missing Header Name [" + functionStr + "]");      
      // Each value of the named header becomes its own row. A missing header gives no rows.
      value = response.getHeaders().get(header);
      if(value == null)
        value = new ArrayList<String>();     
    }
    else if(functionStr.startsWith(FUNCTION_COOKIE))
    {
      String cookie = functionStr.substring(FUNCTION_COOKIE.length());
      if (cookie == null || cookie.trim().length() == 0)
        throw new RuntimeException("Missing Cookie Name [" + functionStr + "]");
      for(Iterator<String> it = response.getCookies().iterator(); it.hasNext();){
        String c = it.next();
        // Only the first cookie whose text starts with "name=" is used, and its value runs up to
        // the first "; ". For "#Cookie:sid" and "sid=abc; Path=/", the value is "abc".
        if(c.startsWith(cookie + "=")){
          String[] cookieComp = c.split("; ");
          value.add(cookieComp[0].substring((cookie + "=").length()));
          break;
        }
      }
    }
    else if(functionStr.startsWith(FUNCTION_MessageBody))
    {
      value.add(response.getMessageBody());
    }
    else{
      // An unrecognised function name fails the whole collection instead of leaving the column
      // empty.
      throw new RuntimeException("Unknown query function ==> " + functionStr);
    }
    
    if (RequestContext.getInstance().getLogger().isDebugOn())
      RequestContext.getInstance().getLogger().log(Level.FINE, "Invoking function (" + functionStr + ") for column(" + columnIdx + ") produces " + value.toString());
    
    for (int i=0; i < value.size(); i++)
    {
      CollectionRow row = getRow(metric,i);
      row.setCollectionColumn(getCollectionValue(stringType,value.get(i)), columnIdx);       
    }
  }
  
  private static boolean isPrimitiveType(Class clazz){
    return WRAPPER_TYPES.contains(clazz);
  }
  
  /**
   * Builds a one-row result in which only "#" columns are filled. The first function column named
   * Response or Status (in any case) gets dataStr instead of its function's value. Path-query
   * columns stay empty.
   */
  public CollectionResult getCollectionResultForTargetDown()
  {
    boolean set = false;
    CollectionResult metric = collectionFactory.newTableCollectionResult();
    CollectionRow row = getRow(metric,0);
    for (int columnIdx = 0 ; columnIdx < rowType.size() ; columnIdx++)
    {
      String columnQuery = rowType.get(columnIdx).trim();
      String[] columnType = colType.get(columnIdx);
      
      if(columnQuery.startsWith(FUNCTION_EXPR)){
        if(!set && (columnType[0].equalsIgnoreCase("Response") ||
            columnType[0].equalsIgnoreCase("Status"))){
          set = true;
          row.setCollectionColumn(getCollectionValue(columnType[1].equals(STRING_TYPE),dataStr), columnIdx);
        }
        else{
          fillColumnUsingFunction(metric, columnIdx, columnQuery, columnType[1].equals(STRING_TYPE));
        }
      }
    }
    if(!set){
      // When no Response or Status column exists, dataStr goes into column 0 as a string, whatever
      // that column's declared type.
      row.setCollectionColumn(getCollectionValue(true,dataStr), 0);
    }
    return metric;
  }
}
