/*
 * The agent's state dump: components register what can dump their state, and dump writes all of
 * them, in registration order, into one XML document.
 */
package oracle.sysman.gcagent.tmmain.dump;

import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.xml.XMLDump;

public class AgentDumpManager
{
  /** How much a dump says: the summary, or everything (e.g. each target of each session). */
  public static enum DUMP_LEVEL
  {
    DUMP_BASIC, DUMP_FULL
  }

  private static final AgentDumpManager s_instance = new AgentDumpManager();

  private final Map<TMComponentSvc.CompId, StateDumpable> dumps =
      new LinkedHashMap<TMComponentSvc.CompId, StateDumpable>();

  public static AgentDumpManager getInstance()
  {
    return s_instance;
  }

  public synchronized void registerDump(TMComponentSvc.CompId compId, StateDumpable dumpable)
  {
    dumps.put(compId, dumpable);
  }

  /** Writes <AgentState> with each registered component's dump in it. */
  public synchronized void dump(Writer out, DUMP_LEVEL lvl, boolean lockingAllowed)
      throws XMLStreamException
  {
    XMLDump dumper = XMLDump.createXMLDump(out);
    XMLDump.dumpNode root = dumper.createElement("AgentState");
    for (StateDumpable dumpable : dumps.values())
      dumpable.dumpXML(dumper, lvl, lockingAllowed);
    dumper.finishElement(root);
    dumper.finishDocument();
  }
}
