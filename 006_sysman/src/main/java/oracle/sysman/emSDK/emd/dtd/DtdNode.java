/*
 * Base of the metadata and collection document elements built by the metric tools: a tag name,
 * its attributes in insertion order, an optional text body and the child elements. toElement
 * turns the tree into DOM nodes of the given document, so a writer can serialize any of them.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DtdNode
{
  private final String tagName;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<DtdNode> children = new ArrayList<DtdNode>();
  private String text;

  public DtdNode(String tagName)
  {
    this.tagName = tagName;
  }

  public String getTagName()
  {
    return tagName;
  }

  /** Null values are not written. */
  public void setAttribute(String name, Object value)
  {
    if (value != null)
      attributes.put(name, value.toString());
  }

  public String getAttribute(String name)
  {
    return attributes.get(name);
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }

  public void addChild(DtdNode child)
  {
    if (child != null)
      children.add(child);
  }

  /** Replaces the first child with the same tag, or appends it. */
  public void setChild(DtdNode child)
  {
    for (int i = 0; i < children.size(); i++)
    {
      if (children.get(i).getTagName().equals(child.getTagName()))
      {
        children.set(i, child);
        return;
      }
    }
    children.add(child);
  }

  public List<DtdNode> getChildren()
  {
    return children;
  }

  public Element toElement(Document doc)
  {
    Element element = doc.createElement(tagName);
    for (Map.Entry<String, String> attr : attributes.entrySet())
      element.setAttribute(attr.getKey(), attr.getValue());
    if (text != null)
      element.appendChild(doc.createTextNode(text));
    for (DtdNode child : children)
      element.appendChild(child.toElement(doc));
    return element;
  }
}
