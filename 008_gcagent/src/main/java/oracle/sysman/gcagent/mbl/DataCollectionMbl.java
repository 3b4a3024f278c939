/*
 * Turns one or more collection results for a target into a DC XML message, and parses such XML
 * back into collection results. The constructors gather the target, timestamp, CollectionItem list
 * and optional supplemental pairs, and build the DC attributes once. serializeMessage then writes
 * SD tags and, for each item, an RS element through fetchRows, counting the characters written.
 * The first row becomes RH with named CI tags and later rows become RC comma-separated text.
 * Filename columns are replaced by the file's encoded contents, or by its checksum in CONFIG_DIFF
 * mode. The static unserialize and getResults methods reverse the XML into typed rows.
 */
package oracle.sysman.gcagent.mbl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.common.Base64Coder;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.mbl.JaxbColumn;
import oracle.sysman.gcagent.jaxb.mbl.JaxbDataCollectionType;
import oracle.sysman.gcagent.jaxb.mbl.JaxbROW;
import oracle.sysman.gcagent.jaxb.mbl.JaxbROWCSV;
import oracle.sysman.gcagent.jaxb.mbl.JaxbRowsetType;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.target.interaction.execution.Threshold;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.util.XMLAttribute;
import oracle.sysman.gcagent.util.XMLTag;
import oracle.sysman.gcagent.util.XMLWriter;
import oracle.sysman.gcagent.util.jaxb.ContextManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Class defining how a collection result is to be written
 * 
 */
public class DataCollectionMbl extends MblMessage
{
        // Size of the chunks read from files written into the output
	    private static final int BUFFER_SIZE = 4096; 

	    /**
	     * Timestamp of the whole collection: written as the DC TS attribute, returned by
	     * getMessageTimeStamp and passed along with file-read alerts.
	     */
	    private Date collectionTS;
		/**
		 * One entry per RS element, serialized in list order; when null the DC element carries
		 * only supplemental data.
		 */
		private List<CollectionItem> item;
		/**
		 * When false, columns marked transient are dropped from the output; only the
		 * three-argument serializeMessage sets it.
		 */
		private boolean keepTransient = false;
		private TargetID containingTargetId;
		/**
		 * Character count of the last successful serialization; it keeps its previous value when
		 * serialization fails with an IOException.
		 */
		private long serializationSz;
		/**
		 * Rebuilt from dataCollectionAttrs on every serializeMessage call, so attributes added by
		 * setError after construction still appear.
		 */
		private XMLTag dataCollection;
		private List<SupplementalDataItem> supplementalItems;
		/**
		 * Holds CN, TS, TI, TN and TT in that order, plus MCE once setError has been called.
		 */
		private ArrayList<XMLAttribute> dataCollectionAttrs;
		private String collectionName;
		/**
		 * Decides whether filename columns carry the file's bytes or only its checksum; UPLOAD
		 * unless the WRITE_TYPE constructor overrides it.
		 */
		private WRITE_TYPE writeType;
		
		/**
		 * Bundles what one RS element needs: the result supplies rowset attributes, the Rowsource
		 * supplies the rows, the TargetInstanceItem supplies the metric name and key columns, and
		 * the optional alerts mark columns per row.
		 */
		public static class CollectionItem
		{
		  private CollectionResult  result;
		  private Rowsource rs;
		  private TargetInstanceItem  item;
		  private List<AlertDescription> alerts;
		  
		  public CollectionItem(CollectionResult result,
		                        Rowsource rs,
		                        TargetInstanceItem  item)
		  {
		    this(result, rs, item, null);
		  }
		  
		  /**
		   * alerts may be null; fetchRows then writes no CL attributes for this item.
		   */
		  public CollectionItem(CollectionResult result,
                                Rowsource rs,
                                TargetInstanceItem  item,
		                        List<AlertDescription> alerts)
          {
            this.result = result;
            this.rs = rs;
            this.item = item;
            this.alerts = alerts;
          }

		  public CollectionResult getResult()
		  {
		    return result;
		  }

		  public TargetInstanceItem getItem()
		  {
		    return  item;
		  }
		  
          private List<AlertDescription> getAlerts()
		  {
		    return alerts;
		  }		  
		}
		
