/*
 * Stores named string fields and serializes them as name=value pairs joined by carriage returns,
 * replacing any carriage return or equals sign inside a name or value with a fixed marker string
 * so separators stay unambiguous.
 */
package oracle.sysman.gcagent.addon.gccompliance.ccc.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.sysman.gcagent.common.StringUtils;

public class NameValueList
{
  /**
   * A HashMap, so setting a name again replaces its value and output order follows hash order.
   */
  private Map<String, String> extraFields = new HashMap<String, String>();

  public void setExtraField(String name, String value)
  {
    this.extraFields.put(name, value);
  }

  public String getExtraField(String name)
  {
    return this.extraFields.get(name);
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    char returnChar = '\r';
    String equalChar = "=";

    Set<String> allExtraFields = this.extraFields.keySet();

    for (Iterator<String> iterator = allExtraFields.iterator(); iterator.hasNext(); ) { 
    	String name = iterator.next();

      String value = this.extraFields.get(name);
      // Pairs with an empty name or value are left out.
      if ((!StringUtils.isEmpty(name)) && (!StringUtils.isEmpty(value))) {
        name = StringUtil.replaceAll(name, returnChar, "F37D09F101ECF141BAECFD19524F7392");
        value = StringUtil.replaceAll(value, returnChar, "F37D09F101ECF141BAECFD19524F7392");
        name = name.replaceAll(equalChar, "84D2B682C37F8A042E02556B60451E2B");
        value = value.replaceAll(equalChar, "84D2B682C37F8A042E02556B60451E2B");
        if (result.length() > 0)
          result.append(returnChar);
        result.append(name + equalChar);
        result.append(value);
      }
    }
   
    return result.toString();
  }
}
