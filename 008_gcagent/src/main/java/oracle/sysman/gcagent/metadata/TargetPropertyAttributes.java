/*
 * What a target type says about one of its instance properties: whether it holds a credential
 * (and so is stored encrypted) and whether a target may leave it out.
 */
package oracle.sysman.gcagent.metadata;

public class TargetPropertyAttributes
{
  private final boolean credential;

  private final boolean optional;

  public TargetPropertyAttributes(boolean credential, boolean optional)
  {
    this.credential = credential;
    this.optional = optional;
  }

  public boolean isCredential()
  {
    return credential;
  }

  public boolean isOptional()
  {
    return optional;
  }
}
