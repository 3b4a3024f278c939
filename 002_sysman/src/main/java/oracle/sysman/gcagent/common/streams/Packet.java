/*
 * A packet that goes over a request's attachment between a client and the agent (e.g. the exit
 * packet of a job); packets are written as serialized objects.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.Serializable;

public interface Packet extends Serializable
{
}
