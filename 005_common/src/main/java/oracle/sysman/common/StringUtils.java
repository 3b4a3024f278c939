/*
 * Static helpers for null-tolerant string handling: emptiness checks that throw, occurrence
 * counting, trimming, case-insensitive keyword tests, fallback picking, XML escaping and splitting
 * comma-separated text with backslash escapes. The only shared state is four constant keywords,
 * read by the keyword tests. The keyword tests trim through trim before comparing, both
 * checkBoolean variants are built from checkTrue and checkFalse, and countMatches and
 * nonEmptyString rely on isEmpty. No call order is required between methods.
 */
package oracle.sysman.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A String set of functions that enhance the standard String class
 * <p>
 */
public class StringUtils 
{
  /**
   * Constant for checkTrue check for TRUE ignoring case
   */
  public final static String TRUE  = "TRUE";

  /**
   * Constant for checkFalse check for FALSE ignoring case
   */
  public final static String FALSE = "FALSE";

  /**
   * Constant for checkNA check for NA ignoring case
   */
  public final static String NA    = "NA";

  /**
   * Constant for checkNone check for NONE ignoring case
   */
  public final static String NONE  = "NONE";
  
//----------------------------------------------------------------------
//-- String Checks
//----------------------------------------------------------------------

  /**
   * Makes a null check and a check for an empty (""), not a blank check.
   * @param strToCheck is the string to check for null
   * @return true if null or empty, false otherwise
   */
  public static boolean isEmpty(String strToCheck)
  {
    //If str is null, return true as null String is always empty
    return strToCheck == null ? true : (strToCheck.length() == 0);
  }

  /**
   * Checks Whether the given String is not null or empty
   * @param str - string to be checked
   * @param exceptionMessage - Exception message to be thrown if the str param is null or empty
   * @throws IllegalArgumentException - If the given str param is null or empty 
   * Note: Template convinience method to reduce boiler plate conditional checks.
   */
  public static void checkNotEmpty(String str, String exceptionMessage) {
      // Whitespace-only strings pass; only null or zero length throws, and the caller's message is
      // used unchanged.
      if (str == null || str.isEmpty()) {
          throw new IllegalArgumentException(exceptionMessage);
      }
  }

  /**
   * Checks Whether the given String is not null or empty
   * @param param - string to be checked
   * @param paramName - parameter name of the string passed in
   * @throws IllegalArgumentException - There is two possible exception and based on the validation param msg will change
     1)param is null and  "<paramName> is null"   
     2)param is empty and "<paramName> is empty"
   */
  public static void checkEmpty(String param, String paramName) {
      // Null is tested first so the length call below never sees null, and the message tells the
      // two cases apart.
      if (param == null) {
          throw new IllegalArgumentException(paramName+" is null");
      }
      
      if (param.length() == 0) {
          throw new IllegalArgumentException(paramName+" is empty");
      }
  }
  
  /**
   * Returns a count of how many occurrences of strToMatch you find in strToTest
   * @param strToTest - string to search through
   * @param strToMatch - string to find in strToTest
   * @return the count of non-overlapping occurrences found
   */
  public static int countMatches(String strToTest, String strToMatch)
  {
    // An empty pattern would add zero to iStartPos on every match and the loop would never end, so
    // it returns 0 here instead.
    if (isEmpty(strToTest) || isEmpty(strToMatch))
      return 0;
    
    int iCount     = 0;
    int iStartPos  = 0;

    do
    {
      // Returns -1 once no further match exists, which skips the increment and ends the loop.
      iStartPos = strToTest.indexOf(strToMatch, iStartPos);
      
      if (iStartPos >= 0)
      {
        ++iCount;
        // Jumping past the whole match keeps overlaps out: "aaaa" with "aa" matches at 0, jumps to
        // 2, matches at 2, jumps to 4, which equals the length, so the count is 2.
        iStartPos += strToMatch.length();
      }
    }
    while (iStartPos >= 0 && iStartPos < strToTest.length());

    return iCount;
  }

  /**
   * Checks for null and then does a trim
   * @param str - string on which the trim action is performed.
   */
  public static String trim(String str) {

    // If str is not null
    if (str != null)
      str = str.trim();

    // A null input comes back as null rather than throwing.
    return str;
  }
  
  /**
   * Removes leading spaces of a string 
   * @param strToTrim - String to be trimmed of left blanks
   * @return - Same String with no leading blanks
   */
  public static String trimLeft(String strToTrim)
  {
    // The regex class \s also strips tabs and line breaks, not only spaces; null is returned
    // unchanged.
    if (strToTrim != null)
      strToTrim = strToTrim.replaceAll("^\\s+","");
    
    return strToTrim;
  }  
  
  /**
   * Removes trailing spaces of a string 
   * @param strToTrim - String to be trimmed of right blanks
   * @return - Same String with no trailing blanks
   */
  public static String trimRight(String strToTrim)
  {
    // Same rule as trimLeft but anchored at the end, so inner and leading whitespace stay.
    if (strToTrim != null)
      strToTrim = strToTrim.replaceAll("\\s+$","");
    
    return strToTrim;
  }  
  
