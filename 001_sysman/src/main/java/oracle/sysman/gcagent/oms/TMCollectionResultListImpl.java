/*
 * Keeps collection results and exchange failures in two parallel lists of equal length, so each
 * position holds either a result or the exception raised for it. Every mutator writes both lists
 * at the same index. getResult checks the exception list first and rethrows a stored failure
 * instead of returning the null result beside it.
 */
package oracle.sysman.gcagent.oms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.sysman.emSDK.agent.client.TMCollectionResult;
import oracle.sysman.emSDK.agent.client.TMCollectionResultList;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class TMCollectionResultListImpl extends ArrayList<TMCollectionResult> implements
                                                                            TMCollectionResultList {
  // Parallel to the result list: one entry per position, null where a result is held
  private List<TMExchangeException> m_exceptions = new ArrayList<TMExchangeException>();

  /**
   * After add(r) then addException(e), getResult(0) returns r and getResult(1) throws e; an
   * out-of-range index fails on the exception list first.
   */
  public TMCollectionResult getResult(int index) throws TMExchangeException {
    TMExchangeException tmxx = m_exceptions.get(index);
    if (tmxx != null) 
      throw tmxx;
    return this.get(index);
  }

  @Override
  public boolean add(TMCollectionResult result) {
    boolean added = super.add(result);
    m_exceptions.add(null);
    return added;
  }

  @Override
  public void add(int index, TMCollectionResult result) {
    super.add(index, result);
    m_exceptions.add(index, null);
  }

  @Override
  public boolean addAll(Collection<? extends TMCollectionResult> results) {
    m_exceptions.addAll(Collections.nCopies(results.size(), null));
    return super.addAll(results);
  }

  @Override
  public boolean addAll(int index, Collection<? extends TMCollectionResult> results) {
    m_exceptions.addAll(index, Collections.nCopies(results.size(), null));
    return super.addAll(index, results);
  }

  /**
   * Pairs the exception with a null result so both lists grow by one and stay aligned.
   */
  public boolean addException(TMExchangeException tmxx) {
    boolean added = m_exceptions.add(tmxx);
    super.add(null);
    return added;
  }

  public void addException(int index, TMExchangeException tmxx) {
    super.add(index, null);
    m_exceptions.add(index, tmxx);
  }

  @Override
  public void clear() {
    super.clear();
    m_exceptions.clear();
  }

  @Override
  public boolean contains(Object o) {
    if (o instanceof TMExchangeException)
      return m_exceptions.contains(o);
    return super.contains(o);
  }

  /**
   * Sends the search to the list that matches the argument's type; any other type, including null,
   * gives -1.
   */
  @Override
  public int indexOf(Object o) {
    if (o instanceof TMExchangeException)
      return m_exceptions.indexOf(o);
    if (o instanceof TMCollectionResult)
      return super.indexOf(o);
    return -1;
  }

  @Override
  public int lastIndexOf(Object o) {
    if (o instanceof TMExchangeException)
      return m_exceptions.lastIndexOf(o);
    if (o instanceof TMCollectionResult)
      return super.lastIndexOf(o);
    return -1;
  }

  @Override
  public boolean remove(Object o) {
    // Searches only the result list, then removes by index so the exception slot at that position
    // goes too.
    int indexOf = super.indexOf(o);
    if (indexOf >= 0) {
      remove(indexOf);
      return true;
    }
    return false;
  }

  @Override
  public TMCollectionResult remove(int index) {
    TMCollectionResult result = super.remove(index);
    m_exceptions.remove(index);
    return result;
  }

  @Override
  public TMCollectionResult set(int index, TMCollectionResult result) {
    TMCollectionResult priorResult = super.set(index, result);
    m_exceptions.set(index, null);
    return priorResult;
  }

  /**
   * Nulls the result at that position so the slot reports the failure; set does the reverse.
   */
  public TMExchangeException setException(int index, TMExchangeException exception) {
    TMExchangeException tmxx = m_exceptions.set(index, exception);
    super.set(index, null);
    return tmxx;
  }
}
