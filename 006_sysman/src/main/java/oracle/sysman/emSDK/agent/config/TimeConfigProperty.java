/*
 * A setting that is a duration, configured as a whole number in its own time unit.
 */
package oracle.sysman.emSDK.agent.config;

import java.util.concurrent.TimeUnit;

public class TimeConfigProperty extends ConfigProperty<Long>
{
  private final TimeUnit unit;

  public TimeConfigProperty(String name, TimeUnit unit, long defaultValue)
  {
    super(name, defaultValue);
    this.unit = unit;
  }

  public TimeUnit getUnit()
  {
    return unit;
  }

  public long getValueInMs()
  {
    return unit.toMillis(get());
  }

  @Override
  protected Long parse(String text)
  {
    return Long.valueOf(text);
  }
}
