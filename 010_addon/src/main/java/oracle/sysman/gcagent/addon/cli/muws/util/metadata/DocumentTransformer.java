/*
 * Writes metadata documents (target metadata, collections, metric extension archives) as indented
 * XML files, creating the parent directories the file needs.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.metadata;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.sysman.emSDK.emd.dtd.DtdNode;

import org.w3c.dom.Document;

public class DocumentTransformer
{
  public static void toFile(DtdNode node, String file) throws MetadataException
  {
    toFile(node, null, file);
  }

  /**
   * @param doctype system id of the document type, written in the header when not null
   */
  public static void toFile(DtdNode node, String doctype, String file) throws MetadataException
  {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(node.toElement(doc));
      File out = new File(file);
      if (out.getParentFile() != null)
        out.getParentFile().mkdirs();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      if (doctype != null)
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype);
      transformer.transform(new DOMSource(doc), new StreamResult(out));
    } catch (Exception e) {
      throw new MetadataException(e);
    }
  }
}
