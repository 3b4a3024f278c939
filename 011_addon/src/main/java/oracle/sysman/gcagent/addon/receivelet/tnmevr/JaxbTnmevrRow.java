/*
 * One row of a data instruction; its values map to the metric's columns by position.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tnmevrRow", propOrder =
  { "tnmevrValue" })
public class JaxbTnmevrRow
{

  protected List<JaxbTnmevrValue> tnmevrValue;

  public List<JaxbTnmevrValue> getTnmevrValue()
  {
    if (tnmevrValue == null)
    {
      tnmevrValue = new ArrayList<JaxbTnmevrValue>();
    }
    return tnmevrValue;
  }

}
