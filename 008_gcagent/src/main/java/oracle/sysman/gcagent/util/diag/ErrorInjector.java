/*
 * Injects errors at named places of the agent's code, for diagnosis and tests: when the
 * configuration property _injectError.<simple class name>.<location> names an exception class
 * (with a String constructor), injectError throws an instance of it, wrapped in
 * InjectedErrorWrapper, with the key/value pairs of the place in its message.
 */
package oracle.sysman.gcagent.util.diag;

import java.util.Arrays;

import oracle.sysman.gcagent.util.config.ConfigManager;

public class ErrorInjector
{
  public static final String PROPERTY_PREFIX = "_injectError.";

  /** Carries an injected error; the place that injects unwraps the kinds it declares. */
  public static class InjectedErrorWrapper extends RuntimeException
  {
    public InjectedErrorWrapper(Throwable cause)
    {
      super(cause);
    }
  }

  private static final ErrorInjector s_instance = new ErrorInjector();

  public static ErrorInjector getInstance()
  {
    return s_instance;
  }

  public void injectError(Class<?> where, String location, String... keyValues)
  {
    String errorClass = ConfigManager.getInstance().getProperty(
        PROPERTY_PREFIX + where.getSimpleName() + "." + location);
    if (errorClass == null)
      return;
    Throwable error;
    String message = "Injected error at " + where.getSimpleName() + "." + location + " " + Arrays.toString(keyValues);
    try
    {
      error = (Throwable) Class.forName(errorClass.trim()).getConstructor(String.class).newInstance(message);
    }
    catch (ReflectiveOperationException | ClassCastException e)
    {
      error = new IllegalStateException(message + " (cannot make " + errorClass + ": " + e + ")");
    }
    throw new InjectedErrorWrapper(error);
  }
}