  /**
   * Verifies if the input string is "TRUE"
   * @param str - string to check
   * @return true if "TRUE" else false
   */
  public static boolean checkTrue(String str) {

    // Get the trimmed str
    str = StringUtils.trim(str);

    // Compare the trimmed str to say "TRUE"
    return (str!=null && StringUtils.TRUE.equalsIgnoreCase(str));
  }

  /**
   * Verifies if the input string is "FALSE"
   * @param str - string to check
   * @return true if "FALSE" else false
   */
  public static boolean checkFalse(String str) {

    // Get the trimmed str
    str = StringUtils.trim(str);

    // Compare the trimmed str to say "FALSE"
    return (str!=null && StringUtils.FALSE.equalsIgnoreCase(str));
  }

  /**
   * Verifies if the input string is "NA"
   * @param str - string to check
   * @return true if "NA" else false
   */
  public static boolean checkNA(String str) {

    // Get the trimmed str
    str = StringUtils.trim(str);

    // Compare the trimmed str to say "NA"
    return (str!=null && StringUtils.NA.equalsIgnoreCase(str));
  }

  /**
   * Verifies if the input string is "NONE"
   * @param str - string to check
   * @return true if "NONE" else false
   */
  public static boolean checkNone(String str) {

    // Get the trimmed str
    str = StringUtils.trim(str);

    // Compare the trimmed str to say "NONE"
    return (str!=null && StringUtils.NONE.equalsIgnoreCase(str));
  }

  /**
   * Checks if the given string is either true or false, if neither throws exception
   * @param str - string to check
   * @return - boolean value after checking str, if any other throw exception
   */
  public static boolean checkBoolean(String str){
    // Check if str is true
    boolean isTrue = checkTrue(str);
      
    // if isTrue is false then
    if (!isTrue) {
      // Finally if the str is neigther true nor false
      if (!checkFalse(str))
        throw new IllegalArgumentException("[" + str + "] is not a boolean value");
    }

    // Return the value
    return isTrue;
  }

  /**
   * Check if the given string is to be treated as boolean, checks for TRUE/FALSE state
   * @param str  - string to be check fer be treated as boolean type
   * @param defValue  - default value of the flag
   * @return - true if input str is "TRUE", false if "FALSE", else defValue
   */
  public static boolean checkBoolean(String str, boolean defValue)
  {
    // Case-insensitive after trimming: " false " gives checkTrue false and checkFalse true, so
    // value stays false; "yes" matches neither, so defValue is returned; null also falls to
    // defValue.
    boolean value;
    value = checkTrue(str);
    if (!value && !checkFalse(str))
    {
      value = defValue;
    }
    return value;
  }

  /**
   * @return String that is not null, this method will at worst return empty string
   */
  public static String nonNullString(String str)
  {
    // Never returns null, so callers can call String methods on the result directly.
    return str == null ? "" : str;
  }
  
  /**
   * Returns the first string specified in var_string that is not empty or 
   * if all of them are empty or there were none specified 
   * then it returns the ifEmpty parameter.  The
   * second parameter must be varargs due to possibility that they
   * would choose not to supply any parameter.
   * @param ifEmpty default string to returned if there are no 
   *                strings supplied that are not empty
   * @param var_string strings to test to see if they are not 
   *                   empty, the first that is not empty will 
   *                   be returned
   * @return first non-empty string, or the ifEmpty string 
   *         parameter
   */
  public static String nonEmptyString(String ifEmpty, String... var_string)
  {
    // Both null and "" entries are skipped: nonEmptyString("x", null, "", "a") returns "a", and
    // nonEmptyString("x", null, "") returns "x".
    String retval = ifEmpty;

    // With no varargs the loop would also leave retval as ifEmpty; this return only skips it.
    if (var_string.length == 0)
      return ifEmpty;

    for (String str : var_string)
    {
      if (!StringUtils.isEmpty(str))
      {
        retval = str;
        break;
      }
    }

    return retval;
  }

  /**
   * Returns the first string specified in var_string that is not null or if all of them
   * are null or there were none specified then it returns the ifNull parameter.
   * The second parameter must be varargs due to possibility that they would
   * choose not to supply any parameter.
   * @param ifNull default string to returned if there are no strings supplied that are not 
   *               null
   * @param var_string strings to test to see if they are not null, the first that is 
   *                   not null will be returned
   * @return first non-null string, or the ifNull string parameter if no provided string was non-null
   */
  public static String getNonNullString(String ifNull, String... var_string)
  {
    // Unlike nonEmptyString, an empty string counts as a value here: getNonNullString("x", null,
    // "") returns "".
    String retval = ifNull;

    if (var_string.length == 0)
      return ifNull;

    for (String str : var_string)
    {
      if (str != null)
      {
        retval = str;
        break;
      }
    }

    return retval;
  }
  
  /**
   * Convenience method to avoid NullPointerException
   * @return empty string if object passed in is null as defaulting
   *         to this method.
   */
  public static String toString(Object obj) {
      // Uses "" as the substitute, so a null object never produces the text "null".
      return toString(obj, "");
  }
  
