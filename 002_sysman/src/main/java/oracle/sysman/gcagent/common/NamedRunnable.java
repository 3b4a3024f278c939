/*
 * A piece of work to run later, named by its class (or what a subclass gives) for the log.
 */
package oracle.sysman.gcagent.common;

public abstract class NamedRunnable implements Runnable
{
  public Object getName()
  {
    return getClass().getName();
  }

  @Override
  public String toString()
  {
    return String.valueOf(getName());
  }
}
