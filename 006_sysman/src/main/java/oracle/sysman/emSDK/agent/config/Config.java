/*
 * Makes the typed settings that code reads from the agent configuration: whole numbers, longs,
 * booleans ("true"/"false" in any case), strings and durations.
 */
package oracle.sysman.emSDK.agent.config;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class Config
{
  /** A property whose text the parser turns into its value. */
  private static class TypedProperty<T> extends ConfigProperty<T>
  {
    private final Function<String, T> parser;

    TypedProperty(String name, T defaultValue, Function<String, T> parser)
    {
      super(name, defaultValue);
      this.parser = parser;
    }

    @Override
    protected T parse(String text)
    {
      return parser.apply(text);
    }
  }

  private static Boolean parseBoolean(String text)
  {
    if (text.equalsIgnoreCase("true"))
      return Boolean.TRUE;
    if (text.equalsIgnoreCase("false"))
      return Boolean.FALSE;
    throw new IllegalArgumentException("not true or false");
  }

  public static ConfigProperty<Integer> newIntProperty(String name, int defaultValue)
  {
    return new TypedProperty<Integer>(name, defaultValue, Integer::valueOf);
  }

  public static ConfigProperty<Long> newLongProperty(String name, long defaultValue)
  {
    return new TypedProperty<Long>(name, defaultValue, Long::valueOf);
  }

  public static ConfigProperty<Double> newDoubleProperty(String name, double defaultValue)
  {
    return new TypedProperty<Double>(name, defaultValue, Double::valueOf);
  }

  public static ConfigProperty<Boolean> newBooleanProperty(String name, boolean defaultValue)
  {
    return new TypedProperty<Boolean>(name, defaultValue, Config::parseBoolean);
  }

  public static ConfigProperty<String> newStringProperty(String name, String defaultValue)
  {
    return new TypedProperty<String>(name, defaultValue, Function.identity());
  }

  /** A duration configured in the given unit. */
  public static TimeConfigProperty newTimeProperty(String name, TimeUnit unit, long defaultValue)
  {
    return new TimeConfigProperty(name, unit, defaultValue);
  }
}
