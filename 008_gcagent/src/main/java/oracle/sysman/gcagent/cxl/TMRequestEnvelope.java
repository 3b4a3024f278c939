/*
 * The requests that one client call carries to the agent, under one execution id.
 */
package oracle.sysman.gcagent.cxl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Keeps its requests in the order given and iterates them in that order; the execution id is a
 * random UUID string fixed when the envelope is built, though its getter returns it as Object.
 */
public class TMRequestEnvelope implements Iterable<TMRequest>, Serializable
{
  private static final long serialVersionUID = 1L;

  public TMRequestEnvelope(TMRequest... requests)
  {
    // Copying the array keeps later changes to the caller's array out of the envelope; calling
    // with no requests gives an empty envelope.
    m_requests = new ArrayList<TMRequest>(Arrays.asList(requests));
  }

  public int size()
  {
    return m_requests.size();
  }

  public Iterator<TMRequest> iterator()
  {
    return m_requests.iterator();
  }

  public Object getExecutionId()
  {
    return m_executionId;
  }

  private final List<TMRequest> m_requests;
  private final String m_executionId = UUID.randomUUID().toString();
}
