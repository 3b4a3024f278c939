/*
 * Collects diagnostic records per DiagKey while the _trackingEnabled property is on, and writes
 * each key's records as one XML document to a QA logger when the key is flushed. Key classes
 * expose filterable attributes through public get/is accessors annotated with DiagKeyFilter.
 * initializeAttributesForType caches an attribute-name-to-method map per class, and both
 * checkConditions and the XML dump read that cache. So a key's class must be initialized before
 * its conditions are checked or its records are dumped. The public record, join and flush methods
 * catch every Throwable and log it, so diagnostics failures never reach callers.
 */
package oracle.sysman.gcagent.util.diag;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.NamedValue;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;
import oracle.sysman.gcagent.util.xml.XMLDump;

public class DiagKeyManager
{
    public static final String CONDITION_SEPARATOR = ",";
    /**
     * Three groups: an alphanumeric attribute name, an operator token with no whitespace, and the
     * rest as the value, which may contain spaces. For "name like db.*" this gives name, like,
     * db.*. Because callers use find() rather than matches(), the match need not start at the
     * first character.
     */
    public static final Pattern conditionRegex = Pattern.compile("([a-zA-Z0-9]+)[\\s]+([\\S]+)[\\s]+(.*)");
    /**
     * Checked in this order, so "get" is tried before "is" when building attribute names.
     */
    public static final String[] methodPrefixes = new String[] { "get", "is" };
    private static final DiagKeyManager instance = new DiagKeyManager();
    private static final Logger logger = LoggingManager.getLogger(DiagKeyManager.class);
    private static final Logger diagKeyManagerQALogger = QALogging.getQALogger("diagKeyManagerQALogger");

    /**
     * Binary operator identified by its token; evaluate receives the key's attribute value first
     * and the condition's value second.
     */
    private static abstract class AttributeOperator
    {
        private String operator;

        public AttributeOperator(String operator)
        {
            super();
            if (StringUtils.isEmpty(operator))
            {
                throw new IllegalArgumentException("Operator can't be empty");
            }
            this.operator = operator;
        }

        public String getOperator()
        {
            return this.operator;
        }

        public abstract boolean evaluate(String... operands);

        /**
         * A wrong operand count throws an unchecked IllegalArgumentException rather than returning
         * false.
         */
        protected void validateNumOfOperands(int expected, String... operands)
        {
            if (operands.length != expected)
            {
                throw new IllegalArgumentException("Operator " + this + " must have exactly " +
                                                   expected + " operands but got " + operands.length);
            }
        }
    }

    private static class EqualOp extends AttributeOperator
    {
        public EqualOp()
        {
            super("=");
        }

        public boolean evaluate(String... operands)
        {
            validateNumOfOperands(2, operands);
            // Null and empty attribute values are treated alike. A null attribute against the
            // condition "name = " (a trailing space gives the empty value) returns true. Otherwise
            // the comparison is exact and case-sensitive.
            if (StringUtils.isEmpty(operands[0]))
            {
                return StringUtils.isEmpty(operands[1]);
            }
            else
            {
                return operands[0].equals(operands[1]);
            }
        }
    }

    private static class LikeOp extends AttributeOperator
    {
        public LikeOp()
        {
            super("like");
        }

        public boolean evaluate(String... operands)
        {
            validateNumOfOperands(2, operands);
            // An empty pattern or a null value never matches. Pattern.matches needs the whole value
            // to match, so "db" fails against value "db1" while "db.*" passes.
            if (StringUtils.isEmpty(operands[1]) || operands[0] == null)
            {
                return false;
            }
            return Pattern.matches(operands[1], operands[0]);
        }
    }

    /**
     * Operator lookup is by exact, case-sensitive token, so only "=" and "like" are accepted;
     * "LIKE" raises UnsupportedBinopException. The map is filled once in the static block and only
     * read afterwards.
     */
    private static Map<String, AttributeOperator> operators = new HashMap<String, AttributeOperator>();
    static
    {
        AttributeOperator op;
        op = new EqualOp();
        operators.put(op.getOperator(), op);
        op = new LikeOp();
        operators.put(op.getOperator(), op);
    }

