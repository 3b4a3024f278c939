/*
 * Compare and copy logic for a condition's fix-it job: two jobs are equal when their types and
 * their parameters (by name, in any order) are equal.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbFixitJob;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbFixitJobProperty;

/** Merge logic that is particular to {@link JaxbFixitJob} */
public class MergeFixitJob
{
    /** Deep equal */
    static boolean areEqual(JaxbFixitJob one, JaxbFixitJob two)
    {
        if (one == two)
            return true;
        if (one == null || two == null)
            return false;
        return GeneralUtils.equalOrNull(one.getTYPE(), two.getTYPE())
            && GeneralUtils.sameElements(one.getProperty(), two.getProperty(),
                (a, b) -> GeneralUtils.equalOrNull(a.getNAME(), b.getNAME()) && GeneralUtils.equalOrNull(a.getContent(), b.getContent()));
    }

    /** Make a duplicate; null gives null. */
    static JaxbFixitJob clone(JaxbFixitJob job)
    {
        if (job == null)
            return null;
        JaxbFixitJob clone = new JaxbFixitJob();
        clone.setTYPE(job.getTYPE());
        for (JaxbFixitJobProperty property : job.getProperty())
        {
            JaxbFixitJobProperty copy = new JaxbFixitJobProperty();
            copy.setNAME(property.getNAME());
            copy.setContent(property.getContent());
            clone.getProperty().add(copy);
        }
        return clone;
    }
}
