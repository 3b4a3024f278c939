/*
 * Static text helpers for parsing command output and simple tagged text: fixed-width padding,
 * argument lookup, hex decoding, validation, trimming, line selection, key/value map building, and
 * printing or serialising maps. The line-based methods all build on getLinesFromString, which
 * splits on "\n" when present and otherwise on "\r". notEmpty and isEmpty set the one meaning of
 * "empty" used throughout, so the literal text "null" counts as empty. No state is kept, so the
 * methods can be called in any order.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{

	/**
	 * Truncates or right-pads with '0' to exactly nLength characters, e.g. ("abc", 5) gives
	 * "abc00" and ("abcdef", 3) gives "abc"; an input already nLength long is returned unchanged.
	 */
	public static String getFixedLengthStr(String stringInput, int nLength)
	{
		String strIn = stringInput;
		StringBuilder strBuffer = new StringBuilder();
		if (stringInput.length() > nLength)
			strIn = stringInput.substring(0, nLength);
		else if (stringInput.length() < nLength)
		{
			strBuffer = strBuffer.append(stringInput);
			while (strBuffer.length() < nLength)
				strBuffer = strBuffer.append("0");
			strIn = strBuffer.toString();
		}
		return strIn;
	}

	public static String getArgsMatch(String inputString, String match)
	{
		String args[] = OsUtils.SplitData(inputString, "\\s");
		return getArgsMatch(args, match);
	}

	/**
	 * Returns the first argument that starts with match, with every occurrence of match removed;
	 * replaceAll treats match as a regex, e.g. "-Dx=1" with "-D" gives "x=1". Returns "" when
	 * nothing starts with match.
	 */
	public static String getArgsMatch(String inputArgs[], String match)
	{
		for (int i = 0; i < inputArgs.length; i++)
		{
			if (inputArgs[i].startsWith(match))
				return inputArgs[i].replaceAll(match, "");
		}
		return "";
	}

	/**
	 * Expects an even-length string of hex digits; each pair becomes one byte, high digit shifted
	 * left 4, e.g. "1f" gives 0x1F.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte data[] = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Whole-string match, not a search; an empty pattern or string, or the literal "null", returns
	 * false before compiling.
	 */
	public static boolean regexMatch(String checkString, String pattern)
	{
		// specify the pattern
		boolean matched = false;
		if (isEmpty(checkString) || isEmpty(pattern))
		{

			return false;
		}
		Pattern regPattern = Pattern.compile(pattern);
		// see if the pattern matches
		Matcher startMatcher = regPattern.matcher(checkString);
		if (startMatcher.matches())
		{
			matched = true;
		} else
		{
			matched = false;
		}
		return matched;
	}

	// a string is considered good (TRUE) when the regex removes nothing from it
	// and its length lies between minSize and maxSize
	// we also test the string to see if it is only the word null no
	// matter the case

	public static boolean validateString(String checkString, String allowedRegex, int minSize, int maxSize)
	{
		boolean no_funny_stuff = false;
		// Any regex hit changes the string, so the check passes only when allowedRegex matches
		// nothing, e.g. ("abc", "[^a-z]", 1, 10) is true and ("ab1", "[^a-z]", 1, 10) is false.
		String tmp_checkString = checkString.replaceAll(allowedRegex, "");
		if (tmp_checkString.equals(checkString) && checkString.length() <= maxSize
				&& checkString.length() >= minSize)
		{
			no_funny_stuff = true;
		}

		// finally let's check to ensure the user did not just enter the word
		// null

		if ("null".equals(tmp_checkString.toLowerCase()))
		{
			no_funny_stuff = false;
		}

		return no_funny_stuff;
	}

	/**
	 * Splits on the pattern, or on [-/%$ ] when it is empty, and rejoins with single spaces,
	 * swapping piece arg_number (0-based); every piece gets a leading space, so ("a-b-c", "", 1,
	 * "X") gives " a X c". An out-of-range arg_number leaves all pieces as they are.
	 */
	public static String replaceArgNumber(String input, String pattern, int arg_number, String replace_with_string)
	{
		String newString = "";
		String lPattern = "";
		if (pattern.equals(""))
			lPattern = "[-/%$ ]";
		else
			lPattern = pattern;
		String[] piece = input.split(lPattern);
		for (int j = 0; j < piece.length; j++)
		{
			if (j == arg_number)
				newString = newString + " " + replace_with_string;
			else
				newString = newString + " " + piece[j];

		}
		return newString;
	}

	public static String getLineFromString(String str, int returnLineCount)
	{
		String line[] = new String[0];
		boolean split_worked = false;
		String returnMatchedLine = "";

		if ((str.indexOf("\n")) >= 0)
		{
			split_worked = true;
			line = str.split("[\n]");
		}
		if (!split_worked)
		{
			if ((str.indexOf("\r")) >= 0)
			{
				split_worked = true;
				line = str.split("[\r]");
			}
		}
		for (int i = 0; i < line.length; i++)
			if (i == returnLineCount)
			{
				returnMatchedLine = line[i];
				break;
			}
		return returnMatchedLine;
	}

	public static String[] getCertainLinesFromString(String str, int startLine)
	{
		{
			return getCertainLinesFromString(str, startLine, 0, 0);
		}
	}

	public static String[] getCertainLinesFromString(String str, int startLine, int endLine, int maxLinesReturned)
	{
		String retLines[] = new String[0];
		int linesFound = 0;

		if (startLine == 0)
			startLine = 1;
		if (endLine == 0)
			endLine = 100000;
		if (maxLinesReturned == 0)
			maxLinesReturned = 100000;

		String[] lines = new String[0];

		lines = getLinesFromString(str);

		// The first pass only counts matching lines so the result array can be sized exactly; the
		// second pass must use the same bounds to fill it.
		for (int i = (startLine - 1); i < lines.length; i++)
		{
			if (i >= endLine)
			{
				break;
			} else if (linesFound < maxLinesReturned)
			{
				linesFound++;
			}
		}

		retLines = new String[linesFound];
		linesFound = 0;
		for (int i = (startLine - 1); i < lines.length; i++)
		{

			if (i >= endLine)
			{
				break;
			} else if (linesFound < maxLinesReturned)
			{
				retLines[linesFound] = lines[i];

				linesFound++;
			}

		}

		return retLines;
	}

	/**
	 * Null, or text without "\n" or "\r", gives an empty array; "\n" wins, so "\r\n" text keeps a
	 * trailing "\r" on each line, and String.split drops trailing empty lines.
	 */
	public static String[] getLinesFromString(String str)
	{
		String[] lines = new String[0];
		boolean split_worked = false;
		if (str != null)
		{
			if ((str.indexOf("\n")) >= 0)
			{
				split_worked = true;
				lines = str.split("[\n]");
			}
		}
		if (str != null)
		{
			if (!split_worked)
			{
				if ((str.indexOf("\r")) >= 0)
				{
					split_worked = true;
					lines = str.split("[\r]");
				}
			}
		}
		return lines;
	}

	/**
	 * Keeps lines that pass notEmpty, so blank lines and lines that are exactly "null" are
	 * dropped; size always equals tmpList.size().
	 */
	public static String[] getNonEmptyLinesFromString(String str)
	{
		String[] lines = new String[0];

		String[] all_lines = getLinesFromString(str);
		List<String> tmpList = new ArrayList<String>();

		int size = 0;
		for (int i = 0; i < all_lines.length; i++)
		{
			if (notEmpty(all_lines[i]))
			{
				size++;
				tmpList.add(all_lines[i]);
			}
		}
		lines = new String[size];
		for (int i = 0; i < tmpList.size(); i++)
		{
			lines[i] = tmpList.get(i);
		}

		return lines;
	}

	/**
	 * Same filter as getNonEmptyLinesFromString, but each kept line is rejoined with a trailing
	 * "\n".
	 */
	public static String getNonEmptyLines(String str)
	{

		String[] all_lines = getLinesFromString(str);
		StringBuilder sb = new StringBuilder();
		int size = 0;
		for (int i = 0; i < all_lines.length; i++)
		{
			if (notEmpty(all_lines[i]))
			{
				size++;
				sb.append("" + all_lines[i] + "\n");
			}
		}

		return sb.toString();
	}

	public static String[] matchRegexLinesFromString(String str, String regex)
	{
		String[] lines = new String[0];
		String[] all_lines = getLinesFromString(str);
		List<String> tmpList = new ArrayList<String>();

		int size = 0;
		for (int i = 0; i < all_lines.length; i++)
		{
			if (notEmpty(all_lines[i]))
			{
				String line = all_lines[i];
				line = line.trim();

				// The regex must match the whole trimmed line, but the original untrimmed line is
				// what gets returned.
				if (line.matches(regex))
				{
					tmpList.add(all_lines[i]);
					size++;
				}
			}
		}
		lines = new String[size];
		for (int i = 0; i < tmpList.size(); i++)
		{
			lines[i] = tmpList.get(i);
		}

		return lines;
	}

	/**
	 * Null, whitespace-only and the exact, case-sensitive text "null" are all empty; "NULL" is
	 * not.
	 */
	public static boolean notEmpty(String element)
	{
		if ((element != null) && (!element.equals("null")) && (element.trim().length() > 0))
			return true;
		return false;
	}

	public static boolean isEmpty(String element)
	{
		return !notEmpty(element);
	}

	public static String rtrim(String str)
	{
		// The class also holds a literal '|', so trailing pipes are stripped along with
		// whitespace, e.g. "ab| \n" becomes "ab".
		str = str.replaceFirst("[\\n\\r|\\s]*$", "");
		return str;
	}

	public static String ltrim(String value)
	{
		int len = value.length();
		int i;

		// Every character up to and including space is skipped, which already covers '\n' and
		// '\r'.
		for (i = 0; (i < len)
				&& (value.charAt(i) <= ' '
						|| (value.charAt(i) == '\n' || (value.charAt(i) == '\r'))); i++)
		{
		}
		if ((i != 0))
		{
			return value.substring(i);
		}
		return value;
	}

	// given a directory path, get the last directory in the path
	public static String getLastDirFromPath(String directoryPath)
	{
		String nameReturn = "";
		String pathUnix = "/";
		String pathWindows = "\\\\";
		String subDirs[];
		String splitPath = pathUnix;

		boolean isWindows = false;

		// isWindows is never set true here, so the path is always split on "/".
		if (isWindows)
			splitPath = pathWindows;

		File f = new File(directoryPath);

		// Unreadable paths and non-directories return ""; otherwise separators become spaces and
		// the last token of the absolute path is taken, e.g. "/u01/app/grid" gives "grid".
		if (f.canRead() && f.isDirectory())
		{

			subDirs = f.getAbsolutePath().replaceAll(splitPath, " ").split(" ");

			nameReturn = subDirs[subDirs.length - 1];
			nameReturn = nameReturn.trim();
		}

		return nameReturn;
	}

	public static void dumpHashTable(Hashtable<String, String> map)
	{
		int sCount = 0;
		sCount = map.size();

		System.out.println("dumpHashtTable() Total Count: " + sCount);
		System.out.printf("%-25s %s%n", "Key", "Value");
		System.out.printf("%s%n", "=================================================");
		for (Map.Entry<String, String> entry : map.entrySet())
		{

			System.out.printf("%-25s %s%n", entry.getKey(), entry.getValue());
		}
	}

	public static void dumpLinkedMap(Map<String, String> map)
	{
		int sCount = 0;
		sCount = map.size();

		System.out.println("dumpLinkedMap() Total Count: " + sCount);
		System.out.printf("%-25s %s%n", "Key", "Value");
		System.out.printf("%s%n", "=================================================");
		for (Map.Entry<String, String> entry : map.entrySet())
		{

			System.out.printf("%-25s %s%n", entry.getKey(), entry.getValue());
		}
		System.out.println("");
	}

	/**
	 * Keys are printed in natural String order through a TreeSet copy, whatever the map's own
	 * order.
	 */
	public static void dumpSortedMap(Map<String, String> map)
	{
		int sCount = 0;
		sCount = map.size();

		// Construct a new SortedSet from the keys in the Map
		System.out.println("Total Count: " + sCount);
		SortedSet<String> keys = new TreeSet<String>(map.keySet());
		System.out.printf("%-25s %s%n", "Key", "Value");
		System.out.printf("%s%n", "=================================================");
		for (String key : keys)
		{ // Iterate over the sorted keys
			String value = map.get(key); // Get each value from the Map
			System.out.printf("%-25s %s%n", key, value);
		}
		System.out.println("");
	}

	/**
	 * Prints a headline from the NAME, HOSTNAME and ULOC entries (null when absent), then every
	 * entry in insertion order.
	 */
	public static void dumpListofHashtable(List<LinkedHashMap<String, String>> list)
	{
		LinkedHashMap<String, String> ht = null;
		System.out.println("\nReview: " + list.size() + " ");
		for (int j = 0; j < list.size(); j++)
		{
			System.out.println("\nHashmap List: " + j);
			ht = list.get(j);
			System.out.println("## NAME: " + ht.get("NAME") + " on HOSTNAME: " + ht.get("HOSTNAME")
					+ " LOCATION: " + ht.get("ULOC"));
			dumpLinkedMap(list.get(j));
		}
	}

	/**
	 * Each map becomes one element with its index as id, and each entry becomes a child tag named
	 * by its key; keys and values are written as they are, so callers must supply text that is
	 * valid in XML. With compType "DB" the root is DB_COMPONENTS.
	 */
	public static String xmlListofHashtable(List<LinkedHashMap<String, String>> list, String compType)
	{
		StringBuilder xml = new StringBuilder();
		LinkedHashMap<String, String> ht = null;

		xml.append("<" + compType + "_COMPONENTS>\n");
		for (int j = 0; j < list.size(); j++)
		{
			xml.append("  <" + compType + " id=\"" + j + "\">\n");
			ht = list.get(j);
			for (Map.Entry<String, String> entry : ht.entrySet())
			{
				xml.append("    <" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">\n");
			}
			xml.append("  </" + compType + ">\n");
		}
		xml.append("</" + compType + "_COMPONENTS>\n");
		return xml.toString();
	}

	public static void dumpArrayList(ArrayList<String> al)
	{
		for (int i = 0; i < al.size(); i++)
		{
			System.out.println(i + "=" + al.get(i));
		}
	}

	/**
	 * Prints each entry visited and stops at the first key that fully matches the regex keyMatch.
	 */
	public static boolean keyMatch(Map<String, String> map, String keyMatch)
	{
		boolean match = false;
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			System.out.println("Key= " + entry.getKey() + ", Value= " + entry.getValue());
			if (entry.getKey().matches(keyMatch))
			{
				match = true;
				break;
			}
		}
		return match;
	}

	// takes a string that was passed in and splits each line via the splitOn
	// syntax into a hash table
	// returns a filled Hashtable with the key and value pulled from the passed
	// in string (only lines that split into exactly two non-empty parts)
	public static Map<String, String> toMap(String cmdOut, String splitOn)
	{
		Map<String, String> map = new Hashtable<String, String>();
		String[] lines = getLinesFromString(cmdOut);
		String[] lineParts = null;

		for (String line : lines)
		{
			lineParts = line.split(splitOn);
			// Only lines splitting into exactly two parts that are non-empty before trimming are
			// kept, e.g. "a = b" on "=" gives a to b, while "a=b=c" or "a=" is skipped; a repeated
			// key keeps its last value.
			if (lineParts != null && lineParts.length == 2 && lineParts[0].length() > 0 && lineParts[1].length() > 0)
			{
				map.put(lineParts[0].trim(), lineParts[1].trim());
			}

		}
		return map;
	}

	// reads an EXAMAN_DATA xml string into an ordered map: each "  <KEY>" line
	// starts an entry and the lines up to the next "  </" line form its value
	public static Map<String, String> mapFromXml(String xml)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		// only do the work if we match the standards of a required start xml format
		if (notEmpty(xml) && xml.length() > 80 && xml.indexOf("EXAMAN_DATA") > 0)
		{
			String lines[] = OsUtils.linesToArray(xml);

			boolean start_tag = false;
			boolean end_tag = false;
			String key = "";
			StringBuilder sb = new StringBuilder();
			
			for (String line : lines)
			{
				start_tag = false;
				end_tag = false;
				// Only lines opening with exactly two spaces count as tags; deeper-indented lines
				// fall through to the value buffer.
				if (line.startsWith("  </"))
				{
					if (key != null && sb != null)
						map.put(key.trim(), sb.toString().trim());
					end_tag = true;
					sb = new StringBuilder();
				} else if (line.startsWith("  <"))
				{
					start_tag = true;
					// The key is the start line with every space and angle bracket removed, e.g. "
					// <NAME>" gives NAME.
					key = line.replaceAll(" ", "").replaceAll("<", "").replaceAll(">", "");

				} else
				{
					sb.append(line + "\n");
				}
			}
		}
		return map;
	}

}
