/*
 * The results of a batch of collections a client asked the agent for, in request order; a
 * position holds either the result or the failure of its collection.
 */
package oracle.sysman.emSDK.agent.client;

import java.util.List;

public interface TMCollectionResultList extends List<TMCollectionResult>
{
  /** The result at the position, or the failure of its collection thrown. */
  TMCollectionResult getResult(int index) throws TMExchangeException;

  boolean addException(TMExchangeException exception);

  void addException(int index, TMExchangeException exception);

  TMExchangeException setException(int index, TMExchangeException exception);
}