		/**
		 * A name/value pair written before the rowsets as an SD element, with the name in its NM
		 * attribute and the value as its text.
		 */
		public static class SupplementalDataItem
		{
		  public SupplementalDataItem(String name, String value)
		  {
		    this.name = name;
		    this.value = value;
		  }
		  
		  
		  /**
		   * @return the name
		   */
		  public String getName()
		  {
		    return name;
		  }
		  /**
		   * @return the value
		   */
		  public String getValue()
		  {
		    return value;
		  }
		  
		  private String name;
		  private String value;
		}
		
	    /**
	     * UPLOAD writes the bytes of files named by filename columns; CONFIG_DIFF writes only each
	     * file's checksum.
	     */
	    public enum WRITE_TYPE
	    {
	      UPLOAD,
	      CONFIG_DIFF
	    }

	    /**
	     * Shared by all public constructors. targetId must be non-null because its name and type
	     * are read directly, while the collection name and identifier are replaced by non-null
	     * strings. The timestamp is formatted as an XML Schema dateTime by DatatypeConverter.
	     */
	    private void initDataCollectionMbl(TargetID targetId, String collectionName, List<CollectionItem> item, List<SupplementalDataItem> supplementalItems, Date collectionTimestamp)
	    {
	        // Create the data collection attributes
	        dataCollectionAttrs = new ArrayList<XMLAttribute>(5);
	        dataCollectionAttrs.add(new XMLAttribute("CN", StringUtils.nonNullString(collectionName)));
	        dataCollectionAttrs.add(new XMLAttribute("TS", javax.xml.bind.DatatypeConverter.printDateTime(DateAdapter.dateToCalendar(collectionTimestamp))));
	        dataCollectionAttrs.add(new XMLAttribute("TI", StringUtils.nonNullString(MblUtil.getIdentifier(targetId))));
	        dataCollectionAttrs.add(new XMLAttribute("TN", targetId.getName()));
	        dataCollectionAttrs.add(new XMLAttribute("TT", targetId.getTypeName()));

	        this.collectionName = collectionName;
	        this.supplementalItems = supplementalItems;
	        this.item = item;
	        containingTargetId = targetId;
	        collectionTS = collectionTimestamp;
	        // Every constructor starts in UPLOAD mode; the WRITE_TYPE constructor overrides this
	        // afterwards.
	        setWriteType(WRITE_TYPE.UPLOAD);
		}
		
		private void setWriteType(WRITE_TYPE writeType)
		{
		  this.writeType = writeType;  
		}
		
		public DataCollectionMbl(TargetID targetId, TargetInstanceItem DataItem, CollectionResult  result,
	                                                                                     Rowsource rs, String CollectionName, Date collectionTimestamp)
		{
		  // Wraps the single result with no alerts, so no CL attributes are produced.
		  ArrayList<CollectionItem> items = new ArrayList<CollectionItem>(1);
		  items.add(new CollectionItem(result, rs, DataItem, null));
		  initDataCollectionMbl(targetId, CollectionName, items, null, collectionTimestamp);
		}

		public DataCollectionMbl(TargetID targetId, TargetInstanceItem DataItem, CollectionResult  result,
                                                                                     Rowsource rs, String CollectionName, Date collectionTimestamp, WRITE_TYPE writeType)
		{
		  this(targetId, DataItem, result, rs, CollectionName, collectionTimestamp);
		  setWriteType(writeType);
		}
		
		
		public DataCollectionMbl(TargetID targetId, List<CollectionItem> items, String CollectionName, Date collectionTimestamp)
		{
		  initDataCollectionMbl(targetId, CollectionName, items, null, collectionTimestamp);
		}
		
		public DataCollectionMbl(TargetID targetId, String collectionName, TargetInstanceItem  dataItem, 
		        CollectionResult  result,
		        Rowsource rs,
		        List<SupplementalDataItem> supplementalItems, 
		        Date collectionTimestamp,
		        List<AlertDescription> thresholdAlerts) 
		{
	        // A null result leaves the item list empty, so the message carries supplemental data
	        // but no RS element.
	        ArrayList<CollectionItem> items = new ArrayList<CollectionItem>(1);
	        
	        if (result != null)
	          items.add(new CollectionItem(result, rs, dataItem, thresholdAlerts));
	        
	        initDataCollectionMbl(targetId, collectionName, items, supplementalItems, collectionTimestamp);
		}

