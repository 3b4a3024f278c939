/*
 * One diagnostic record kept under a DiagKey: when and on which thread it was made, and its named
 * values, which dumpRecord writes as attributes of the record's element.
 */
package oracle.sysman.gcagent.util.diag;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.gcagent.common.NamedValue;
import oracle.sysman.gcagent.util.xml.XMLDump;

public abstract class DiagRecord
{
  private final long timestamp = System.currentTimeMillis();
  private final String threadName = Thread.currentThread().getName();

  public abstract Iterable<NamedValue> getAttributes();

  /** Writes when and where the record was made. */
  public void dumpInternalAttributes(XMLDump.dumpNode node)
      throws XMLStreamException
  {
    node.createAttribute("timestamp", DiagKeyManager.getInstance().formatDate(timestamp));
    node.createAttribute("thread", threadName);
  }

  /** Writes the record's values as attributes of its element (null values are left out). */
  public void dumpRecord(XMLDump dumper, XMLDump.dumpNode node)
      throws XMLStreamException
  {
    for (NamedValue value : getAttributes())
    {
      if (value.getValue() != null)
        node.createAttribute(value.getName(), value.getValue());
    }
  }
}
