/*
 * A part of the agent whose state can be written into the agent's state dump.
 */
package oracle.sysman.gcagent.tmmain.dump;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.gcagent.util.xml.XMLDump;

public abstract class StateDumpable
{
  /**
   * Writes the state as XML; lockingAllowed false means the dump must not wait for locks the
   * part holds (e.g. when the agent seems hung).
   */
  public abstract void dumpXML(XMLDump dumper, AgentDumpManager.DUMP_LEVEL lvl, boolean lockingAllowed)
      throws XMLStreamException;
}