		public DataCollectionMbl(TargetID targetId, String collectionName, List<CollectionItem> items, List<SupplementalDataItem> supplementalItems, Date collectionTimestamp)
		{
	        initDataCollectionMbl(targetId, collectionName, items, supplementalItems, collectionTimestamp);
		}
		
		/**
		 * Replaces the target reported by getContainingTargetId and used in file-read alerts. The
		 * TN, TT and TI attributes already built stay unchanged.
		 */
		public void setContainingTargetId(TargetID targetId)
		{
			containingTargetId = targetId;
		}

		// Public method to mark a message as errored
		public void setError()
		{
			// Takes effect on the next serializeMessage call, since the DC tag is rebuilt from
			// this list each time.
			dataCollectionAttrs.add(new XMLAttribute("MCE", "TRUE"));
		}

		@Override
		public TargetID getContainingTargetId()
		{
			return containingTargetId;
		}

		/**
		 * Fetch rows from the rowsource and process them
		 * 
		 * @param xmlWriter
		 * @param item
		 * @param pretty_print
		 * @throws IOException
		 */
		private void fetchRows(XMLWriter xmlWriter, CollectionItem item, boolean pretty_print) throws IOException
		{
			boolean firstRow = true; 
			CollectionRow row;
			int i = 0;
			Rowsource rs = item.rs;
			TargetInstanceItem dataItem = item.item;
			CollectionResult result = item.result;
			// Indent level of RS when pretty printing; rows use lvl+1 and first-row columns lvl+2,
			// and every level becomes 0 with pretty_print off.
			int lvl = 1;
			String collectionId;
			
		    if (dataItem != null)
		      collectionId = dataItem.getCollectionItemId().getDataItemName();
		    else
		      collectionId = null;
			
			List<XMLAttribute> atts = new ArrayList<XMLAttribute>(4);
			// The RS timestamp comes from the individual result, which may differ from the
			// message-level TS.
			atts.add(new XMLAttribute("TS", javax.xml.bind.DatatypeConverter.printDateTime(DateAdapter.dateToCalendar(result.getCollection_Timestamp()))));

			if (collectionId != null)
			  atts.add(new XMLAttribute("MN", collectionId));
			
			if (result.getNoPrevious())
			{
				atts.add(new XMLAttribute("NP", "TRUE"));
			}

			if (result.gettimeStampOnly())
			{
				atts.add(new XMLAttribute("TO", "TRUE"));
			}

			XMLTag rowsetTag = new XMLTag("RS", atts);
			xmlWriter.writeTagOpen(rowsetTag, pretty_print ? lvl : 0, false);
			if (pretty_print)
			    xmlWriter.writeNL();

			// Both bitsets are indexed by position in rs.getColumns(), which is also the order of
			// values within each fetched row.
			BitSet skipBits = new BitSet(rs.getColumns().size());
			BitSet fileIdxBits = new BitSet(rs.getColumns().size());
			// collect indices of columns to be skipped during upload
			// and of columns whose values name files to be read
			// T:  transient columns will be skipped.
			// F:  filename columns will have the file contents written.
			for (ColumnDescriptor c:rs.getColumns())
			{
				if (c.isTransient() && !keepTransient)
				{
					skipBits.set(i);
				}

				if (c.isFilename())
				{
					fileIdxBits.set(i);
				}
				i++;
			}

			ArrayList<ColumnDescriptor> columns = rs.getColumns();
			FileColumnWriter fileColumnWriter = null;
            // Null when the item has no alerts. Otherwise it maps a row key value to the indices
            // of the columns that raised or accompany an alert.
            HashMap<String, HashSet<Integer>> alertMap = convertAlerts(item.getAlerts(), rs.getColumns());  
			String keyDump = null;
			if (alertMap != null)
			{
			  // keyDump lists the key column indices joined by ';', or '-' when there are none,
			  // and every CL value starts with it. For example, key columns 0 and 1 with alerted
			  // column 3 give CL '0;1 3'.
			  keyDump = format(dataItem.getTableDesc().getKey());
			  if (keyDump == null)
			    keyDump = "-";
			}
			
			while ((row=rs.fetch()) != null)
			{
				// Only the first fetched row is RH with named columns; every later row is RC with
				// positional content, so a reader takes column names from the RH.
				String tag = firstRow?"RH":"RC";
				XMLAttribute opCode = null;
				XMLAttribute alertList = null;
				
				if (row.getOpcode() != CollectionResult.DIFF_OPCODE.NONE)
				{
				  opCode = new XMLAttribute("OP", row.getOpcode().toString());
				}

				if (alertMap != null)
				{  
                  // Once alerts exist, every row gets a CL attribute, whether or not its key
                  // appears in alertMap.
                  String key = getKey(row, dataItem);
                  HashSet<Integer> skipColumns = alertMap.get(key);
                  alertList = new XMLAttribute("CL", encodeCL(keyDump, format(skipColumns)));
				}  

				ArrayList<XMLAttribute> attrs = null;
				// The row tag is written without attributes when neither OP nor CL applies.
				if (opCode != null || alertList != null)
				{
				  attrs = new ArrayList<XMLAttribute>();
				  if (opCode != null)
				      attrs.add(opCode);
				  
                  if (alertList != null)
                      attrs.add(alertList);
				}
                
				XMLTag rowTag = new XMLTag(tag, attrs);
				xmlWriter.writeTagOpen(rowTag, pretty_print ? lvl + 1 : 0, false);
				if (pretty_print && firstRow)
				    xmlWriter.writeNL();

				if (firstRow)
				{
					// First-row values are walked by position. Skipped columns produce no CI tag,
					// filename columns get a FileColumnWriter, and null values produce an empty
					// CI.
					Iterator<CollectionValue> values_iter = row.getCollectionValueIterator();
					int column_idx = 0;
					while (values_iter.hasNext())
					{
						StringWriter writer = new StringWriter();
						CollectionValue val = values_iter.next();
						if (skipBits.get(column_idx))
						{
							// The index must advance before continue, or later values would be
							// paired with the wrong column descriptor.
							column_idx++;
							continue;
						}

						if (fileIdxBits.get(column_idx))
						{
							fileColumnWriter = new FileColumnWriter(xmlWriter, row, column_idx, columns.get(column_idx), dataItem);
						}
						else
						{
							if (val != null)
								val.printCollectionValue(writer);
							else
								writer.append("");
						}

						String column_name = columns.get(column_idx++).getColumn_Name();
						XMLAttribute col = new XMLAttribute("NM", column_name);
						XMLTag colTag = new XMLTag("CI", Collections.singletonList(col));
						// File contents are streamed between the CI open and close tags rather
						// than buffered. The writer is then cleared so the next column is not
						// treated as a file.
						if (fileColumnWriter != null)
						{
							xmlWriter.writeTagOpen(colTag, pretty_print ? lvl + 2 : 0, false);
							fileColumnWriter.writeContents();
							xmlWriter.writeTagClose(colTag, pretty_print ? lvl + 2 : 0);
							fileColumnWriter = null;
						}
						else
						    xmlWriter.writeFullTag(colTag, writer.toString(), pretty_print ? lvl + 2 : 0);
					}

					firstRow = false;
				}
				else
				{
					// Without filename columns the row prints itself into a string using skipBits.
					// Otherwise each value is written individually so file contents can be
					// inlined.
					if (fileIdxBits.isEmpty())
					{
						StringWriter writer = new StringWriter();
						row.PrintCollectionRow(writer, skipBits);
						xmlWriter.addContent(writer.toString(), true);
					}
					else
					{
						processRowWithFiles(xmlWriter, row, skipBits, fileIdxBits, columns, dataItem);
					}
				}

				xmlWriter.addClosingTag(tag, 0);
			}
			xmlWriter.addClosingTag("RS", pretty_print ? lvl : 0);
		}
		