    private DiagKeyManager()
    {
    }

    /**
     * Read on every record, join and flush call, so changing it affects the next call. Default is
     * off, which makes record creation a no-op.
     */
    public static final ConfigProperty<Boolean> trackingEnabled = Config.newBooleanProperty("_trackingEnabled", false);

    public boolean isTrackingEnabled()
    {
        return trackingEnabled.get();
    }

    public String formatDate(long aTimeStamp)
    {
        Date d = new Date(aTimeStamp);
        return formatDate(d);
    }

    public String formatDate(Date aDate)
    {
        // Millisecond precision with the time zone appended.
        return DateAdapter.dateToString(aDate, "yyyy-MM-dd HH:mm:ss,SSS z");
    }

    public static DiagKeyManager getInstance()
    {
        return instance;
    }

    /**
     * Conditions on the same attribute are ORed and conditions on different attributes are ANDed.
     * For "a = x, a = y, b like z.*" the key passes when a is x or y and b matches z.*. Malformed
     * conditions and unknown attributes throw IllegalArgumentException; unknown operators throw
     * the checked UnsupportedBinopException.
     */
    public boolean checkConditions(DiagKey key, String trackingCondition) throws UnsupportedBinopException
    {
        GeneralUtils.checkNullArg(key, "Null key");

        if (StringUtils.isEmpty(trackingCondition))
        {
            // null or empty string is considered "no condition"
            return true;
        }
        if (logger.isTraceEnabled())
        {
            logger.trace(getClass().getSimpleName() + ".checkConditions: [" + trackingCondition + "] - " + key);
        }

        boolean tracking = true;

        // decompose conditions from the tracking condition
        Map<String, Collection<String[]>> attrTests = decomposeCondition(trackingCondition);

        // check for matching conditions to key attributes
        for (String attributeName : attrTests.keySet())
        {
            boolean attrPasses = false;

            // The regex accepts one-character names, but they are rejected here, and only when
            // that attribute is reached in the map's iteration.
            if (attributeName.length() < 2)
            {
                throw new IllegalArgumentException(String.format("attributeName %s is too short", attributeName));
            }

            // get attribute from key
            HashMap<String, Method> attributes = getKeyAttributesForType(key.getClass());
            if (attributes == null)
            {
                throw new IllegalArgumentException("Unknown key type: " + key.getClass());
            }
            Method method = attributes.get(attributeName);
            if (method == null)
            {
                throw new IllegalArgumentException("Unknown attribute '" + attributeName + "' for key type: "
                                                   + key.getClass());
            }
            Object attrValue = invokeKeyMethod(key, method);
            // A null attribute value stays null, which EqualOp treats as empty.
            String attrValueStr = null;
            if (attrValue != null)
            {
                attrValueStr = attrValue.toString();
            }

            // test values (case matters) - if all fail the attribute test fails
            for (String[] duple : attrTests.get(attributeName))
            {
                assert (duple != null && duple.length == 2);
                // first element of this "duple" is the operation, second the value to compare against
                AttributeOperator operator = getOperatorByName(duple[0]);
                if (operator.evaluate(attrValueStr, duple[1]))
                {
                    attrPasses = true;
                    break;
                }
            }
            // First failing attribute ends the loop and decides the result.
            if (!attrPasses)
            {
                tracking = false;
                break;
            }
        }
        if (logger.isTraceEnabled())
        {
            logger.trace(getClass().getSimpleName() + ".checkConditions: [" + trackingCondition + "] - " + key +
                         " returned " + tracking);
        }

        return tracking;
    }

