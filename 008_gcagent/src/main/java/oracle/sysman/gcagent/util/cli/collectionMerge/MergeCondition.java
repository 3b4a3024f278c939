/*
 * Compares, copies and merges alert condition objects so that a user's edits to an instance
 * condition can be carried onto a new default collection. Conditions are paired by identity,
 * meaning column name plus key columns, through matches and findMatch. They are then compared
 * field by field through areEqual, which hands the nested fix-it job, key columns and upload
 * triggers to MergeFixitJob, MergeKeyColumn and MergeUploadTrigger. applyDiffs moves onto a new
 * instance only the thresholds, occurrences and fix-it job that differ between an old default and
 * an old instance, while isBaseCondition, findBaseCondition and mergeWithBase treat a keyed
 * condition as an overlay on the unkeyed condition for the same column.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbCondition;

/** Merge logic that is particular to {@link JaxbCondition} */
public class MergeCondition
{
    /**
     * Identity test, not full equality: two conditions match when they name the same column and
     * their key column lists are equal per MergeKeyColumn, even if thresholds or messages differ.
     * Both null counts as a match and exactly one null does not; the first argument's column name
     * is dereferenced, so it must be present.
     */
    static boolean matches(JaxbCondition one, JaxbCondition two)
    {
        if (one == two)
            return true;
        if (one == null || two == null)
            return false;
        if (!one.getCOLUMNNAME().equals(two.getCOLUMNNAME()))
            return false;
        if (!MergeKeyColumn.areEqual(one.getKeyColumn(), two.getKeyColumn()))
            return false;
        return true;
    }

    /**
     * Linear scan that returns the first entry of list matching by identity, or null when none
     * does; list itself must not be null.
     */
    static JaxbCondition findMatch(List<JaxbCondition> list, JaxbCondition matchCondition)
    {
        for (JaxbCondition listed : list)
            if (matches(listed, matchCondition))
                return listed;
        return null;
    }

    /** Deep equal */
    static boolean areEqual(JaxbCondition one, JaxbCondition two)
    {
        // The same reference, including both null, is equal without any field being read.
        if (one == two)
            return true;
        if (one == null || two == null)
            return false;
        // Thresholds go through matchThreshold so "NotDefined" and an absent value compare equal,
        // messages may be null on either side via equalOrNull, and PUSH and GENERATEINITCLEAR
        // ignore case. Operator, occurrences, push and generate-init-clear are dereferenced on the
        // first argument. NOCLEARONNULL, ALERTCONTEXT and STATELESSALERT are not compared, so
        // conditions that differ only there count as equal.
        if (!(one.getCOLUMNNAME().equals(two.getCOLUMNNAME())
              && one.getOPERATOR().equals(two.getOPERATOR())
              && matchThreshold(one.getCRITICAL(), two.getCRITICAL())
              && matchThreshold(one.getWARNING(), two.getWARNING())
              && GeneralUtils.equalOrNull(one.getMESSAGE(), two.getMESSAGE())
              && GeneralUtils.equalOrNull(one.getMESSAGENLSID(), two.getMESSAGENLSID())
              && GeneralUtils.equalOrNull(one.getCLEARMESSAGE(), two.getCLEARMESSAGE())
              && GeneralUtils.equalOrNull(one.getCLEARMESSAGENLSID(), two.getCLEARMESSAGENLSID())
              && one.getOCCURRENCES().equals(two.getOCCURRENCES())
              && one.getPUSH().equalsIgnoreCase(two.getPUSH())
              && one.getGENERATEINITCLEAR().equalsIgnoreCase(two.getGENERATEINITCLEAR())
              && MergeFixitJob.areEqual(one.getFixitJob(), two.getFixitJob())
              && MergeKeyColumn.areEqual(one.getKeyColumn(), two.getKeyColumn())
              && MergeUploadTrigger.areEqual(one.getUploadTrigger(), two.getUploadTrigger())))
            return false;
        return true;
    }