		private String encodeCL(String key, String cols)
        {
          // The CL value is the key column list and the alerted column list, separated by one
          // space.
          return key + " " + cols;
        }
		
		/**
		 * Joins the integers with ';' in the collection's iteration order, e.g. {2, 5} gives
		 * '2;5'; a null or empty collection gives null. For a HashSet that order is not fixed.
		 */
		private String format(Collection<Integer> skipColumns)
		{
		  StringBuilder builder = new StringBuilder();
		  if (skipColumns != null && !skipColumns.isEmpty())
		  {
		    int i = skipColumns.size();
		    for (Integer col: skipColumns)
		    {
		      builder.append(Integer.toString(col));
		      if (--i > 0)
		        builder.append(";");
		    }

		    return builder.toString();
		  }
		  
		  return null;
		}
		
        private String getKey(CollectionRow row, TargetInstanceItem dataItem)
        {
           // Threshold computes the key value from the row's key columns. It must equal
           // AlertDescription.getKeyValue for alertMap lookups to match.
           return Threshold.getInstance().getKeyValue(dataItem, row, dataItem.getTableDesc().getKey());
        }    
        
        private HashMap<String, HashSet<Integer>> convertAlerts(List<AlertDescription> alerts, ArrayList<ColumnDescriptor> columns)
        {
          if (alerts == null)
            return null;
          
          // Maps each column name to its position in the rowsource column list, the same positions
          // used for row values.
          HashMap<String, Integer> columnMap = new HashMap<String, Integer>();
          int i = 0;
          for (ColumnDescriptor column: columns)
          {
            columnMap.put(column.getColumn_Name(), i++);
          }
          
          // Alerts sharing a key value are merged, so one row can list several columns; each alert
          // adds its own column and every context column.
          HashMap<String, HashSet<Integer>> alertMap = new HashMap<String, HashSet<Integer>>();
          
          for (AlertDescription alertDescription: alerts)
          {
            String kv = alertDescription.getKeyValue();
            HashSet<Integer> colMap = alertMap.get(kv);
            if (colMap == null)
            {
              colMap = new HashSet<Integer>();
            }
            
            colMap.add(columnMap.get(alertDescription.getColumn_Name()));
            List<AlertContext> alertContext = alertDescription.getContext();
            if (alertContext != null && !alertContext.isEmpty())
            {
              for (AlertContext context: alertContext)
              {
                colMap.add(columnMap.get(context.getColumnName()));
              }
            }
                        
            alertMap.put(kv,  colMap);
          }
          
          return alertMap;
        }

