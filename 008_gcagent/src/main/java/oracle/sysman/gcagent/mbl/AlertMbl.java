/*
 * An alert (severity) upload: one AE element whose attributes are the alert's target, metric,
 * column, key, value, severity, type, collection, time and messages, with one AC element per
 * context column. unserialize reads such an element back into the alert (Threshold keeps pushed
 * alerts in this form).
 */
package oracle.sysman.gcagent.mbl;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.emInternalSDK.agent.mbl.MblTags;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.util.XMLAttribute;
import oracle.sysman.gcagent.util.XMLTag;
import oracle.sysman.gcagent.util.XMLWriter;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AlertMbl extends MblMessage
{
  private static Logger logger = LoggingManager.getLogger(AlertMbl.class);

  /**
   * The one alert that serializeMessage writes and that the target and time getters read.
   */
  private final AlertDescription alert;

  public AlertMbl(AlertDescription alert)
  {
    this.alert = alert;
  }

  public void serializeMessage(StringWriter writer, boolean pretty_print)
  {
    // add skips null values, so an absent field becomes a missing attribute rather than an empty
    // one. unserialize's get turns it back into null.
    List<XMLAttribute> attrs = new ArrayList<XMLAttribute>();
    add(attrs, MblTags.TARGET_TYPE, alert.getTargetId().getTypeName());
    add(attrs, MblTags.TARGET_ID, alert.getTargetId().getName());
    add(attrs, MblTags.METRIC_NAME, alert.getMetricName());
    add(attrs, MblTags.METRIC_COLUMN, alert.getColumn_Name());
    add(attrs, MblTags.KEY_VALUE, alert.getKeyValue());
    add(attrs, MblTags.COLUMN_VALUE, alert.getColumnValue());
    // Severity is written with toString and alert type with name(). unserialize hands both back as
    // the same strings.
    add(attrs, MblTags.SEVERITY, (alert.getSeverity() == null) ? null : alert.getSeverity().toString());
    add(attrs, MblTags.ALERTTYPE, (alert.getAlertType() == null) ? null : alert.getAlertType().name());
    add(attrs, MblTags.COLLECTION_NAME, alert.getCollectionName());
    add(attrs, MblTags.COLLECTION_TIMESTAMP, DateAdapter.dateToString(alert.getAlertTS()));
    add(attrs, MblTags.MESSAGE, alert.getMessage());
    add(attrs, MblTags.NLSID, alert.getMessageNLSID());
    add(attrs, MblTags.PARAMS, alert.getMessageParams());
    add(attrs, MblTags.ACTION, alert.getAction());
    add(attrs, MblTags.ACTIONNLSID, alert.getActionNLSID());
    add(attrs, MblTags.ACTION_PARAMS, alert.getActionParams());
    add(attrs, MblTags.ADVISORY, alert.getAdvisory());
    XMLWriter xmlWriter = new XMLWriter(writer, pretty_print);
    try
    {
      List<AlertContext> context = alert.getContext();
      // With no context the AE tag is written closed in itself and the method returns, so no
      // closing tag follows. Otherwise it stays open for the AC children.
      boolean empty = context == null || context.isEmpty();
      xmlWriter.writeTagOpen(new XMLTag(MblTags.ALERT, attrs), 0, empty);
      if (pretty_print)
        xmlWriter.writeNL();
      if (empty)
        return;
      for (AlertContext c : context)
      {
        List<XMLAttribute> cattrs = new ArrayList<XMLAttribute>(3);
        add(cattrs, MblTags.COLUMN_NAME, c.getColumnName());
        add(cattrs, MblTags.COLUMN_VALUE, c.getColumnValue());
        add(cattrs, MblTags.COLUMN_TYPE, c.getColumnType());
        // Each AC element is closed in its own tag and is indented one level only when pretty
        // printing.
        xmlWriter.writeTagOpen(new XMLTag(MblTags.ALERT_CONTEXT, cattrs), pretty_print ? 1 : 0, true);
        if (pretty_print)
          xmlWriter.writeNL();
      }
      // Reached only when at least one context row was written; it closes the AE element opened
      // above.
      xmlWriter.addClosingTag(MblTags.ALERT, 0);
    }
    catch (IOException e)
    {
      // Write failures are only logged, not thrown, so the writer may be left holding part of an
      // element.
      logger.error(e.getMessage(), e);
    }
  }

  private static void add(List<XMLAttribute> attrs, String name, String value)
  {
    if (value != null)
      attrs.add(new XMLAttribute(name, value));
  }

  /**
   * The alert that serializeMessage wrote, or null when the text is not such an alert.
   */
  public static AlertDescription unserialize(String serializedAlert)
  {
    try
    {
      // The whole text must parse as one XML document whose root is AE. Any other root gives null.
      Element ae = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(serializedAlert))).getDocumentElement();
      if (!MblTags.ALERT.equals(ae.getTagName()))
        return null;
      List<AlertContext> context = new ArrayList<AlertContext>();
      // Finds AC elements at any depth in document order, so context rows come back in the order
      // serializeMessage wrote them.
      NodeList acs = ae.getElementsByTagName(MblTags.ALERT_CONTEXT);
      for (int i = 0; i < acs.getLength(); i++)
      {
        Element ac = (Element) acs.item(i);
        context.add(new AlertContext(get(ac, MblTags.COLUMN_NAME), get(ac, MblTags.COLUMN_VALUE),
                                     get(ac, MblTags.COLUMN_TYPE)));
      }
      // The timestamp is parsed with the default format only when the attribute is present. A
      // missing timestamp gives a null alert time.
      String ts = get(ae, MblTags.COLLECTION_TIMESTAMP);
      AlertDescription alert = new AlertDescription(
          TargetID.generateID(get(ae, MblTags.TARGET_TYPE), get(ae, MblTags.TARGET_ID)),
          get(ae, MblTags.METRIC_NAME), get(ae, MblTags.METRIC_COLUMN), null,
          get(ae, MblTags.KEY_VALUE), get(ae, MblTags.COLUMN_VALUE), get(ae, MblTags.SEVERITY),
          get(ae, MblTags.MESSAGE), get(ae, MblTags.NLSID), get(ae, MblTags.PARAMS),
          get(ae, MblTags.ACTION), get(ae, MblTags.ACTIONNLSID), get(ae, MblTags.ACTION_PARAMS),
          get(ae, MblTags.ADVISORY), context, get(ae, MblTags.ALERTTYPE),
          (ts == null) ? null : DateAdapter.StringTodate(ts, DateAdapter.DEFAULT_FORMAT));
      // The collection name is set apart from the construction above, from its own attribute.
      alert.setCollectionName(get(ae, MblTags.COLLECTION_NAME));
      return alert;
    }
    catch (Exception e)
    {
      // Any failure, whether parsing, the cast, or building the alert, ends here. It returns null,
      // and the text is logged only at debug level.
      if (logger.isDebugEnabled())
        logger.debug("Not an alert: " + serializedAlert, e);
      return null;
    }
  }

  private static String get(Element e, String name)
  {
    // DOM getAttribute gives an empty string for a missing attribute. Checking hasAttribute first
    // returns null instead, which matches the nulls that add skipped.
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  public String getTargetType()
  {
    return alert.getTargetId().getTypeName();
  }

  public String getTargetId()
  {
    return alert.getTargetId().getName();
  }

  public TargetID getContainingTargetId()
  {
    return alert.getTargetId();
  }

  public Long getMessageTimeStamp()
  {
    // The alert's time in milliseconds, or null when the alert has no timestamp.
    return (alert.getAlertTS() == null) ? null : alert.getAlertTS().getTime();
  }
}
