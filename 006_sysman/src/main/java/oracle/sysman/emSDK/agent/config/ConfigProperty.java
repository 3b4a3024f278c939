/*
 * One typed setting of the agent configuration, with the default used while the configuration
 * does not set it. get() reads the current text from the ConfigService each time, so a changed
 * value is seen at once; a text that does not parse as the property's type is an
 * IllegalArgumentException naming the property.
 */
package oracle.sysman.emSDK.agent.config;

public abstract class ConfigProperty<T>
{
  /** Told the old and the new value after the property changed. */
  public static interface ChangeListener<T>
  {
    void onChange(T oldValue, T newValue);
  }

  private final String name;
  private final T defaultValue;

  protected ConfigProperty(String name, T defaultValue)
  {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName()
  {
    return name;
  }

  public T getDefaultValue()
  {
    return defaultValue;
  }

  /** The configured value, or the default when the property is not set (or set empty). */
  public T get()
  {
    return valueOf(ConfigService.getInstance().getProperty(name));
  }

  public void addChangeListener(final ChangeListener<T> listener)
  {
    ConfigService.getInstance().addChangeListener(name, new ConfigService.ChangeListener()
    {
      public void onChange(String oldValue, String newValue)
      {
        listener.onChange(valueOf(oldValue), valueOf(newValue));
      }
    });
  }

  private T valueOf(String text)
  {
    if (text == null || text.trim().isEmpty())
      return defaultValue;
    try
    {
      return parse(text.trim());
    }
    catch (RuntimeException e)
    {
      throw new IllegalArgumentException("Invalid value \"" + text + "\" for property " + name
          + ": " + e.getMessage(), e);
    }
  }

  /** The value of the (trimmed, non-empty) text; throws a RuntimeException when it is not one. */
  protected abstract T parse(String text);

  @Override
  public String toString()
  {
    return name;
  }
}