		/**
		 * This processes a row with files in it.
		 * 
		 * @param xmlWriter
		 * @param row
		 * @param skipBits
		 *            - BitSet indicating columns that should not be output
		 * @param fileIdxBits
		 *            - BitSet indicating which columns have filename values and must be read
		 * @param columns
		 *            - List of column descriptors for the row
		 * @throws IOException
		 */
		private void processRowWithFiles(XMLWriter xmlWriter, CollectionRow row, BitSet skipBits, BitSet fileIdxBits, ArrayList<ColumnDescriptor> columns, TargetInstanceItem dataItem) throws IOException
		{
			// Values are written in column order. Skipped and null columns write nothing, and
			// neither does a string value equal to a single NUL character.
			Iterator<CollectionValue> i = row.getCollectionValueIterator();
			int idx = 0;
			while (i.hasNext())
			{
				CollectionValue v = i.next();
				if (!skipBits.get(idx) && v != null)
				{
					if (!fileIdxBits.get(idx))
					{
						StringWriter writer = new StringWriter();
						if (v instanceof CollectionStringValue)
						{
							String temp = v.collectionStringValue();
							if (temp != null && temp.compareTo("\0") != 0)
							{
								v.printCollectionValue(writer);
							}
						}
						else
						{
							v.printCollectionValue(writer);
						}
						xmlWriter.addContent(writer.toString(), true);
					}
					else
					{
						// Each file column gets its own writer, which opens the file at once and
						// closes it when writeContents finishes.
						FileColumnWriter fileColumnWriter = new FileColumnWriter(xmlWriter, row, idx, columns.get(idx), dataItem);
						fileColumnWriter.writeContents();
					}
				}

				// Both branches add the separator, so a comma follows every value but the last,
				// even skipped ones, keeping fields aligned with the column list. With three
				// columns and the middle one skipped, the output is 'a,,c'.
				if (!skipBits.get(idx) && i.hasNext())
				{
					xmlWriter.addContent(",", true);
				}
				else if (i.hasNext())
				{
					xmlWriter.addContent(",", true);
				}
				idx++;
			}
		}
			
