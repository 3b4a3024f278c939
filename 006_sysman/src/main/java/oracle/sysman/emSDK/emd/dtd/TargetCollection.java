/*
 * Root of a target type's default collection document: one CollectionItem per collected metric.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TargetCollection extends DtdNode
{
  private final List<CollectionItem> collections = new ArrayList<CollectionItem>();

  public TargetCollection(String targetType)
  {
    this("TargetCollection", targetType);
  }

  protected TargetCollection(String tag, String targetType)
  {
    super(tag);
    setAttribute("TYPE", targetType);
  }

  /** The live list of collection items written under the root. */
  public List<CollectionItem> getCollections()
  {
    return collections;
  }

  @Override
  public Element toElement(Document doc)
  {
    Element element = super.toElement(doc);
    for (CollectionItem item : collections)
      element.appendChild(item.toElement(doc));
    return element;
  }
}