    /**
     * Splits on commas, so a value can never contain a comma, and StringTokenizer drops empty
     * pieces from ",,". Only leading whitespace is trimmed. "a = x , b = y" yields the value "x "
     * for a, which then fails an equality test against "x". The result maps each name to its
     * [operator, value] pairs.
     */
    private Map<String, Collection<String[]>> decomposeCondition(String condition)
    {
        // decompose conditions from the tracking condition
        Map<String, Collection<String[]>> attrTests = new HashMap<String, Collection<String[]>>();

        StringTokenizer bases = new StringTokenizer(condition, CONDITION_SEPARATOR);
        while (bases.hasMoreTokens())
        {
            String attributeTest = StringUtils.trimLeft(bases.nextToken());
            Matcher matcher = conditionRegex.matcher(attributeTest);
            if (!matcher.find())
            {
                throw new IllegalArgumentException("Invalid condition '" + attributeTest + "' when processing '" +
                                                   condition + "'");
            }

            String attributeName = matcher.group(1);
            String operation = matcher.group(2);
            String value = matcher.group(3);

            // Pairs for one attribute keep the order they appear in the condition string, which is
            // the order they are tried.
            Collection<String[]> conds = attrTests.get(attributeName);
            if (conds == null)
            {
                conds = new LinkedList<String[]>();
                attrTests.put(attributeName, conds);
            }

            conds.add(new String[] { operation, value });
        }
        return attrTests;
    }

    /**
     * Record placed in a parent key's list to link a child key. When dumped it writes the child's
     * class name and a nested element with the child's filter attributes, not the child's own
     * records.
     */
    private static class DiagJoinRecord extends DiagRecord
    {
        DiagKey joinKey;

        public DiagJoinRecord(DiagKey diagKeyChild)
        {
            super();
            this.joinKey = diagKeyChild;
        }

        public void dumpRecord(XMLDump dumper, XMLDump.dumpNode node) throws XMLStreamException
        {
            node.createAttribute("JoinKeyName", joinKey.getClass().getSimpleName());
            XMLDump.dumpNode joinElement = dumper.createElement(joinKey.getClass().getSimpleName());
            // Needs the child's class to be initialized in diagKeyAttrs as well as the parent's.
            DiagKeyManager.getInstance().dumpDiagKey(joinKey, joinElement);
            dumper.finishElement(joinElement);
        }

        @SuppressWarnings("unchecked")
        public Iterable<NamedValue> getAttributes()
        {
            // Has no attributes of its own; its content comes only from dumpRecord.
            return Collections.EMPTY_LIST;
        }
    }

    public static class UnsupportedBinopException extends Exception
    {
        UnsupportedBinopException(String operation)
        {
            // The message lists the supported operator tokens.
            super(String.format("the operation \"%s\" is not one of %s", operation, operators.keySet()));
        }
    }

    /**
     * Record lists per key, matched through the keys' equals and hashCode. The map is concurrent
     * but each LinkedList is not, so every read or write of a list synchronizes on that list.
     */
    private ConcurrentHashMap<DiagKey, LinkedList<DiagRecord>> diagRecords = new ConcurrentHashMap<DiagKey, LinkedList<DiagRecord>>();

    /**
     * Guarded by its own monitor in both methods that use it.
     */
    private final HashSet<Class<? extends DiagKey>> m_registered = new HashSet<Class<? extends DiagKey>>();

    /**
     * Duplicates are detected by simple name, so a second class with the same simple name in
     * another package is silently ignored. isKeyTypeRegistered compares Class objects, so it then
     * returns false for that second class.
     */
    public void registerKeyType(Class<? extends DiagKey> keyClass)
    {
        GeneralUtils.checkNullArg(keyClass, "keyClass == null");
        String keyClassName = keyClass.getSimpleName();
        synchronized (m_registered)
        {
            Class<? extends DiagKey> registeredKeyClass;
            for (Iterator iter = m_registered.iterator(); iter.hasNext();)
            {
                registeredKeyClass = (Class<? extends DiagKey>) iter.next();
                if (keyClassName.equals(registeredKeyClass.getSimpleName()))
                {
                    return;
                }
            }
            m_registered.add(keyClass);
        }
    }

    public boolean isKeyTypeRegistered(Class<? extends DiagKey> keyClass)
    {
        GeneralUtils.checkNullArg(keyClass, "keyClass == null");
        synchronized (m_registered)
        {
            return m_registered.contains(keyClass);
        }
    }