		/**
		 * Serializes the message keeping the transient columns.
		 * 
		 * @param OutputWriter
		 * @param pretty_print
		 * @param keepTransients
		 */
		public void serializeMessage(StringWriter OutputWriter, boolean pretty_print, boolean keepTransients)
		{
			// Sets the flag before delegating so fetchRows keeps transient columns; it stays set
			// on this instance for later calls.
			keepTransient = true;
			serializeMessage(OutputWriter, pretty_print);
		}
		
		@Override
	    public void serializeMessage(StringWriter OutputWriter, boolean pretty_print)
	    {
	      // The cast selects the Writer overload, which does the actual work.
	      serializeMessage((Writer)OutputWriter, pretty_print);
	    }		

		
		
		/**
		 * Passes characters through to the wrapped writer while totalling how many were written.
		 * Counting only in write(char[], int, int) suffices because java.io.Writer routes its
		 * other write and append methods there.
		 */
		static class CountingWriter extends Writer
		{
	          private Writer writer;
	          private int totalSz;
		  
                  CountingWriter(Writer writer)
                  {
		    this.writer = writer;
                  }
		  
                  @Override
		  public void close() throws IOException
                  {
                    writer.close();
                  }

                  @Override
		  public void flush() throws IOException
                  {
                    writer.flush();
                  }

                  @Override
		  public void write(char[] cbuf, int off, int len) throws IOException
                  {
                    writer.write(cbuf,off,len);
                    totalSz = totalSz + len;
                  }

        	  public int getTotalSz()
                  {
                    return totalSz;
                  }
		}
		
		public void serializeMessage(Writer writer, boolean pretty_print)
		{
			try
			{
	            dataCollection = new XMLTag("DC", dataCollectionAttrs);
	            
		        CountingWriter countingWriter = new CountingWriter(writer);
	            
	            XMLWriter xmlWriter = new XMLWriter(countingWriter, pretty_print);
	            xmlWriter.writeTagOpen(dataCollection, 0, false);
                if (pretty_print)			
                    xmlWriter.writeNL();
	            // Supplemental SD elements always precede the rowsets.
	            if (supplementalItems != null)
	            {
	                for (SupplementalDataItem supplementalItem : supplementalItems)
	                {
	                    XMLAttribute attr = new XMLAttribute("NM", supplementalItem.getName());
	                    XMLTag supplemental = new XMLTag("SD", Collections.singletonList(attr));
	                    xmlWriter.writeFullTag(supplemental, supplementalItem.getValue(), pretty_print ? 1 : 0);
	                }
	            }
	            
	            if (this.item != null)
	            {
	              for (CollectionItem item: this.item)
	                fetchRows(xmlWriter, item, pretty_print); // Add rows to the output
	            }			    
	            
	            xmlWriter.addClosingTag("DC", 0);
	            
	            // Reached only if every write succeeded. On IOException the error is logged, the
	            // earlier size is kept and partial output stays in the writer.
	            serializationSz = countingWriter.getTotalSz();
			}
			catch (IOException e)
			{
				logger.error(e.getMessage(), e);
			}
		}

		public long getSerializationSize()
		{
			return serializationSz;
		}

		/**
		 * Writes the contents of the file named by a column value
		 *
		 */
		private class FileColumnWriter
		{
			/**
			 * An inner class, so it can read writeType, containingTargetId, collectionName and
			 * collectionTS of the enclosing message.
			 */
			private int idx;
			private ColumnDescriptor col;
			private TargetInstanceItem item;
			private XMLWriter xmlWriter;
			/**
			 * Null when the file could not be opened, which makes writeContents emit empty content
			 * instead.
			 */
			private FileInputStream fis;
			
			private  void processException(Exception e)
			{
	                    // Turns an open or read failure into a warning-severity data collection
	                    // violation on this column and reports it at once. The message is still
	                    // produced while the failure is alerted.
	                    ResponseHandler responseHandler = ResponseHandler.newResponseHandler(logger);
				    
				FetchletException f = new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, "read from file failure", e);
				Threshold.getInstance().DataCollectionViolation(containingTargetId, item, AlertDescription.AlertSeverity.SEVERITY_WARNING, col.getColumn_Name(), collectionName, f, responseHandler, 
				    collectionTS);
				responseHandler.reportAlert(responseHandler.getAlertList()); 
			}
			
