/*
 * A parsed compute expression of a column: numbers, column names, the names __interval,
 * __sysdate, __GMTdate and __count, PREV(column) for the column's value in the previous
 * collection, unary minus, + - * / and parentheses. evaluate computes it against a ColumnLookup.
 */
package oracle.sysman.gcagent.target.expr;

import java.math.BigDecimal;
import java.math.MathContext;

import oracle.sysman.emSDK.agent.expr.javacc.ParseException;

/**
 * A recursive-descent parser with no stored tree: each evaluate walks the string again from the
 * start. sum is products joined by + or -, product is factors joined by * or /, and a factor is a
 * parenthesised sum, a negated factor, a number, a name or PREV(name).
 */
public class ExpressionEngine
{
  private final String expression;
  /**
   * Cursor shared by the parsing methods during one evaluation; evaluate is synchronized so that
   * two threads never move it at once.
   */
  private int pos;
  /**
   * Set while parsing, so the constructor's syntax check already fixes it before any row is
   * evaluated.
   */
  private boolean previousValueReferenced;

  /** Parses the expression (evaluating it against no row checks its syntax). */
  public ExpressionEngine(String expression) throws ParseException
  {
    this.expression = expression;
    // With no lookup, every name and every PREV reads as zero, so only syntax errors can be thrown
    // here; a division by zero is not reported in this pass.
    evaluate(null);
  }

  public String getExpression()
  {
    return expression;
  }

  /** True if the expression reads a previous value (PREV). */
  public boolean isPreviousValueReferenced()
  {
    return previousValueReferenced;
  }

  /** The value of the expression for the lookup's row; a null lookup only checks the syntax. */
  public synchronized BigDecimal evaluate(ColumnLookup lookup) throws ParseException
  {
    pos = 0;
    BigDecimal value = sum(lookup);
    skipBlanks();
    // Text left over after a full sum is an error: "a b" stops after a and throws Unexpected 'b'
    // at 2.
    if (pos < expression.length())
    {
      throw new ParseException("Unexpected '" + expression.charAt(pos) + "' at " + pos + " in " + expression);
    }
    return value;
  }

  private void skipBlanks()
  {
    while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos)))
    {
      pos++;
    }
  }

  private boolean take(char c)
  {
    // Blanks are skipped before every token, so "a+b" and "a + b" parse alike.
    skipBlanks();
    if (pos < expression.length() && expression.charAt(pos) == c)
    {
      pos++;
      return true;
    }
    return false;
  }

  private BigDecimal sum(ColumnLookup lookup) throws ParseException
  {
    BigDecimal value = product(lookup);
    while (true)
    {
      if (take('+'))
      {
        // Left-associative: "10 - 3 - 2" gives (10 - 3) - 2 = 5.
        value = add(value, product(lookup), true);
      }
      else if (take('-'))
      {
        value = add(value, product(lookup), false);
      }
      else
      {
        return value;
      }
    }
  }

  private BigDecimal product(ColumnLookup lookup) throws ParseException
  {
    BigDecimal value = factor(lookup);
    while (true)
    {
      if (take('*'))
      {
        BigDecimal right = factor(lookup);
        value = (value == null || right == null) ? null : value.multiply(right);
      }
      else if (take('/'))
      {
        BigDecimal right = factor(lookup);
        // A zero divisor throws only when a real row is evaluated; in the syntax check "x/0"
        // simply gives null. Quotients are rounded to 16 significant digits, so 1/3 gives
        // 0.3333333333333333.
        if (right != null && right.signum() == 0 && lookup != null)
        {
          throw new ParseException("Division by zero in " + expression);
        }
        value = (value == null || right == null || right.signum() == 0) ? null : value.divide(right, MathContext.DECIMAL64);
      }
      else
      {
        return value;
      }
    }
  }

  private static BigDecimal add(BigDecimal left, BigDecimal right, boolean plus)
  {
    if (left == null || right == null)
    {
      return null;
    }
    return plus ? left.add(right) : left.subtract(right);
  }

  private BigDecimal factor(ColumnLookup lookup) throws ParseException
  {
    if (take('('))
    {
      BigDecimal value = sum(lookup);
      if (!take(')'))
      {
        throw new ParseException("Missing ')' in " + expression);
      }
      return value;
    }
    if (take('-'))
    {
      // Unary minus binds to a single factor: "-a*b" is (-a)*b, and "--2" is 2.
      BigDecimal value = factor(lookup);
      return value == null ? null : value.negate();
    }
    skipBlanks();
    int start = pos;
    // Numbers are runs of digits and dots only, with no sign or exponent; "1.2.3" is scanned whole
    // and rejected by BigDecimal as a bad number.
    if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
    {
      while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
      {
        pos++;
      }
      try
      {
        return new BigDecimal(expression.substring(start, pos));
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("Bad number " + expression.substring(start, pos) + " in " + expression);
      }
    }
    // Names are letters, digits and underscores; a token starting with a digit took the number
    // branch, so "2x" reads 2 and then fails on x.
    while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_'))
    {
      pos++;
    }
    if (start == pos)
    {
      throw new ParseException("Expected a value at " + pos + " in " + expression);
    }
    String name = expression.substring(start, pos);
    // Matched without regard to case, so a column named prev can only be read through PREV(...).
    // The argument must be a bare column name, not an expression.
    if (name.equalsIgnoreCase("PREV"))
    {
      if (!take('('))
      {
        throw new ParseException("Expected '(' after PREV in " + expression);
      }
      skipBlanks();
      int nameStart = pos;
      while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_'))
      {
        pos++;
      }
      String column = expression.substring(nameStart, pos);
      if (column.isEmpty() || !take(')'))
      {
        throw new ParseException("Bad PREV in " + expression);
      }
      previousValueReferenced = true;
      return lookup == null ? BigDecimal.ZERO : lookup.previousValue(column);
    }
    return lookup == null ? BigDecimal.ZERO : lookup.value(name);
  }
}
