/*
 * Declares agent settings. A setting's value is the system property of its name when set,
 * otherwise its default.
 */
package oracle.sysman.emSDK.agent.config;

import java.util.function.Function;

public class Config
{
    private static <T> ConfigProperty<T> newProperty(final String name, final T def, final Function<String, T> parse)
    {
        return new ConfigProperty<T>()
        {
            public String getName()
            {
                return name;
            }

            public T get()
            {
                String v = System.getProperty(name);
                return v == null ? def : parse.apply(v.trim());
            }
        };
    }

    public static ConfigProperty<String> newStringProperty(String name, String def)
    {
        return newProperty(name, def, v -> v);
    }

    public static ConfigProperty<Integer> newIntProperty(String name, int def)
    {
        return newProperty(name, def, Integer::valueOf);
    }

    public static ConfigProperty<Long> newLongProperty(String name, long def)
    {
        return newProperty(name, def, Long::valueOf);
    }

    public static ConfigProperty<Boolean> newBooleanProperty(String name, boolean def)
    {
        return newProperty(name, def, Boolean::valueOf);
    }
}