			/**
			 * Constructor checks to see if the file exists and opens it
			 * 
			 * @param xmlWriter
			 * @param row
			 * @param i
			 * @param col
			 * @param item
			 */
			FileColumnWriter(XMLWriter xmlWriter, CollectionRow row, int i, ColumnDescriptor col, TargetInstanceItem item)
			{
				idx = i;
				this.col = col;
				this.item = item;
				this.xmlWriter = xmlWriter;
				fis = null;
				try
				{
					// Any failure here, including a null filename or a missing file, is caught: an
					// alert is raised and fis is left null.
					String filename = row.getCollectionValueIdx(idx).collectionStringValue();
					fis = new FileInputStream(new File(filename));
				}
				catch (Exception e)
				{
					processException(e);
					FileUtils.silentClose(fis);
					fis = null;
				}
			}

			/**
			 * Encode data then write out
			 * 
			 * @throws IOException
			 */
			private void processBuffer(byte[] buffer, int len) throws IOException
			{
			    String str;
			    // Non-CLOB data is Base64 encoded, and a short final chunk is first copied out
			    // because encode receives only an array with no length. CLOB bytes are decoded
			    // with the platform default charset and then CSV-encoded.
			    if (!col.isClob())
			    {
			        if (len == buffer.length)
			            str = Base64Coder.encode(buffer);
			        else
			        {
			            byte[] partialBuffer = new byte[len];
			            System.arraycopy(buffer, 0, partialBuffer, 0, len);
			            str = Base64Coder.encode(partialBuffer);
			        }
			    }
			    else
			        str = StringUtils.encodeCSV(new String(buffer, 0, len));

			    xmlWriter.addContent(str, true);
			}
			