    /**
     * Treats the literal "NotDefined" as no threshold: "NotDefined" against null gives true, "90"
     * against "NotDefined" gives false, and "90" against "90" gives true through equals.
     */
    private static boolean matchThreshold(String one, String two)
    {
        final String HARDCODED_NULL_THRESHOLD = "NotDefined";
        if (HARDCODED_NULL_THRESHOLD.equals(one))
            one = null;
        if (HARDCODED_NULL_THRESHOLD.equals(two))
            two = null;
        if (one == two)
            return true;
        if (one == null || two == null)
            return false;
        return one.equals(two);
    }

    /** Deep equal */
    static boolean areEqual(List<JaxbCondition> listA, List<JaxbCondition> listB)
    {
        if (listA == listB)
            return true;
        if (listA == null || listB == null)
            return false;
        // Equal sizes, plus every element of listA finding a deep-equal partner in listB by
        // identity, make the lists equal regardless of order.
        if (listA.size() != listB.size())
            return false;
        for (JaxbCondition a : listA)
        {
            JaxbCondition b = findMatch(listB, a);
            if (b != null && areEqual(a, b))
                continue;
            return false;
        }
        return true;
    }

    /** Make a duplicate. */
    static JaxbCondition clone(JaxbCondition cond)
    {
        // Copies only the fields whose isSet flag is true, so an unset field stays unset in the
        // copy instead of becoming an explicit value. The column name is always copied, and null
        // input yields null.
        JaxbCondition clone = null;
        if (cond != null)
        {
            clone = new JaxbCondition();
            clone.setCOLUMNNAME(cond.getCOLUMNNAME());
            if (cond.isSetOPERATOR())
                clone.setOPERATOR(cond.getOPERATOR());
            if (cond.isSetCRITICAL())
                clone.setCRITICAL(cond.getCRITICAL());
            if (cond.isSetWARNING())
                clone.setWARNING(cond.getWARNING());
            if (cond.isSetOCCURRENCES())
                clone.setOCCURRENCES(cond.getOCCURRENCES());
            if (cond.isSetNOCLEARONNULL())
                clone.setNOCLEARONNULL(cond.getNOCLEARONNULL());
            if (cond.isSetMESSAGE())
                clone.setMESSAGE(cond.getMESSAGE());
            if (cond.isSetMESSAGENLSID())
                clone.setMESSAGENLSID(cond.getMESSAGENLSID());
            if (cond.isSetCLEARMESSAGE())
                clone.setCLEARMESSAGE(cond.getCLEARMESSAGE());
            if (cond.isSetCLEARMESSAGENLSID())
                clone.setCLEARMESSAGENLSID(cond.getCLEARMESSAGENLSID());
            if (cond.isSetPUSH())
                clone.setPUSH(cond.getPUSH());
            if (cond.isSetGENERATEINITCLEAR())
                clone.setGENERATEINITCLEAR(cond.getGENERATEINITCLEAR());
            if (cond.isSetALERTCONTEXT())
                clone.setALERTCONTEXT(cond.getALERTCONTEXT());
            if (cond.isSetSTATELESSALERT())
                clone.setSTATELESSALERT(cond.getSTATELESSALERT());

            // The nested fix-it job, key columns and upload triggers are copied through their own
            // clone helpers. Key columns and triggers are appended to the lists returned by the
            // clone's getters.
            if (cond.isSetFixitJob())
                clone.setFixitJob(MergeFixitJob.clone(cond.getFixitJob()));
            if (cond.isSetKeyColumn())
                clone.getKeyColumn().addAll(MergeKeyColumn.clone(cond.getKeyColumn()));

            if (cond.isSetUploadTrigger())
                clone.getUploadTrigger().addAll(MergeUploadTrigger.clone(cond.getUploadTrigger()));
        }
        return clone;
    }

