/*
 * Keeps collection results and exchange exceptions in two parallel lists with matching indexes, so
 * each position holds either a result or the exception that took its place. Every add, insert,
 * set, remove and clear changes both lists together. getResult rethrows the exception stored at a
 * position and otherwise returns the result there. The inherited get returns null at positions
 * that hold an exception.
 */
package oracle.sysman.gcagent.oms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.sysman.emSDK.agent.client.TMCollectionResult;
import oracle.sysman.emSDK.agent.client.TMCollectionResultList;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class TMCollectionResultListImpl extends ArrayList<TMCollectionResult> implements TMCollectionResultList
{
  /**
   * Kept the same size as the inherited list by every override below; a null entry means the
   * position holds a real result.
   */
  private List<TMExchangeException> m_exceptions = new ArrayList();
  
  public TMCollectionResult getResult(int index)
    throws TMExchangeException
  {
    // The exception list is read first, so an index past the end fails here with
    // IndexOutOfBoundsException before the result list is touched.
    TMExchangeException tmxx = (TMExchangeException)this.m_exceptions.get(index);
    if (tmxx != null) {
      throw tmxx;
    }
    return (TMCollectionResult)get(index);
  }
  
  public boolean add(TMCollectionResult result)
  {
    boolean added = super.add(result);
    this.m_exceptions.add(null);
    return added;
  }
  
  public void add(int index, TMCollectionResult result)
  {
    super.add(index, result);
    this.m_exceptions.add(index, null);
  }
  
  public boolean addAll(Collection<? extends TMCollectionResult> results)
  {
    this.m_exceptions.addAll(Collections.nCopies(results.size(), null));
    return super.addAll(results);
  }
  
  public boolean addAll(int index, Collection<? extends TMCollectionResult> results)
  {
    this.m_exceptions.addAll(index, Collections.nCopies(results.size(), null));
    return super.addAll(index, results);
  }
  
  public boolean addException(TMExchangeException tmxx)
  {
    boolean added = this.m_exceptions.add(tmxx);
    // The null placeholder keeps both lists the same length, so position 3 in one list still
    // matches position 3 in the other.
    super.add(null);
    return added;
  }
  
  public void addException(int index, TMExchangeException tmxx)
  {
    super.add(index, null);
    this.m_exceptions.add(index, tmxx);
  }
  
  public void clear()
  {
    super.clear();
    this.m_exceptions.clear();
  }
  
  public boolean contains(Object o)
  {
    // Only exceptions are looked up in the exception list; any other object, null included, is
    // looked up in the result list, where null matches any exception position.
    if ((o instanceof TMExchangeException)) {
      return this.m_exceptions.contains(o);
    }
    return super.contains(o);
  }
  
  public int indexOf(Object o)
  {
    if ((o instanceof TMExchangeException)) {
      return this.m_exceptions.indexOf(o);
    }
    if ((o instanceof TMCollectionResult)) {
      return super.indexOf(o);
    }
    // Unlike contains, null and objects of other types return -1 here without any search.
    return -1;
  }
  
  public int lastIndexOf(Object o)
  {
    if ((o instanceof TMExchangeException)) {
      return this.m_exceptions.lastIndexOf(o);
    }
    if ((o instanceof TMCollectionResult)) {
      return super.lastIndexOf(o);
    }
    return -1;
  }
  
  public boolean remove(Object o)
  {
    int indexOf = super.indexOf(o);
    if (indexOf >= 0)
    {
      remove(indexOf);
      return true;
    }
    return false;
  }
  
  public TMCollectionResult remove(int index)
  {
    TMCollectionResult result = (TMCollectionResult)super.remove(index);
    // Removing from both lists shifts every later position down by one in each list.
    this.m_exceptions.remove(index);
    return result;
  }
  
  public TMCollectionResult set(int index, TMCollectionResult result)
  {
    TMCollectionResult priorResult = (TMCollectionResult)super.set(index, result);
    this.m_exceptions.set(index, null);
    return priorResult;
  }
  
  public TMExchangeException setException(int index, TMExchangeException exception)
  {
    TMExchangeException tmxx = (TMExchangeException)this.m_exceptions.set(index, exception);
    super.set(index, null);
    return tmxx;
  }
}
