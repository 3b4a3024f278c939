/*
 * A named agent setting with a default; get() returns the configured value or the default.
 */
package oracle.sysman.emSDK.agent.config;

public interface ConfigProperty<T>
{
    public String getName();

    public T get();
}