    /**
     * When the old default and old instance are deep-equal nothing is copied, and newInstance
     * keeps its new defaults. Otherwise only critical, warning, occurrences and fix-it job are
     * carried over, and differences such as messages are not. newInstance must not be null.
     */
    static void applyDiffs(JaxbCondition oldDefault, JaxbCondition oldInstance, JaxbCondition newInstance)
    {
        if (!areEqual(oldDefault, oldInstance))
        {
            // With no old default, each of the four fields counts as customised and is copied;
            // occurrences are copied only when explicitly set on the instance.
            if (oldDefault == null)
            {
                newInstance.setCRITICAL(oldInstance.getCRITICAL());
                newInstance.setWARNING(oldInstance.getWARNING());
                if (oldInstance.isSetOCCURRENCES())
                    newInstance.setOCCURRENCES(oldInstance.getOCCURRENCES());
                newInstance.setFixitJob(MergeFixitJob.clone(oldInstance.getFixitJob()));
            }
            else
            {
                // Example: old default critical "90", old instance "95" and new instance "80"
                // leave the new instance at "95". If the instance had kept "90", the new "80"
                // would stay.
                if (! matchThreshold(oldDefault.getCRITICAL(), oldInstance.getCRITICAL()))
                    newInstance.setCRITICAL(oldInstance.getCRITICAL());
                if (! matchThreshold(oldDefault.getWARNING(), oldInstance.getWARNING()))
                    newInstance.setWARNING(oldInstance.getWARNING());
                // Occurrences are copied only when they differ and the instance set them
                // explicitly, so a value the instance merely inherited does not override the new
                // default.
                if (! oldDefault.getOCCURRENCES().equals(oldInstance.getOCCURRENCES())
                    && oldInstance.isSetOCCURRENCES())
                {
                    newInstance.setOCCURRENCES(oldInstance.getOCCURRENCES());
                }
                if (! MergeFixitJob.areEqual(oldDefault.getFixitJob(), oldInstance.getFixitJob()))
                    newInstance.setFixitJob(MergeFixitJob.clone(oldInstance.getFixitJob()));
            }
        }
    }

    /**
     * Element-wise copy in the original order; a null list yields null and null elements stay
     * null.
     */
    static List<JaxbCondition> clone(List<JaxbCondition> conditions)
    {
        List<JaxbCondition> clone = null;
        if (conditions != null)
        {
            clone = new ArrayList<JaxbCondition>(conditions.size());
            for (JaxbCondition condition : conditions)
                clone.add(clone(condition));
        }
        return clone;
    }
	/*
	 * A base condition has the same column name as the added condition and
	 * no key columns. The added condition is treated as a diff over its base.
	 */
	static boolean isBaseCondition(JaxbCondition potentialBase, JaxbCondition added)
	{
	    if (potentialBase == null || added == null)
	        return false;
	    return (potentialBase.getCOLUMNNAME().equals(added.getCOLUMNNAME())
	            && (potentialBase.getKeyColumn() == null || potentialBase.getKeyColumn().size() == 0));
	}

    /**
     * The first unkeyed condition with the same column wins; null when the list holds none.
     */
    static JaxbCondition findBaseCondition(List<JaxbCondition> list, JaxbCondition matchCondition)
	{
	    for (JaxbCondition listed : list)
	        if (isBaseCondition(listed, matchCondition))
	            return listed;
	    return null;
	}
	
    /**
     * The result starts as a full copy of base; critical, warning, occurrences and fix-it job from
     * added replace the base values only when set on added, and added's key columns are appended.
     * Example: a base with critical "90" and warning "80", plus an added condition setting only
     * critical "95" and one key column, gives critical "95", warning "80" and that key column.
     * Returns null if either argument is null.
     */
    static JaxbCondition mergeWithBase(JaxbCondition added, JaxbCondition base)
	{
	    JaxbCondition merge = null;
	    if (added != null && base != null)
	    {
	        merge = clone(base);
	        if (added.isSetCRITICAL())
	            merge.setCRITICAL(added.getCRITICAL());
	        if (added.isSetWARNING())
	            merge.setWARNING(added.getWARNING());
	        if (added.isSetOCCURRENCES())
	            merge.setOCCURRENCES(added.getOCCURRENCES());
	        if (added.isSetFixitJob())
	            merge.setFixitJob(MergeFixitJob.clone(added.getFixitJob()));
	        if (added.isSetKeyColumn())
	            merge.getKeyColumn().addAll(MergeKeyColumn.clone(added.getKeyColumn()));
	    }
	    return merge;		
	}	
}
