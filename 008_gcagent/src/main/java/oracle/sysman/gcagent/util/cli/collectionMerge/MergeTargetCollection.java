/*
 * Carries one target's customised collections across a plugin upgrade. The new instance
 * collection starts as a copy of the new default collection under the instance's name; then, for
 * every metric the new default still collects, the instance's edits over the old default are laid
 * on: schedule changes, changed thresholds, occurrences and fix-it jobs of matching conditions
 * (MergeCondition.applyDiffs), conditions the user added (keyed ones over their unkeyed base) and
 * conditions the user removed. What the new default no longer has is dropped.
 */
package oracle.sysman.gcagent.util.cli.collectionMerge;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbCollectionItem;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbCondition;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbMetricColl;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.MetadataLoadingException;

/** Merge logic that is particular to {@link JaxbTargetCollection} */
public class MergeTargetCollection
{
    /**
     * The old plugin's default collection for this type, which shows what the user changed: any
     * part of m_oldInstance that differs from it counts as an edit.
     */
    private final JaxbTargetCollection m_oldDefault;
    private final JaxbTargetCollection m_oldInstance;
    private final JaxbTargetCollection m_newDefault;
    /**
     * Set only by doMerge; each call rebuilds it from m_newDefault.
     */
    private JaxbTargetCollection m_newInstance;

    MergeTargetCollection(JaxbTargetCollection oldDefault, JaxbTargetCollection oldInstance, JaxbTargetCollection newDefault)
    {
        m_oldDefault = oldDefault;
        m_oldInstance = oldInstance;
        m_newDefault = newDefault;
    }

    /** The merged collection; null before doMerge. */
    JaxbTargetCollection getNewInstanceCollection()
    {
        return m_newInstance;
    }

    void doMerge()
    {
        // The merge edits the lists of m_newInstance in place, so it must work on a deep copy or
        // m_newDefault itself would change.
        m_newInstance = copy(m_newDefault);
        m_newInstance.setNAME(m_oldInstance.getNAME());
        m_newInstance.setTYPE(m_oldInstance.getTYPE());
        for (JaxbCollectionItem newItem : m_newInstance.getCollectionItem())
        {
            JaxbCollectionItem oldDefaultItem = findItem(m_oldDefault, newItem.getNAME());
            JaxbCollectionItem oldInstanceItem = findItem(m_oldInstance, newItem.getNAME());
            // An item missing from either old collection gives nothing to compare, so the new
            // default's item stays as it is.
            if (oldDefaultItem == null || oldInstanceItem == null)
                continue;
            // The instance schedule is taken only when it differs from the old default and is set;
            // if the user removed the schedule, the new default's schedule is kept.
            if (!sameSchedule(oldDefaultItem, oldInstanceItem) && oldInstanceItem.isSetSchedule())
                newItem.setSchedule(oldInstanceItem.getSchedule());
            for (JaxbMetricColl newMetric : newItem.getMetricColl())
            {
                JaxbMetricColl oldDefaultMetric = findMetric(oldDefaultItem, newMetric.getNAME());
                JaxbMetricColl oldInstanceMetric = findMetric(oldInstanceItem, newMetric.getNAME());
                if (oldDefaultMetric != null && oldInstanceMetric != null)
                    mergeConditions(oldDefaultMetric.getCondition(), oldInstanceMetric.getCondition(), newMetric.getCondition());
            }
        }
    }