    public void createKeyedDiagRecord(DiagKey diagKey, DiagRecord diagRecord)
    {
        try
        {
            GeneralUtils.checkNullArg(diagKey, "null key");
            GeneralUtils.checkNullArg(diagRecord, "null record");
            if (isTrackingEnabled())
            {
                if (diagKey.isTracking())
                {
                    LinkedList<DiagRecord> records = diagRecords.get(diagKey);
                    // putIfAbsent followed by a fresh get makes concurrent first callers share
                    // whichever list was stored first instead of each writing to a private one.
                    if (records == null)
                    {
                        diagRecords.putIfAbsent(diagKey, new LinkedList<DiagRecord>());
                        records = diagRecords.get(diagKey);
                    }
                    synchronized (records)
                    {
                        records.add(diagRecord);
                    }
                }
                else
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(String.format("NOT creating record for UN-tracked key: %s", diagKey));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("preventing unchecked exception from leaking through", t);
        }
    }

    public void createJoinKey(DiagKey diagKeyParent, DiagKey diagKeyChild)
    {
        try
        {
            GeneralUtils.checkNullArg(diagKeyParent, "null parent key");
            GeneralUtils.checkNullArg(diagKeyChild, "null child key");
            // Only the parent key's tracking state decides whether the join is stored; the child's
            // isTracking is not consulted.
            createKeyedDiagRecord(diagKeyParent, new DiagJoinRecord(diagKeyChild));
        }
        catch (Throwable t)
        {
            logger.error("preventing unchecked exception from leaking through", t);
        }
    }

    private void dumpDiagKey(DiagKey diagKey, XMLDump.dumpNode node) throws XMLStreamException
    {
        // Each cached accessor is invoked reflectively. A failing one is logged and skipped, and
        // null values produce no XML attribute.
        HashMap<String, Method> attrs = diagKeyAttrs.get(diagKey.getClass());
        for (Map.Entry<String, Method> attr : attrs.entrySet())
        {
            Object value = null;
            try
            {
                value = attr.getValue().invoke(diagKey, (Object[]) null);
            }
            catch (Exception x)
            {
                logger.error(String.format("unable to fetch %s attribute %s", diagKey, attr.getKey()), x);
            }
            if (value != null)
            {
                node.createAttribute(attr.getKey(), value.toString());
            }
        }
    }

    /**
     * Output appears only when the QA logger has debug enabled, but the key's list is removed
     * either way. When tracking is disabled or the key is not tracking, its records stay in the
     * map untouched.
     */
    public void flush(DiagKey diagKey)
    {
        try
        {
            GeneralUtils.checkNullArg(diagKey, "null  key");
            if (isTrackingEnabled())
            {
                if (diagKey.isTracking())
                {
                    LinkedList<DiagRecord> records = diagRecords.get(diagKey);
                    if (records != null)
                    {
                        synchronized (records)
                        {
                            // Builds one element named after the key's class, holding the key's
                            // attributes and one child element per record, in insertion order.
                            StringWriter writer = new StringWriter();
                            try
                            {
                                XMLDump dumper = XMLDump.createXMLDump(writer, false);
                                XMLDump.dumpNode node = dumper.createElement(diagKey.getClass().getSimpleName());
                                // dump diagnostic key properties
                                dumpDiagKey(diagKey, node);
                                // iterate across all the records and dump them out
                                for (DiagRecord record : records)
                                {
                                    XMLDump.dumpNode recordNode = dumper.createElement("Record ");
                                    record.dumpInternalAttributes(recordNode);
                                    record.dumpRecord(dumper, recordNode);
                                    dumper.finishElement(recordNode);
                                }
                                dumper.finishElement(node);
                                dumper.finishDocument();
                                // The XML is built even when debug is off; only the logging is
                                // conditional.
                                if (diagKeyManagerQALogger.isDebugEnabled())
                                {
                                    diagKeyManagerQALogger.debug(writer.toString());
                                }
                            }
                            catch (XMLStreamException e)
                            {
                                // Dump errors are reported only at debug level, and the records
                                // are still removed below.
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Exeption during dumping: " + e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    diagRecords.remove(diagKey);

                }
                else
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(String.format("NOT flushing records for UN-tracked key: %s", diagKey));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("preventing unchecked exception from leaking through", t);
        }
    }

    /**
     * Per-class cache of attribute name to accessor, written only by initializeAttributesForType
     * and read by checkConditions and dumpDiagKey. An inner map is not modified once it is stored.
     */
    private ConcurrentHashMap<Class<? extends DiagKey>, HashMap<String, Method>> diagKeyAttrs = new ConcurrentHashMap<Class<? extends DiagKey>, HashMap<String, Method>>();

    private HashMap<String, Method> getKeyAttributesForType(Class<? extends DiagKey> clazz)
    {
        return diagKeyAttrs.get(clazz);
    }

    private Object invokeKeyMethod(DiagKey key, Method method)
    {
        try
        {
            return method.invoke(key, (Object[]) null);
        }
        catch (Exception x)
        {
            throw new IllegalArgumentException(String.format("%s.%s() cannot be called", key.getClass(),
                                                             method.getName()), x);
        }
    }

    private AttributeOperator getOperatorByName(String operator) throws UnsupportedBinopException
    {
        AttributeOperator attributeOperator = operators.get(operator);
        if (attributeOperator == null)
        {
            throw new UnsupportedBinopException(operator);
        }
        return attributeOperator;
    }

    /**
     * Idempotent: returns at once if the class is already cached. getMethods includes inherited
     * public methods, so annotated accessors declared in superclasses or interfaces become
     * attributes too.
     */
    void initializeAttributesForType(Class<? extends DiagKey> clazz)
    {
        // check the map first
        HashMap<String, Method> methods = getKeyAttributesForType(clazz);
        if (methods == null)
        {
            Method[] allMethods = clazz.getMethods();
            if (logger.isTraceEnabled())
            {
                logger.trace("Initializing attributes for " + clazz + " methods: " + Arrays.toString(allMethods));
            }
            // create and populate the list of attributes
            methods = new HashMap<String, Method>();
            String methodName;
            for (Method method : allMethods)
            {
                int prefixLength = 0;
                methodName = method.getName();

                // filter only the accessors - the ones starting with get/is
                for (String prefix : DiagKeyManager.methodPrefixes)
                {
                    // The length test skips methods named exactly "get" or "is", which would leave
                    // an empty attribute name.
                    if (methodName.startsWith(prefix) && methodName.length() > prefix.length())
                    {
                        prefixLength = prefix.length();
                        break;
                    }
                }

                if (prefixLength > 0)
                {
                    // skip the methods that don't have the DiagKeyFilter annotation
                    Annotation note = method.getAnnotation(DiagKeyFilter.class);
                    if (note != null)
                    {
                        // strip the prefix, lower-case the first char - this is how method property names are
                        // interpreted
                        StringBuilder attrName = new StringBuilder(method.getName().substring(prefixLength));
                        // Only the first character is lowered: getTargetName gives targetName,
                        // isActive gives active, and getURL gives uRL.
                        attrName.setCharAt(0, Character.toLowerCase(attrName.charAt(0)));
                        // put the attribute name (key) and the bean-like method (value) in the map
                        methods.put(attrName.toString(), method);
                    }
                    else
                    {
                        if (logger.isTraceEnabled())
                        {
                            logger.trace("Skipping " + methodName + " for " + clazz + " (no annotation)");
                        }
                    }
                }
                else
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Skipping " + methodName + " for " + clazz + " (wrong prefix)");
                    }
                }
            }
            if (logger.isTraceEnabled())
            {
                logger.trace("Attributes for " + clazz + ": " + methods);
            }
            // registering the map - we don't really care this is possibly called more
            // times concurrently - we are using putIfAbsent anyway
            getInstance().diagKeyAttrs.putIfAbsent(clazz, methods);
        }
    }
}
