/*
 * Character set names: maps the database's character set names to Java charsets.
 */
package oracle.sysman.gcagent.common;

import java.nio.charset.Charset;

public class NLSUtils
{
    /**
     * The Java charset of a database character set name (AL32UTF8, WE8ISO8859P1, ...); a name
     * Java knows is taken as it is; an unknown one gives the default charset.
     */
    public static Charset getJavaCharsetFromOracleCharsetName(String name)
    {
        String n = name.trim().toUpperCase();
        if (n.equals("AL32UTF8") || n.equals("UTF8"))
            return Charset.forName("UTF-8");
        if (n.equals("AL16UTF16"))
            return Charset.forName("UTF-16BE");
        if (n.equals("US7ASCII"))
            return Charset.forName("US-ASCII");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("WE8ISO8859P(\\d+)|[A-Z]{2}\\d?ISO8859P(\\d+)").matcher(n);
        if (m.matches())
            return Charset.forName("ISO-8859-" + (m.group(1) != null ? m.group(1) : m.group(2)));
        m = java.util.regex.Pattern.compile("[A-Z]{2}\\d?MSWIN(\\d+)").matcher(n);
        if (m.matches())
            return Charset.forName("windows-" + m.group(1));
        try
        {
            return Charset.forName(name.trim());
        }
        catch (IllegalArgumentException e)
        {
            return Charset.defaultCharset();
        }
    }
}
