/*
 * The common part of the target property kinds: name, value and the encrypted and preserve-CR
 * flags. A base property is static and not from the cache; the kinds override what differs.
 */
package oracle.sysman.gcagent.metadata.impl;

import oracle.sysman.gcagent.metadata.TargetProperty;

public abstract class BaseTargetProperty implements TargetProperty
{
  private final String name;

  private String value;

  private boolean encrypted;

  private boolean preserveCR;

  protected BaseTargetProperty(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public boolean isDynamic()
  {
    return false;
  }

  @Override
  public boolean isEncrypted()
  {
    return encrypted;
  }

  @Override
  public void setEncrypted(boolean encrypted)
  {
    this.encrypted = encrypted;
  }

  @Override
  public boolean isFromCache()
  {
    return false;
  }

  @Override
  public boolean isPreserveCR()
  {
    return preserveCR;
  }

  @Override
  public void setPreserveCR(boolean preserveCR)
  {
    this.preserveCR = preserveCR;
  }

  @Override
  public String getFlagsDesc()
  {
    StringBuilder flags = new StringBuilder();
    if (isDynamic())
      flags.append("D");
    if (isFromCache())
      flags.append("C");
    if (isEncrypted())
      flags.append("E");
    if (isPreserveCR())
      flags.append("R");
    return flags.toString();
  }

  @Override
  public String toString()
  {
    // An encrypted value is not printed.
    return getClass().getSimpleName() + " [" + name + "=" + (encrypted ? "***" : value) + ", " + getFlagsDesc() + "]";
  }
}
