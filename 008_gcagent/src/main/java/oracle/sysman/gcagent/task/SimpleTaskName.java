/*
 * A task name that is only a text; two names of the same text are equal.
 */
package oracle.sysman.gcagent.task;

public class SimpleTaskName extends TaskName
{
  private final String name;

  private SimpleTaskName(String name)
  {
    this.name = name;
  }

  public static SimpleTaskName generateTaskName(String name)
  {
    return new SimpleTaskName(name);
  }

  @Override
  public String getTaskName()
  {
    return name;
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof SimpleTaskName) && ((SimpleTaskName) obj).name.equals(name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
}