    /**
     * Edits newInstance in place; each old instance condition is matched in the new list, else in
     * the old default, to decide whether to update it, drop it or add it.
     */
    private static void mergeConditions(List<JaxbCondition> oldDefault, List<JaxbCondition> oldInstance, List<JaxbCondition> newInstance)
    {
        List<JaxbCondition> added = new ArrayList<JaxbCondition>();
        for (JaxbCondition instanceCondition : oldInstance)
        {
            JaxbCondition oldDefaultCondition = MergeCondition.findMatch(oldDefault, instanceCondition);
            JaxbCondition newCondition = MergeCondition.findMatch(newInstance, instanceCondition);
            // oldDefaultCondition may be null here, when a condition the user added is now also in
            // the new default.
            if (newCondition != null)
                MergeCondition.applyDiffs(oldDefaultCondition, instanceCondition, newCondition);
            else if (oldDefaultCondition == null)
            {
                // Only a condition that the old default did not have counts as user-added; one
                // that the old default had and the new default lacks stays dropped.
                JaxbCondition base = MergeCondition.findBaseCondition(newInstance, instanceCondition);
                // A keyed condition with an unkeyed base in the new list is built over that base;
                // otherwise it is copied as it was.
                added.add(base != null && instanceCondition.isSetKeyColumn()
                    ? MergeCondition.mergeWithBase(instanceCondition, base) : MergeCondition.clone(instanceCondition));
            }
        }
        // conditions of the old default that the user removed stay removed
        for (JaxbCondition oldDefaultCondition : oldDefault)
        {
            // An old default condition with no match in the old instance was removed by the user,
            // so its counterpart in the new list goes too.
            if (MergeCondition.findMatch(oldInstance, oldDefaultCondition) == null)
            {
                JaxbCondition newCondition = MergeCondition.findMatch(newInstance, oldDefaultCondition);
                if (newCondition != null)
                    newInstance.remove(newCondition);
            }
        }
        // Added conditions are appended only now, so the removal pass searches just the conditions
        // that came from the new default.
        newInstance.addAll(added);
    }

    private static boolean sameSchedule(JaxbCollectionItem one, JaxbCollectionItem two)
    {
        // Both unset counts as the same; exactly one set counts as different.
        if (!one.isSetSchedule() || !two.isSetSchedule())
            return one.isSetSchedule() == two.isSetSchedule();
        // Only interval schedules are compared; two schedules that both lack one count as the
        // same.
        if (one.getSchedule().getIntervalSchedule() == null || two.getSchedule().getIntervalSchedule() == null)
            return one.getSchedule().getIntervalSchedule() == two.getSchedule().getIntervalSchedule();
        // String.valueOf turns a null interval or unit into "null", so null equals null without a
        // null check.
        return String.valueOf(one.getSchedule().getIntervalSchedule().getINTERVAL()).equals(String.valueOf(two.getSchedule().getIntervalSchedule().getINTERVAL()))
            && String.valueOf(one.getSchedule().getIntervalSchedule().getTIMEUNIT()).equals(String.valueOf(two.getSchedule().getIntervalSchedule().getTIMEUNIT()));
    }

    private static JaxbCollectionItem findItem(JaxbTargetCollection collection, String name)
    {
        // The first item with an equal name wins; an item with a null name never matches, nor does
        // a null name argument.
        for (JaxbCollectionItem item : collection.getCollectionItem())
            if (item.getNAME() != null && item.getNAME().equals(name))
                return item;
        return null;
    }

    private static JaxbMetricColl findMetric(JaxbCollectionItem item, String name)
    {
        for (JaxbMetricColl metric : item.getMetricColl())
            if (metric.getNAME() != null && metric.getNAME().equals(name))
                return metric;
        return null;
    }

    /** A deep copy, made by writing the collection as XML and reading it back. */
    private static JaxbTargetCollection copy(JaxbTargetCollection collection)
    {
        try
        {
            JAXBContext context = JAXBContext.newInstance(JaxbTargetCollection.class);
            StringWriter xml = new StringWriter();
            context.createMarshaller().marshal(collection, xml);
            return (JaxbTargetCollection) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        }
        catch (JAXBException e)
        {
            // The JAXBException is wrapped unchecked, so doMerge declares no checked exception.
            throw new IllegalStateException("Cannot copy the collection of " + collection.getTYPE(), e);
        }
    }

    /** Reads a collection file; null when its root is not a target collection. */
    static JaxbTargetCollection unmarshallCollection(String filename) throws MetadataLoadingException
    {
        File file = new File(filename);
        // A missing file is an exception, while a file whose root is another type gives null.
        if (!file.isFile())
            throw new MetadataLoadingException("Failed to load collection file " + file.getAbsolutePath());
        Object obj;
        try
        {
            obj = JAXBContext.newInstance(JaxbTargetCollection.class.getPackage().getName()).createUnmarshaller().unmarshal(file);
        }
        catch (JAXBException je)
        {
            throw new MetadataLoadingException(je, file);
        }
        // The unmarshaller may hand back the root wrapped in a JAXBElement, which is unwrapped
        // before the type check.
        if (obj instanceof JAXBElement<?>)
            obj = ((JAXBElement<?>) obj).getValue();
        return (obj instanceof JaxbTargetCollection) ? (JaxbTargetCollection) obj : null;
    }
}