  /**
   * Convenience method to avoid NullPointerException
   * @param obj - Object to be stringified
   * @param nullSubstitute - String that will be substitued instead of null
   * @return if the obj parameter is null then returns the null substitue
   *         else returns the string representation of the obj.
   */
  public static String toString(Object obj, String nullSubstitute) {
      // Checked before the call below so a null object does not raise NullPointerException.
      if (obj == null) {
        return nullSubstitute;
      }
      
      return obj.toString();
  }

  /**
   * Perform an XML encode.  This encode only looks for quotes,
   * ampersands, single quotes, less than, and greater than
   * which are needed for pure TEXT nodes and attribute values.
   *
   * @param str - string for which to do the encode
   * @return encoded string
   */
  public static String xmlEncode(String str)
  {
      String retval = null;

      // Null input gives null output, not an empty string.
      if (str == null)
          return null;

      // The capacity is only a starting size; the builder grows when many characters expand to
      // five- or six-character entities.
      StringBuilder buf = new StringBuilder(str.length() * 2);
      // Each character is mapped on its own, so text that already holds entities is encoded again:
      // "&lt;" becomes "&amp;lt;".
      for (char c : str.toCharArray()) {
          switch (c) {
              case '"':
                  buf.append("&quot;");
                  break;

              case '&':
                  buf.append("&amp;");
                  break;

              case '\'':
                  buf.append("&apos;");
                  break;

              case '<':
                  buf.append("&lt;");
                  break;

              case '>':
                  buf.append("&gt;");
                  break;

              default:
                  buf.append(c);
                  break;
          }
      }

      retval = buf.toString();

      return retval;
  }
  
  /**
   * Convenience method for calling {@link #convertCSVtoList(String, boolean)} method with ignoreWSAfterComma value set to false.
   * @param encoded
   * @see #convertCSVtoList
   */
  public static List<String> convertCSVtoList(String encoded) {
      // Whitespace after commas is kept: "a, b" yields "a" and " b".
      return convertCSVtoList(encoded, false);
  }
  
  /**
   * This convenience method is available for converting a comma seperated values, usually a string, to a list of 
   * value-strings. The method uses escape character \ to allow both inclusion of comma in a value string as well 
   * as typing escape character in a value string. For example:
   * "data,one\,two,three\\four" will break down to 3 values: "data", "one,two" and "three\four"
   * By default additional whitespace between values and commas, will be put in the value string and can cause 
   * duplicate existance checking of values in the derived list. So by setting ignoreWSAfterComma to true, before every 
   * first-non-whitespace after a comma it will be ignored
   * 
   * @param encoded - string to be processed
   * @param ignoreWSAfterComma - whether whitespaces after a comma should be ignored or not
   * @return List of value string from comma seperated values.
   */
  public static List<String> convertCSVtoList(String encoded, boolean ignoreWSAfterComma)
  {
      // A null input returns this list empty; any other input, even "", adds at least one element.
      List<String> actual = new ArrayList<String>();

      if (encoded != null) {
          char[] chars = encoded.toCharArray();

          // Starting as true means leading spaces of the first value are also dropped when
          // ignoreWSAfterComma is set.
          boolean last_char_comma = true;
          // Collects the current value; it is emptied at every unescaped comma so each value
          // starts fresh.
          StringBuffer buf = new StringBuffer();
          for (int index = 0; index < chars.length; index++) {

              switch (chars[index]) {
              
                  // Only a comma or a backslash after a backslash is taken literally. Before any
                  // other character the backslash is dropped and that character is handled
                  // normally on the next pass. A lone backslash at the very end is dropped without
                  // changing last_char_comma.
                  case '\\':
                      if (index + 1 < chars.length) {
                          if (chars[index + 1] == ',')
                          {
                              buf.append(',');
                              index++;
                          }
                          else if (chars[index + 1] == '\\')
                          {
                              buf.append('\\');
                              index++;
                          }

                          // Any backslash with a following character ends the run of skippable
                          // leading whitespace, even when nothing was appended.
                          last_char_comma = false;
                      }
                      break;

                  // Only space and newline count as skippable; a tab goes to the default branch
                  // and ends the run. Spaces inside a value or before a comma are always kept.
                  case ' ':
                  case '\n':
                      // With the flag set, "a, b" gives "a" then "b", since the space right after
                      // the comma is skipped; without it the second value is " b".
                      if (!last_char_comma || !ignoreWSAfterComma) {
                          buf.append(chars[index]); 
                      }
                      break;

                  case ',':
                      // Two commas in a row add an empty string, so "a,,b" gives "a", "" and "b".
                      actual.add(buf.toString());
                      buf.setLength(0);
                      // Marks the start of a new value so the whitespace rule above can apply to
                      // it.
                      last_char_comma = true;
                      break;

                  default:
                      
                      buf.append(chars[index]);
                      last_char_comma = false;
                      break;
              }
          }

          // The text after the last comma is always added, so "a," gives "a" and "", and "" gives
          // a single empty value.
          actual.add(buf.toString());
      }

      return actual;
  }
}
