/*
 * The exchange of the agent's command clients with the agent; its error data header carries the
 * detail of a failure (the current request count, the agent id, the version...).
 */
package oracle.sysman.gcagent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;

public class TMClientProtocol
{
  public static final ProtocolHeader ERRORDATA_HEADER = new ProtocolHeader("X-ORCL-EMED", true);
}
