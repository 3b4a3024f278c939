/*
 * Compare and copy logic for a condition's upload triggers: two lists are equal when they hold the
 * same triggers (collection, metric, count and cache setting), in any order.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbUploadTrigger;

/** Merge logic that is particular to {@link JaxbUploadTrigger} */
public class MergeUploadTrigger
{
    static boolean areEqual(JaxbUploadTrigger one, JaxbUploadTrigger two)
    {
        return GeneralUtils.equalOrNull(one.getCOLLECTIONNAME(), two.getCOLLECTIONNAME())
            && GeneralUtils.equalOrNull(one.getMETRICNAME(), two.getMETRICNAME())
            && GeneralUtils.equalOrNull(one.getNUMCOLLECTIONSTOUPLOAD(), two.getNUMCOLLECTIONSTOUPLOAD())
            && GeneralUtils.equalOrNull(one.getUPLOADCACHE(), two.getUPLOADCACHE());
    }

    /** Deep equal; a null list equals an empty one. */
    static boolean areEqual(List<JaxbUploadTrigger> listA, List<JaxbUploadTrigger> listB)
    {
        return GeneralUtils.sameElements(listA, listB, (a, b) -> areEqual(a, b));
    }

    static List<JaxbUploadTrigger> clone(List<JaxbUploadTrigger> triggers)
    {
        List<JaxbUploadTrigger> clone = new ArrayList<JaxbUploadTrigger>();
        for (JaxbUploadTrigger trigger : triggers)
        {
            JaxbUploadTrigger copy = new JaxbUploadTrigger();
            copy.setCOLLECTIONNAME(trigger.getCOLLECTIONNAME());
            copy.setMETRICNAME(trigger.getMETRICNAME());
            copy.setNUMCOLLECTIONSTOUPLOAD(trigger.getNUMCOLLECTIONSTOUPLOAD());
            copy.setUPLOADCACHE(trigger.getUPLOADCACHE());
            clone.add(copy);
        }
        return clone;
    }
}
