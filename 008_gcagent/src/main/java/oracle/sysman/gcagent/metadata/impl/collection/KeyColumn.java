/*
 * Holds one key-column condition from metadata: a column name with either an exact value (EQ) or a
 * LIKE pattern turned into a Java regex (MATCH). matches tests a key value against it. LIKE
 * patterns use % as a wildcard and backslash to escape % or backslash; isValidLikeExpression
 * checks the escapes and convertLikeToRegex builds the quoted regex.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbKeyColumn;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;

public class KeyColumn
{
  private String columnname;
  private String columnValue;
  private ExecutionDescriptor.OperatorType operator;
  private String conditionContextValue;

  public KeyColumn(JaxbKeyColumn jaxbKeyColumn)
  {
    this(jaxbKeyColumn.getCOLUMNNAME(), jaxbKeyColumn.getOPERATOR(), jaxbKeyColumn.getContent());
  }

  public KeyColumn(String columnName, String op, String likeValue)
  {
    columnname = columnName;
    // Any operator other than exactly "LIKE", including null, is treated as equality.
    if ("LIKE".equals(op))
    {
      operator = ExecutionDescriptor.OperatorType.MATCH;
      columnValue = convertLikeToRegex(likeValue);
  
      // the condition context keeps the LIKE value with the % wildcard rewritten as .*
      conditionContextValue = likeValue.replaceAll("%", ".*");
    }
    else
    {
      operator = ExecutionDescriptor.OperatorType.EQ;
      // For equality the raw value serves as both the compared value and the condition context
      // value.
      conditionContextValue = likeValue;
      columnValue = likeValue;
    }
  }

  public String getColumnName()
  {
    return columnname;
  }

  public ExecutionDescriptor.OperatorType getOperator()
  {
    return operator;
  }

  public String getColumnValue()
  {
    return columnValue;
  }

  public String getConditionContextValue()
  {
    return conditionContextValue;
  }
  
  public boolean matches(String keyValue)
  {
    if (operator == ExecutionDescriptor.OperatorType.MATCH)
    {
      // The pattern is compiled on every call, and matches() needs the whole key to fit: "disk%"
      // accepts "disk1" but not "mydisk".
      Pattern p = Pattern.compile(columnValue);
      Matcher m = p.matcher(keyValue);
      return (m.matches());
    }
    else
    {
      // Exact, case-sensitive string comparison.
      return (keyValue.compareTo(columnValue) == 0);
    }
  }
  
  /*
   * like expression is invalid if it has a rogue escape character, that is one not followed by % or \
   */
  public static boolean isValidLikeExpression(String expression)
  {
    //   match any rogue escape char, not preceded by escape char, with an even number of escape chars in front
    String regex = "(?<!\\\\)(\\\\\\\\)*\\\\(?!\\\\|%)";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(expression);
    // Examples: "a\b" is invalid, while "a\%b" and "a\\b" are valid.
    return (! m.find()); // if find something, then invalid
  }
  
  public static String convertLikeToRegex(String like) 
  {
    // Each backslash or % is a one-character delimiter, and text between delimiters is copied
    // literally.
    Pattern delimiterPattern = Pattern.compile("[\\\\%]");
    Matcher m = delimiterPattern.matcher(like);
    StringBuilder regex = new StringBuilder();
    
    int last_match = 0;
    boolean escaped = false;
    
    while (m.find())
    {
      if (m.start() > last_match) // any plain text
      {
        // Plain text is wrapped with Pattern.quote so regex metacharacters such as dots in names
        // match literally.
        regex.append(java.util.regex.Pattern.quote(like.substring(last_match, m.start())));
        escaped = false;
      }

      // An escaped delimiter is quoted as a literal, and an unescaped % becomes .*, so "ab%"
      // yields \Qab\E.*.
      if (escaped)
      {
        regex.append(java.util.regex.Pattern.quote(m.group()));
        escaped = false;
      }
      else
      if ("\\".equals(m.group())) escaped = true;
      else
      if ("%".equals(m.group())) regex.append(".*");
      
      // Delimiters are single characters, so the next plain text starts one past the match.
      last_match = m.start() + 1;
    }
    // catch any final plain text
    if (last_match < like.length())
    {
        regex.append(java.util.regex.Pattern.quote(like.substring(last_match)));
    }
    return (regex.toString());
  }
}
