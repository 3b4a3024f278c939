/*
 * Stand-in for the vendor XML parser's NSResolver: answers the namespace URI of a prefix for an
 * XPath selection.
 */
package oracle.xml.parser.v2;

public interface NSResolver
{
  String resolveNamespacePrefix(String prefix);
}
