/*
 * NameValueList's text form: pairs joined by carriage returns, a carriage return or equals sign
 * inside a name or value replaced by its marker, pairs with an empty value left out.
 */
package oracle.sysman.gcagent.addon.gccompliance.ccc.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class NameValueListTest
{
    @Test
    void escapesSeparatorsAndLeavesOutEmptyValues()
    {
        NameValueList list = new NameValueList();
        list.setExtraField("a=b", "line1\rline2");
        assertEquals("a84D2B682C37F8A042E02556B60451E2Bb=line1F37D09F101ECF141BAECFD19524F7392line2",
                     list.toString());
        list.setExtraField("empty", "");
        assertFalse(list.toString().contains("empty"));
        assertEquals("line1\rline2", list.getExtraField("a=b"));
    }

    @Test
    void aLeftOutLastPairLeavesNoSeparatorBehind()
    {
        NameValueList list = new NameValueList();
        list.setExtraField("a", "1");
        list.setExtraField("b", "");
        assertEquals("a=1", list.toString());
    }
}
