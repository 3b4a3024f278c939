/*
 * Walks command output line by line, splitting each non-blank line at the delimiter pattern into
 * fields numbered from 1. Leading and trailing blanks of a line are dropped first, so a line that
 * starts with spaces has no empty first field.
 */
package oracle.sysman.si.core.utils.agent.pojo.parsers;

import java.util.ArrayList;
import java.util.List;

public class MultiLineTokenizer
{
	private final List<TokenizedLine> lines = new ArrayList<TokenizedLine>();
	private int next = 0;

	public MultiLineTokenizer(String text, String delimiterRegex)
	{
		if (text == null)
			return;
		for (String line : text.split("\\r?\\n")) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty())
				lines.add(new TokenizedLine(trimmed, trimmed.split(delimiterRegex)));
		}
	}

	public boolean hasNext()
	{
		return next < lines.size();
	}

	public TokenizedLine next()
	{
		return lines.get(next++);
	}

	/** One line and its fields. */
	public static class TokenizedLine
	{
		private final String line;
		private final String[] fields;

		TokenizedLine(String line, String[] fields)
		{
			this.line = line;
			this.fields = fields;
		}

		public int getNumberOfFields()
		{
			return fields.length;
		}

		/** Field n, counted from 1; null past the last field. */
		public String getField(int n)
		{
			return (n >= 1 && n <= fields.length) ? fields[n - 1] : null;
		}

		public String getLine()
		{
			return line;
		}
	}
}
