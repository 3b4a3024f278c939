/*
 * A mutable box for one value, to hand a result out of an inner class or share it under a lock.
 */
package oracle.sysman.gcagent.common;

public class Holder<T>
{
  private T value;

  public Holder()
  {
  }

  public Holder(T value)
  {
    this.value = value;
  }

  public T get()
  {
    return value;
  }

  public void set(T value)
  {
    this.value = value;
  }
}
