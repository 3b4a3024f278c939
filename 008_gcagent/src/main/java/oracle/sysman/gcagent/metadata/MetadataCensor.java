/*
 * Removes secrets from metadata text before it leaves the agent (in dumps and diagnostics): each
 * kind of metadata registers its censor, and redact(type, text) runs the one of the type.
 */
package oracle.sysman.gcagent.metadata;

import java.util.EnumMap;
import java.util.Map;

public abstract class MetadataCensor
{
  public static enum Type
  {
    TARGET
  }

  private static final Map<Type, MetadataCensor> censors = new EnumMap<Type, MetadataCensor>(Type.class);

  public abstract String redact(String metadata);

  public static synchronized void registerCensorType(Type type, MetadataCensor censor)
  {
    censors.put(type, censor);
  }

  /**
   * The text with the secrets of its type removed; a type without a censor leaves it as it is.
   */
  public static String redact(Type type, String metadata)
  {
    MetadataCensor censor;
    synchronized (MetadataCensor.class)
    {
      censor = censors.get(type);
    }
    return (censor == null) ? metadata : censor.redact(metadata);
  }
}
