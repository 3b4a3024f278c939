/*
 * Splits a command's output into the tokens a fetchlet turns into rows. NONE gives the whole
 * output as one token. The line modes read it line by line: a line that starts with the error
 * prefix fails the collection with the rest of the line as message, one that starts with the
 * warning prefix becomes a warning of the result, and when a startsWith prefix is set only lines
 * starting with it count (without the prefix). LINE gives each line as a token. LINETOKEN splits a
 * line at any character of the delimiter (not at all when it is empty), or, length-delimited, reads
 * fields written as <length>:<text>; STRDELIMITER splits at the whole delimiter string. After each
 * line's fields these modes give "\n", and an empty field is given as "\0".
 */
package oracle.sysman.emSDK.agent.util.tokenizer;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;

public class Tokenizer
{
    public enum Token_Type
    {
        NONE,
        LINE,
        LINETOKEN,
        STRDELIMITER
    }

    private static final String END_OF_ROW = "\n";
    private static final String EMPTY_FIELD = "\0";

    private final Token_Type type;
    private final String[] lines;
    private int nextLine;
    private final String startsWith;
    private final String delimiter;
    private final boolean lengthDelimited;
    private final String errStartsWith;
    private final String warningStartsWith;
    private final CollectionResult result;
    private final Deque<String> pending = new ArrayDeque<String>();
    private boolean wholeGiven;
    private final String input;

    public Tokenizer(String input, Token_Type type)
    {
        this(input, type, null, null, false, null, null, null);
    }

    public Tokenizer(String input, Token_Type type, String startsWith, String delimiter,
                     String errStartsWith, String warningStartsWith, CollectionResult result)
    {
        this(input, type, startsWith, delimiter, false, errStartsWith, warningStartsWith, result);
    }

    public Tokenizer(String input, Token_Type type, String startsWith, boolean lengthDelimited,
                     String errStartsWith, String warningStartsWith, CollectionResult result)
    {
        this(input, type, startsWith, null, lengthDelimited, errStartsWith, warningStartsWith, result);
    }

    private Tokenizer(String input, Token_Type type, String startsWith, String delimiter,
                      boolean lengthDelimited, String errStartsWith, String warningStartsWith,
                      CollectionResult result)
    {
        this.input = (input == null) ? "" : input;
        this.type = type;
        this.lines = this.input.split("\r?\n");
        this.startsWith = (startsWith == null) ? "" : startsWith;
        this.delimiter = delimiter;
        this.lengthDelimited = lengthDelimited;
        this.errStartsWith = errStartsWith;
        this.warningStartsWith = warningStartsWith;
        this.result = result;
    }

    /**
     * The next token, or null at the end of the output.
     */
    public String nextToken() throws FetchletException
    {
        if (type == Token_Type.NONE)
        {
            if (wholeGiven)
                return null;
            wholeGiven = true;
            return input;
        }
        while (pending.isEmpty())
        {
            String line = nextDataLine();
            if (line == null)
                return null;
            if (type == Token_Type.LINE)
                return line;
            split(line);
            pending.add(END_OF_ROW);
        }
        return pending.poll();
    }

    private String nextDataLine() throws FetchletException
    {
        while (nextLine < lines.length)
        {
            String line = lines[nextLine++];
            if (errStartsWith != null && !errStartsWith.isEmpty() && line.startsWith(errStartsWith))
                throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                            line.substring(errStartsWith.length()));
            if (warningStartsWith != null && !warningStartsWith.isEmpty()
                && line.startsWith(warningStartsWith))
            {
                if (result != null)
                    result.addWarningMsg(line.substring(warningStartsWith.length()));
                continue;
            }
            if (nextLine == lines.length && line.isEmpty())
                return null;
            if (line.startsWith(startsWith))
                return line.substring(startsWith.length());
        }
        return null;
    }

    private void split(String line) throws FetchletException
    {
        if (lengthDelimited)
        {
            int pos = 0;
            while (pos < line.length())
            {
                int colon = line.indexOf(':', pos);
                int length;
                try
                {
                    length = Integer.parseInt(line.substring(pos, colon).trim());
                }
                catch (RuntimeException e)
                {
                    throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                                "bad length-delimited field at " + pos + " in: " + line);
                }
                String field = line.substring(colon + 1, Math.min(line.length(), colon + 1 + length));
                pending.add(field.isEmpty() ? EMPTY_FIELD : field);
                pos = colon + 1 + length;
            }
            return;
        }
        String[] fields;
        if (type == Token_Type.STRDELIMITER)
            fields = line.split(java.util.regex.Pattern.quote(delimiter), -1);
        else if (delimiter == null || delimiter.isEmpty())
            fields = new String[] { line };
        else
        {
            java.util.List<String> parts = new java.util.ArrayList<String>();
            int start = 0;
            for (int i = 0; i <= line.length(); i++)
            {
                if (i == line.length() || delimiter.indexOf(line.charAt(i)) >= 0)
                {
                    parts.add(line.substring(start, i));
                    start = i + 1;
                }
            }
            fields = parts.toArray(new String[0]);
        }
        for (String field : fields)
            pending.add(field.isEmpty() ? EMPTY_FIELD : field);
    }
}
