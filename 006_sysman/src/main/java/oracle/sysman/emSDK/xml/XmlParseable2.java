/*
 * A parsed element object that is handed to its parent element through addSubElement.
 */
package oracle.sysman.emSDK.xml;

public interface XmlParseable2 extends XmlParseable
{
}
