/*
 * Compare and copy logic for a condition's key columns: two lists are equal when they hold the same
 * key columns (column, operator and value), in any order.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbKeyColumn;

/** Merge logic that is particular to {@link JaxbKeyColumn} */
public class MergeKeyColumn
{
    static boolean areEqual(JaxbKeyColumn one, JaxbKeyColumn two)
    {
        return GeneralUtils.equalOrNull(one.getCOLUMNNAME(), two.getCOLUMNNAME())
            && GeneralUtils.equalOrNull(one.getOPERATOR(), two.getOPERATOR())
            && GeneralUtils.equalOrNull(one.getContent(), two.getContent());
    }

    /** Deep equal; a null list equals an empty one. */
    static boolean areEqual(List<JaxbKeyColumn> listA, List<JaxbKeyColumn> listB)
    {
        return GeneralUtils.sameElements(listA, listB, (a, b) -> areEqual(a, b));
    }

    static List<JaxbKeyColumn> clone(List<JaxbKeyColumn> keyColumns)
    {
        List<JaxbKeyColumn> clone = new ArrayList<JaxbKeyColumn>();
        for (JaxbKeyColumn keyColumn : keyColumns)
        {
            JaxbKeyColumn copy = new JaxbKeyColumn();
            copy.setCOLUMNNAME(keyColumn.getCOLUMNNAME());
            if (keyColumn.isSetOPERATOR())
                copy.setOPERATOR(keyColumn.getOPERATOR());
            copy.setContent(keyColumn.getContent());
            clone.add(copy);
        }
        return clone;
    }
}
