/*
 * Implements an agent receivelet that replays a scripted sequence of metric data, alert events,
 * metric errors, collection requests, thresholds and pauses. addMetric records each metric, marks
 * its target as known and takes the script path from the metric's properties. init supplies the
 * callbacks, result factory and executor. start parses the XML script and submits a processor task
 * to the executor, so it needs init and at least one addMetric beforehand. The processor runs the
 * instructions in order and reports through the static callbacks, which, like the metric and
 * target maps, are shared by every instance of the class.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.receivelet.MsgFormatter;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.emSDK.agent.receivelet.Threshold;
import oracle.sysman.emSDK.agent.receivelet.ThresholdColumn;
import oracle.sysman.emSDK.agent.util.param.AddonParameter;
import oracle.sysman.emSDK.agent.util.param.AddonParameterList;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.StringUtils;

public class tnmevr implements Receivelet
{

  /**
   * The only parameter, SCRIPT_FILE, is read from each metric's properties in addMetric.
   */
  public static final AddonParameterList params = new AddonParameterList() {
    {
      add(new AddonParameter("SCRIPT_FILE", false, false));
    }
  };

  
  /**
   * Overwritten by every addMetric call, so the last metric added decides which file start reads.
   */
  private String scriptFile;
  /**
   * Set by init; start submits the processor to it.
   */
  private Executor executorFactory;
  
  /**
   * Static: set by init and used from the processor's thread for every report and error.
   */
  static ReceiveletCallbacks callbacks;
  static CollectionFactory resultFactory;
  /**
   * Keyed by target plus metric name. The processor looks up column descriptions and threshold
   * lists here.
   */
  static Map<MetricID, Metric> metrics = new ConcurrentHashMap<MetricID, Metric>();
  /**
   * The value is always true; only key presence matters, and it is used to drop instructions for
   * targets never added.
   */
  static Map<TargetID, Boolean> targets = new ConcurrentHashMap<TargetID, Boolean>();

  /**
   * Runnable that plays one parsed script. It keeps the receivelet so that every callback names it
   * as the source.
   */
  protected static class processor implements Runnable
  {
    private JaxbTnmevrScript script;
    private Receivelet receivelet;

    processor(Receivelet receivelet, JaxbTnmevrScript script)
    {
      this.receivelet = receivelet;
      this.script = script;
    }
    
    @Override
    public void run()
    {
      // The instructions always run at least once. LOOP is re-checked only after a full pass, so a
      // true LOOP repeats the whole list from the first instruction until the thread is interrupted.
      do
      {
        for (JaxbTnmevrScript.JaxbTnmevrInstruction instruction: script.getTnmevrInstruction())
        {
          processInstruction(instruction);
        }
      } while (StringUtils.checkTrue (script.getLOOP()) && !Thread.currentThread().isInterrupted());
    }
    
    private void processInstruction(JaxbTnmevrScript.JaxbTnmevrInstruction instruction)
    {
      // The first non-null child decides the kind, in this fixed order. An instruction with none
      // of the first six children is treated as a threshold.
      if (instruction.getTnmevrData() != null)
        processData(instruction.getTnmevrData());
      else if (instruction.getTnmevrEvent() != null)
        processEvent(instruction.getTnmevrEvent());
      else if (instruction.getTnmevrMetricError() != null)
        processMetricError(instruction.getTnmevrMetricError());
      else if (instruction.getTnmevrPause() != null)
        processPause(instruction.getTnmevrPause());
      else if (instruction.getTnmevrRefreshStateDelay() != null)
        processRefreshStateDelay(instruction.getTnmevrRefreshStateDelay());
      else if (instruction.getTnmevrCollect() != null)
        processCollect(instruction.getTnmevrCollect());
      else
        processThreshold(instruction.getTnmevrThreshold());
    }

    private void processThreshold(JaxbTnmevrThreshold threshold)
    {
      List<ThresholdColumn> keyColumn = new ArrayList<ThresholdColumn>();
      // KEY_COLUMNS is a ';'-separated list of column[:value[:operator]] entries. For example,
      // "host:web1;disk" yields (host, web1, GT) and (disk, null, GT).
      String key[] = threshold.getKEYCOLUMNS().split(";");
      for (String k: key)
      {
        String c[] = k.split(":");
        String keycol = c[0];
        String value;
        if (c.length >= 2)
          value = c[1];
        else
          value = null;
        String operator;
        if (c.length >= 3)
          operator = c[2];
        else
          operator = "GT";
        keyColumn.add(new ThresholdColumn(keycol, value, operator));
      }
      // Message keys are fixed strings, not taken from the script. OCCURRENCES goes through
      // Integer.parseInt, so non-numeric text throws NumberFormatException.
      Threshold t = new Threshold(keyColumn, threshold.getCRITICALVALUE(), threshold.getWARNINGVALUE(), threshold.getCRITICALOP(), Integer.parseInt(threshold.getOCCURRENCES()), "tnmevr:message", "tnmevr:messageNLSID", threshold.getCOLUMNNAME(), null, "tnmevr:clear_message", "tnmevr:clear_messageNLSID");
      TargetID targetId = TargetID.generateID(threshold.getTARGETTYPE(), threshold.getTARGETNAME());
      // The threshold is built before this check, so even for an unknown target KEY_COLUMNS and
      // OCCURRENCES must be well formed.
      if (!targets.containsKey(targetId))
          return;
      Metric m = metrics.get(new MetricID(targetId,threshold.getMETRICNAME()));
      if (m == null)
          return;
      // Appends to the Metric's own list. Nothing in this class removes entries, so repeated
      // threshold instructions accumulate.
      m.getThresholds().add(t);
    }

    private void processRefreshStateDelay(JaxbTnmevrRefreshStateDelay tnmevrRefreshStateDelay)
    {
      // Converts SECONDS to milliseconds for Thread.sleep, so 5 becomes 5000. Values above 2147483
      // overflow the int product. An interrupt ends the wait early and stays set on the thread.
      int msec = Integer.parseInt(tnmevrRefreshStateDelay.getSECONDS()) * 1000;
      try
      {
        Thread.sleep(msec);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      
    }

    private void processPause(JaxbTnmevrPause tnmevrPause)
    {
      // Same wait as processRefreshStateDelay; both only sleep and make no other call.
      int msec = Integer.parseInt(tnmevrPause.getSECONDS()) * 1000;
      try
      {
        Thread.sleep(msec);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }

    private void processMetricError(JaxbTnmevrMetricError error)
    {
      TargetID targetId = TargetID.generateID(error.getTARGETTYPE(), error.getTARGETNAME());
      if (!targets.containsKey(targetId))
          return;
      // The DATE text is forwarded unparsed, and ISWARNING is interpreted by
      // StringUtils.checkBoolean.
      callbacks.reportError(receivelet, targetId, error.getMETRICNAME(), error.getDATE(), error.getMESSAGE(), StringUtils.checkBoolean(error.getISWARNING()));
    }

    private void processEvent(JaxbTnmevrEvent event)
    {
      List<AlertContext> context = null;
      TargetID targetId = TargetID.generateID(event.getTARGETTYPE(), event.getTARGETNAME());
      if (!targets.containsKey(targetId))
          return;
      // The event getter never returns null, so this branch always runs and yields an empty list
      // when there is no context.
      if (event.getTnmevrEventContext() != null)
      {
        context = new ArrayList<AlertContext>();
        Metric m = metrics.get(new MetricID(targetId,event.getMETRICNAME()));
        if (m == null)
            return;
        for (JaxbTnmevrEventContext c: event.getTnmevrEventContext())
        {
          String columnType = Fetchlet.ColumnType.STRING.toString();
          // getcol matches the column name case-insensitively against the metric registered for
          // this target.
          Fetchlet.ColumnDesc colDesc = m.getcol(c.getCOLUMNNAME());
          // IllegalStateException is not among the caught exceptions, so it propagates out of
          // processEvent and run.
          if (colDesc == null)
            throw new IllegalStateException ("context references unknown column");
          try
          {
            // Types each value by its content: "42.5" parses as a float and is sent as NUMERIC,
            // while "up" stays STRING. The parsed number itself is discarded.
            Float.valueOf(Float.parseFloat(c.getVALUE()));
            columnType = Fetchlet.ColumnType.NUMERIC.toString();
          }
          catch (NumberFormatException e)
          {
          }
          AlertContext alertContext = new AlertContext (c.getCOLUMNNAME(), c.getVALUE(), columnType); 
          context.add(alertContext);
        }
      }
      try
      {
        Date eventts;
        // A missing or empty DATE stamps the event with the current time. Otherwise the text must
        // match yyyy-MM-dd HH:mm:ss, or the ParseException branch below reports an error.
        if (event.getDATE() == null || event.getDATE().length() == 0)
          eventts = new java.util.Date();
        else
          eventts = DateAdapter.StringTodate(event.getDATE(), "yyyy-MM-dd HH:mm:ss"); 
        String message;
        String messageNLS;
        String messageParams;
        // Text from the script wins. Only when MESSAGE is null do message, NLS id and params come
        // from the formatter for this column value and severity.
        if (event.getMESSAGE() != null)
        {
          message = event.getMESSAGE();
          messageNLS = event.getMESSAGENLS();
          messageParams = event.getMESSAGEPARAMS();
        }
        else
        {
          String evtKeys[] = new String[1];
          evtKeys[0] = event.getKEYVALUE();
          MsgFormatter msgFormatter = callbacks.formatMsg (receivelet, targetId, event.getMETRICNAME(), event.getCOLUMNNAME(), event.getCOLUMNVALUE(), evtKeys, AlertDescription.AlertSeverity.alertSeverity(event.getSEVERITY()));
          message = msgFormatter.getMessage();
          messageNLS = msgFormatter.getMessageNLSID();
          messageParams = msgFormatter.getMessageParams();
        }
        // Always built as a metric threshold alert with source "tnmevr Receivelet" and the
        // severity from getSEVERITY, which is CRITICAL when absent.
        AlertDescription alert = new AlertDescription (targetId, event.getMETRICNAME(), event.getCOLUMNNAME(), "tnmevr Receivelet", event.getKEYVALUE(), event.getCOLUMNVALUE(), event.getSEVERITY(), 
            message, messageNLS, messageParams, event.getACTION(), event.getACTIONNLS(), event.getACTIONPARAMS(), event.getADVISORY(), context, AlertDescription.AlertType.METRIC_THRESHOLD_ALERT.toString(), eventts);
        callbacks.reportEvent(receivelet, targetId, event.getMETRICNAME(), event.getCOLUMNNAME(), alert, false);
      }
      catch (ParseException e)
      {
        // Both failure branches report a metric error stamped with the current time and with the
        // same flag the metric-error instruction gets from ISWARNING set to true.
        callbacks.reportError(receivelet, targetId, event.getMETRICNAME(), DateAdapter.dateToString(new Date()), e.getLocalizedMessage(), true);
      }
      catch (ReceiveletException e)
      {
        callbacks.reportError(receivelet, targetId, event.getMETRICNAME(), DateAdapter.dateToString(new Date()), e.getLocalizedMessage(), true);
      }
    }

    private void processCollect(JaxbTnmevrCollect collect)
    {
      try
      {
        // Unlike the other instructions, collection requests skip the known-target check, and a
        // failure is only logged.
        callbacks.collectConfigCollection(receivelet, TargetID.generateID(collect.getTARGETTYPE(), collect.getTARGETNAME()), collect.getCOLLECTIONNAME());
      }
      catch (ReceiveletException e)
      {
        LoggerFactory.getLogger(tnmevr.class).error("reportData error", e);
      }
    }

    private void processData(JaxbTnmevrData data)
    {
      CollectionResult result = resultFactory.newTableCollectionResult();
      TargetID targetId = TargetID.generateID(data.getTARGETTYPE(), data.getTARGETNAME());
      if (!targets.containsKey(targetId))
          return;
      Metric m = metrics.get(new MetricID(targetId, data.getMETRICNAME()));
      if (m == null)
          return;
      // Values map to columns by position: the n-th value of a row takes the type of the n-th
      // column description. A row with more values than descriptions raises
      // IndexOutOfBoundsException.
      ArrayList<Fetchlet.ColumnDesc> cols = m.getColdesc();
      for (JaxbTnmevrRow r: data.getTnmevrRow())
      {
        int colidx = 0;
        CollectionRow row = resultFactory.newCollectionRow();
        for (JaxbTnmevrValue v: r.getTnmevrValue())
        {
          String val = v.getValue();
          // NUMERIC columns need float text, so "3" becomes 3.0f and non-numeric text throws
          // NumberFormatException. Every other type is kept as a string.
          if (cols.get(colidx).getColumnType() == Fetchlet.ColumnType.NUMERIC)
            row.addCollectionRowColumn(new CollectionNumericValue(Float.parseFloat(val)));
          else
            row.addCollectionRowColumn(new CollectionStringValue (val));
          colidx++;
        }
        result.addCollectionRow(row);
      }
      try
      {
        // The THRESHOLD flag picks reportDataWithThresholding over reportData; both receive the
        // metric's full column description list.
        if (!data.isTHRESHOLD())
          callbacks.reportData (receivelet, targetId, data.getMETRICNAME(), result, "tnmevr", m.getColdesc());
        else
          callbacks.reportDataWithThresholding(receivelet, targetId, data.getMETRICNAME(), result, "tnmevr", m.getColdesc());
      }
      catch (ReceiveletException e)
      {
        LoggerFactory.getLogger(tnmevr.class).error("reportData error", e);
      }
    }
    
  }
  
  /**
   * Key of the metrics map. Two keys are equal when the target and the metric name both compare
   * equal, and hashCode sums the two hashes so equal keys hash alike.
   */
  protected static class MetricID implements Comparable<MetricID>
  {
    TargetID targetId;
    protected TargetID getTargetId()
    {
      return targetId;
    }

    protected String getMetricName()
    {
      return metricName;
    }

    String metricName;

    protected MetricID(TargetID targetId, String metricName)
    {
      super();
      this.targetId = targetId;
      this.metricName = metricName;
    }

    @Override
    public int compareTo(MetricID o)
    {
      // Orders by target first and then by metric name.
      int cmp = targetId.compareTo(o.targetId);
      if (cmp != 0)
        return cmp;
      return metricName.compareTo(o.metricName);
    }
    
    @Override
    public boolean equals (Object o)
    {
      if (o instanceof MetricID)
      {
        int cmp = compareTo((MetricID)o);
        if (cmp == 0)
          return true;
      }
      return false;
    }
    
    @Override
    public int hashCode ()
    {
      return targetId.hashCode() + metricName.hashCode();
    }
 
  }

  /**
   * Registration data from addMetric, plus the thresholds that script instructions add later.
   */
  protected static class Metric
  {
    private TargetID targetId;
    protected TargetID getTargetId()
    {
      return targetId;
    }
    
    public Fetchlet.ColumnDesc getcol (String columnname)
    {
      // Case-insensitive, so "CPU" finds a column named "cpu". The first match wins and null means
      // no column matches.
      for (Fetchlet.ColumnDesc c: coldesc)
        if (c.getColumnName().compareToIgnoreCase(columnname) == 0)
          return c;
      return null;
    }

    protected String getMetricName()
    {
      return metricName;
    }

    protected Properties getProps()
    {
      return props;
    }

    protected ArrayList<Fetchlet.ColumnDesc> getColdesc()
    {
      return coldesc;
    }

    protected Map<String, Credential> getCreds()
    {
      return creds;
    }

    protected List<Threshold> getThresholds()
    {
      return thresholds;
    }

    private String metricName;
    private Properties props;
    private ArrayList<Fetchlet.ColumnDesc> coldesc;
    private Map<String, Credential> creds;
    List<Threshold> thresholds;
    
    public Metric(TargetID targetId, String metricName, Properties props, ArrayList<Fetchlet.ColumnDesc> coldesc, Map<String, Credential> creds)
    {
      super();
      this.targetId = targetId;
      this.metricName = metricName;
      this.props = props;
      this.coldesc = coldesc;
      this.creds = creds;
      this.thresholds = new ArrayList<Threshold> ();
    }
  }
  
  public void addMetric(TargetID targetId, String metricName, Properties props, ArrayList<Fetchlet.ColumnDesc> coldesc, Map<String, Credential> creds) throws ReceiveletException
  {
    Metric m = new Metric(targetId, metricName, props, coldesc, creds);
    // Re-adding the same target and metric replaces the earlier Metric together with its
    // thresholds.
    metrics.put(new MetricID(targetId,metricName), m);
    scriptFile = params.get("SCRIPT_FILE").getStringValue(props);
    targets.put(targetId, true);
  }

  public void composite(TargetID arg0, TargetID arg1, String arg2) throws ReceiveletException
  {
    
  }

  public void deinit() throws ReceiveletException
  {
    
  }

  public void init(ReceiveletCallbacks cb, CollectionFactory factory, Properties request,
      Executor executor) throws ReceiveletException
  {
    callbacks = cb;
    resultFactory = factory;
    executorFactory = executor;
  }

  public void removeMetric(TargetID targetId, String metricName) throws ReceiveletException
  {
    // The target stays in targets, so its instructions still pass the known-target check after its
    // last metric is removed.
    metrics.remove(new MetricID(targetId,metricName));
  }

  public void removeTarget(TargetID targetId) throws ReceiveletException
  {
    // Removes every metric whose key holds this target, then forgets the target so later
    // instructions for it are dropped.
    for (Iterator<MetricID> it = metrics.keySet().iterator(); it.hasNext(); )
    {
      if (it.next().getTargetId().compareTo(targetId) == 0)
        it.remove();
    }
    targets.remove(targetId);
  }

  public void refreshState(TargetID targetId, long discardTime) throws ReceiveletException
  {
    
  }

  public void start() throws ReceiveletException
  {
    JaxbTnmevrScript script;
    // scriptFile comes from addMetric. The stream is closed once unmarshalling ends, whether it
    // succeeds or fails.
    try (InputStream in = new FileInputStream(scriptFile))
    {
      JAXBContext jc = JAXBContext.newInstance(JaxbTnmevrScript.class);
      Unmarshaller um = jc.createUnmarshaller();
      // the script is read without resolving external entities
      XMLInputFactory xif = XMLInputFactory.newInstance();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader reader = xif.createXMLStreamReader(in);
      script = (JaxbTnmevrScript) um.unmarshal(reader);
    }
    catch (JAXBException | XMLStreamException | IOException e)
    {
      // Any read or parse failure surfaces as a ReceiveletException, and then no processor is
      // submitted.
      throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION, "failed to prase script file", null, e);
    }
    
    // The script runs on the executor from init, so start returns without waiting for any
    // instruction.
    executorFactory.execute(new processor(this, script));
  }

}
