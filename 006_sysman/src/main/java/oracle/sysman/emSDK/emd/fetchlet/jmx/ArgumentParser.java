/*
 * Reads the arguments of an MBean operation from their XML form
 *   <arguments><argument type="java.lang.String"><value>x</value></argument>...</arguments>
 * into values and signatures (the type names). A value is made from its text for the primitive
 * types and their wrappers, String and ObjectName; an array type ("[Ljava.lang.String;",
 * "[Ljava.lang.Object;") takes every <value> of its argument as one element, as text.
 * printArgumentValueString writes a value back as its <value> elements.
 */
package oracle.sysman.emSDK.emd.fetchlet.jmx;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.common.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each argument is read in a single pass at construction, so a malformed document, an unparsable
 * number or a bad ObjectName makes the constructor throw, and no partial parser is left.
 */
public class ArgumentParser
{
    private final Object[] arguments;
    private final String[] signatures;

    public ArgumentParser(String argumentString) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature the parse fails on any document that has a DOCTYPE declaration; a
        // parser without the feature makes setFeature throw, so the constructor fails.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(argumentString)));
        // getElementsByTagName searches all descendants in document order, so nested argument
        // elements are counted too; both arrays are sized from this list, and index i in each
        // belongs to the same argument.
        NodeList args = doc.getDocumentElement().getElementsByTagName("argument");
        arguments = new Object[args.getLength()];
        signatures = new String[args.getLength()];
        for (int i = 0; i < args.getLength(); i++)
        {
            Element arg = (Element) args.item(i);
            signatures[i] = arg.getAttribute("type");
            // Every value element below this argument is collected in order; an array type keeps
            // them all, and a scalar type uses only the first.
            NodeList values = arg.getElementsByTagName("value");
            List<String> texts = new ArrayList<String>();
            for (int v = 0; v < values.getLength(); v++)
                texts.add(values.item(v).getTextContent());
            arguments[i] = toValue(signatures[i], texts);
        }
    }

    private static Object toValue(String type, List<String> texts) throws Exception
    {
        // An array type never converts its elements: "[Ljava.lang.String;" gets a String[], and
        // any other array signature gets an Object[] that holds Strings; two value elements "a"
        // and "b" give a two-element array, and none gives a zero-length one.
        if (type.startsWith("["))
        {
            Object[] array = type.equals("[Ljava.lang.String;") ? new String[texts.size()]
                                                                : new Object[texts.size()];
            for (int i = 0; i < array.length; i++)
                array[i] = texts.get(i);
            return array;
        }
        // An argument with no value element yields null for any scalar type, even a primitive one
        // such as int.
        String text = texts.isEmpty() ? null : texts.get(0);
        if (text == null)
            return null;
        switch (type)
        {
            case "int":
            case "java.lang.Integer":
                // Numeric text is trimmed before conversion, so " 42 " gives Integer 42; text that
                // is not a number throws NumberFormatException out of the constructor.
                return Integer.valueOf(text.trim());
            case "long":
            case "java.lang.Long":
                return Long.valueOf(text.trim());
            case "short":
            case "java.lang.Short":
                return Short.valueOf(text.trim());
            case "byte":
            case "java.lang.Byte":
                return Byte.valueOf(text.trim());
            case "char":
            case "java.lang.Character":
                // A char is the first character of the untrimmed text, so a leading space is kept,
                // and an empty value throws StringIndexOutOfBoundsException.
                return Character.valueOf(text.charAt(0));
            case "double":
            case "java.lang.Double":
                return Double.valueOf(text.trim());
            case "float":
            case "java.lang.Float":
                return Float.valueOf(text.trim());
            case "boolean":
            case "java.lang.Boolean":
                // Boolean.valueOf yields true only for "true" in any case; every other text, "1"
                // included, gives false.
                return Boolean.valueOf(text.trim());
            case "javax.management.ObjectName":
                return new ObjectName(text.trim());
            default:
                // String and any type not listed stay as the untrimmed text.
                return text;
        }
    }

    public Object[] getArguments()
    {
        // The internal array is returned as it is, so a caller that changes it changes what later
        // callers see.
        return arguments;
    }

    public String[] getSignatures()
    {
        return signatures;
    }

    public static String printArgumentValueString(String signature, Object value)
    {
        StringBuilder sb = new StringBuilder();
        // Each element of an object array gets its own value element, so {"a", null} writes
        // "<value>a</value><value></value>".
        if (value instanceof Object[])
        {
            for (Object o : (Object[]) value)
                sb.append("<value>").append(escape(o)).append("</value>");
        }
        else
        {
            sb.append("<value>").append(escape(value)).append("</value>");
        }
        return sb.toString();
    }

    private static String escape(Object o)
    {
        // A null is written as empty text, and parsing that back gives "" for a String but throws
        // for a numeric type.
        return (o == null) ? "" : StringUtils.xmlEncode(o.toString());
    }
}
