/*
 * A Property element of a query descriptor: its name, scope (GLOBAL value or INSTANCE property
 * name), optional flag and value.
 */
package oracle.sysman.emSDK.emd.dtd;

public class Property extends DtdNode
{
  public Property(String name, String scope, String optional, String value)
  {
    super("Property");
    setAttribute("NAME", name);
    setAttribute("SCOPE", scope);
    setAttribute("OPTIONAL", optional);
    setText(value);
  }
}
