/*
 * A message carried between a client and the agent in a request envelope.
 */
package oracle.sysman.gcagent.comm;

import java.io.Serializable;

public abstract class TMMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
}