			/**
			 * write out the contents of a file
			 */
			private void writeContents()
			{
				try
				{
					if (fis == null)
					{   
					    xmlWriter.addContent("", true);
						return;
					}

					// In CONFIG_DIFF mode only the checksum's decimal digits are written, passed
					// through processBuffer like file data.
					if (writeType == WRITE_TYPE.CONFIG_DIFF)
					{
					  long chkSum = FileUtils.getChecksum(fis);
                      byte[] buf = Long.toString(chkSum).getBytes();
                      processBuffer(buf, buf.length);
					}
					else
					{
					  byte bytes[] = new byte[BUFFER_SIZE];
					  int off = 0;
					  int len = bytes.length;

					  int read;
					  // The buffer keeps filling until it holds exactly BUFFER_SIZE bytes, so
					  // every chunk except the last is full. A 10000-byte file gives chunks of
					  // 4096, 4096 and 1808.
					  while ((read=fis.read(bytes, off, len)) != -1)
					  {
					      off = off+read;
					      len = len-read;
					      if (off==bytes.length)
					      {
					          assert len==0;
					          processBuffer(bytes, BUFFER_SIZE);
					          off=0;
					          len=bytes.length;
					      }
					  }

					  // Flushes the partial final chunk; an empty file writes nothing.
					  if (off != 0)
						  processBuffer(bytes, off);
					  
					  
					}
				}
				catch (IOException e)
				{
					processException(e);
				}
				finally
				{
					// The stream is closed in every case, so each writer's writeContents can run
					// only once.
					FileUtils.silentClose(fis);
				}
			}
		}
		
        @Override
        public String getTargetId()
        {
            // Uses containingTargetId, which setContainingTargetId may have replaced.
            return containingTargetId.getName();
        }

        @Override
        public String getTargetType()
        {
            return containingTargetId.getTypeName();
        }

        @Override
        public Long getMessageTimeStamp()
        {
            
            return collectionTS.getTime();
        }

       private static Logger logger = LoggingManager.getLogger(DataCollectionMbl.class);
       
       /**
        * Parses DC XML through the shared JAXB context. It returns null, after logging, if the XML
        * cannot be unmarshalled.
        */
       private static JaxbDataCollectionType unserialize(String dataMbl)
       {
          try
          {
              JAXBContext jaxbCtx = ContextManager.getInstance().getJaxbContext(JaxbDataCollectionType.class);
              Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();
              JAXBElement<JaxbDataCollectionType> root = unmarshaller.unmarshal(
                  new StreamSource(new StringReader(dataMbl)), JaxbDataCollectionType.class);
              return root.getValue();
          }
          catch (JAXBException e)
          {
             logger.error(e.getMessage(), e);
          }

          return null;
       }
       
       public static List<CollectionResult>  getResults(JaxbDataCollectionType data, CollectionFactory factory, ArrayList<ColumnDescriptor> colDesc)
       {
         ArrayList<CollectionResult> results = new ArrayList<CollectionResult>(data.getROWSET().size());

           for (JaxbRowsetType rowset: data.getROWSET())
           {
              // A result is added for every rowset even when it has no first row, so the list size
              // always equals the number of rowsets.
              CollectionResult result = factory.newTableCollectionResult();
              results.add(result);
              
              JaxbROW firstRow = rowset.getROW();
              if (firstRow == null)
                continue;
              
              List<JaxbColumn> columns = firstRow.getColumn();

              //get the first row
              CollectionRow row = factory.newCollectionRow(columns.size());

              // Columns are matched to colDesc by position, so colDesc must list at least as many
              // columns as the row has, in serialization order.
              for (int i=0; i<columns.size(); i++)
              {
                 JaxbColumn column = columns.get(i);
                 ColumnDescriptor c = colDesc.get(i);
                 
                 // Missing or empty text becomes a null column value.
                 if (column.getValue() == null || column.getValue().length() == 0)
                 {
                   row.addCollectionRowColumn(null);
                   continue;
                 }
                 
                 // The text is split by CollectionResult.splitCSV and the pieces are rejoined with
                 // plain commas.
                 String [] decodedBuffer = CollectionResult.splitCSV(column.getValue());
                 boolean addComma = false;
                 StringBuffer decodedValue = new StringBuffer();
                 for (int j=0; j<decodedBuffer.length; j++)
                 {
                    if (addComma)
                      decodedValue.append(",");
                 
                    decodedValue.append(decodedBuffer[j]);
                    addComma = true;
                 }

                 
                 // NUMERIC columns are parsed into BigDecimal; non-numeric text throws
                 // NumberFormatException out of this method.
                 if (c.getType() == Fetchlet.ColumnType.NUMERIC)
                 {
                    BigDecimal b = new BigDecimal(decodedValue.toString());
                    row.addCollectionRowColumn(new CollectionNumericValue(b));
                 }
                 else
                   row.addCollectionRowColumn(new CollectionStringValue(decodedValue.toString()));
              }

              result.addCollectionRow(row);

                // Each ROWCSV element is one further row, whose values are split and typed by
                // position.
                for (JaxbROWCSV csv: rowset.getROWCSV())
                {
                   String [] values = CollectionResult.splitCSV(csv.getValue());

                   //get the remaining rows
                   row = factory.newCollectionRow(values.length);
                   for (int i=0; i<values.length; i++)
                   {
                      ColumnDescriptor c = colDesc.get(i);
                      if (values[i] == null || values[i].length() == 0)
                      {
                        row.addCollectionRowColumn(null);
                        continue;
                      }
                      
                      if (c.getType() == Fetchlet.ColumnType.NUMERIC)
                      {
                         BigDecimal b = new BigDecimal(values[i].toString());
                         row.addCollectionRowColumn(new CollectionNumericValue(b));
                      }
                      else
                        row.addCollectionRowColumn(new CollectionStringValue(values[i].toString()));
                   }         

                   result.addCollectionRow(row);
                }
            }
          
          return results;
       }
       
       /**
        * Returns null if parsing fails; otherwise one result per rowset.
        */
       public static List<CollectionResult> unserialize(String dataMbl, CollectionFactory factory, ArrayList<ColumnDescriptor> colDesc)
       {
          JaxbDataCollectionType data = unserialize(dataMbl);
          if (data == null)
            return null;
          
          return getResults(data, factory, colDesc);
       }
       
       /**
        * Leaves every field unset; getContainingTargetId returns null until setContainingTargetId
        * is called.
        */
       protected DataCollectionMbl()
       {
        
       }
}
