/*
 * Expression helpers for process nodes. They wrap plain values as constant expressions that skip
 * the evaluation context, fill a context with standard variables for a node, and evaluate one
 * expression or an array of expressions. They also rewrite EL-style "${...}" text into the target
 * language's syntax. transformELSyntax picks between string concatenation and plain delimiter
 * stripping.
 */
package com.raltetix.utils.scripting;

import com.raltetix.fpm.nodes.Node;
import com.raltetix.utils.ConfigParams;
import com.raltetix.utils.ELContextFunctions;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ELHelper
{
  private static final Logger logger_ = Logger.getLogger(ELHelper.class);
  
  /**
   * The expected type comes from the value's runtime class, so a null value makes getExpectedType
   * throw NullPointerException, and a subclass instance reports the subclass.
   */
  public static class ConstantExpression<T> implements Expression<T>
  {
    private T value_;
    
    public ConstantExpression(T value)
    {
      value_ = value;
    }
    
    public T getValue()
    {
      return value_;
    }
    
    public Class<T> getExpectedType()
    {
      return (Class<T>) value_.getClass();
    }
    
    public Language getLanguage()
    {
      return null;
    }
  };
  
  public static <T> Expression<T> buildConstantExpression(T value)
  {
    return new ConstantExpression<T>(value);
  }
  
  /**
   * Adds four variables in order. The first EvaluationException is logged and swallowed, so any
   * later variables are skipped and the caller sees no error.
   */
  public static void prepareContextForNode(Node node, EvaluationContext context)
  {
    try
    {
      context.addVariable("process", node.getBusinessProcess());
      context.addVariable("node", node);
      context.addVariable("initParams", ConfigParams.getInstance().getProperties());
      context.addVariable("functions", ELContextFunctions.getInstance());
    }
    catch (EvaluationException e)
    {
      logger_.error("An error occurred preparing context for node " + node.getId(), e);
    }
  }

  /**
   * A null expression gives null, and constant expressions return their value without touching the
   * context.
   */
  public static <T> T evaluateExpression(EvaluationContext context, Expression<T> expression) throws EvaluationException
  {
    if (expression == null)
      return null;
    
    if (expression instanceof ConstantExpression)
    {
      ConstantExpression<T> constantExpression = (ConstantExpression<T>) expression;
      return constantExpression.getValue();
    }

    return context.evaluate(expression);
  }

  public static <T> void evaluateExpressions(EvaluationContext context, Expression<T>[] expressions, Collection<T> result) throws EvaluationException
  {
    // Existing contents are discarded. Results are added in array order, and a null expression
    // adds a null element.
    result.clear();

    for (int i = 0; i < expressions.length; i++)
    {
      result.add(evaluateExpression(context, expressions[i]));
    }
  }

  /**
   * Unlike the collection variant, nothing is cleared. The array must be at least as long as
   * expressions, and extra slots keep their old values.
   */
  public static <T > void evaluateExpressions(EvaluationContext context, Expression<T>[] expressions, T[] result) throws EvaluationException
  {
    for (int i = 0; i < expressions.length; i++)
    {
      result[i] = evaluateExpression(context, expressions[i]);
    }
  }
  
  /**
   * Transforms an Expression Language string that may contain embedded
   * variables like ${sequence}-${id} that don't respect
   * java syntax in a valid java string that respects language syntax
   * 
   * @param expr the string to convert
   * @param stringQuotationChar the character that expresses string quotation
   * @return the converted expression
   */
  static String transformStringConcatExpression(String expr, char stringQuotationChar)
  {
    // Example with '"': "${sequence}-${id}" matches at 0 with no preceding literal, giving
    // "sequence + ". The literal "-" is then quoted, and "id + " follows. Since pos reaches the
    // end, the trailing " + " is removed, giving sequence + "-" + id.
    StringBuffer buffer = new StringBuffer();
    String convertedExpr;
    
    expr = expr.trim();
    
    if (logger_.isDebugEnabled())
      logger_.debug("buildExpression(String)" + expr);
    
    // Placeholder bodies cannot contain "}", so with nested braces the match ends at the first
    // closing brace.
    Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
    Matcher matcher = pattern.matcher(expr);

    int pos = 0;
    while (matcher.find())
    {
      // Text between placeholders is emitted only when there is a gap, so "${a}${b}" becomes a +
      // b.
      if (pos != matcher.start())
      {
        buffer.append(stringQuotationChar);
        buffer.append(escape(expr.substring(pos, matcher.start()), stringQuotationChar));
        buffer.append(stringQuotationChar);
        buffer.append(" + ");
      }

      // Drops "${" and "}" and keeps the inner expression verbatim.
      buffer.append(matcher.group().substring(2, matcher.group().length() - 1));
      buffer.append(" + ");

      pos = matcher.end();
    }

    // A trailing literal closes the buffer with no dangling operator. Otherwise the last
    // placeholder left " + " at the end, which the else branch cuts off.
    if (pos != expr.length())
    {
      buffer.append(stringQuotationChar);
      buffer.append(escape(expr.substring(pos), stringQuotationChar));
      buffer.append(stringQuotationChar);
      convertedExpr = buffer.toString();
    }
    else
    {
      //Remove final " + "
      convertedExpr = buffer.substring(0, buffer.length()-3);
    }

    if (logger_.isDebugEnabled())
      logger_.debug("buildExpression(String)" + convertedExpr);

    return convertedExpr;
  }
  
  /** Escapes the backslashes and the quotation characters of a literal put between quotation characters */
  private static String escape(String literal, char stringQuotationChar)
  {
    // Backslashes are doubled first so the backslashes added before quotes are not doubled again,
    // e.g. a"b\ becomes a\"b\\.
    return literal.replace("\\", "\\\\").replace(String.valueOf(stringQuotationChar), "\\" + stringQuotationChar);
  }

  /**
   * Only a String expectation with "${" goes to concatenation. Everything else is trimmed and
   * loses a leading "${" and trailing "}" if present, e.g. "${x > 1}" becomes "x > 1".
   */
  static String transformELSyntax(String expression, Class<?> expectedType)
  {
    if (expectedType == String.class && expression.indexOf("${") >= 0)
      expression = transformStringConcatExpression(expression, '"');
    else
    {
      expression = expression.trim();
      expression = StringUtils.removeStart(expression, "${");
      expression = StringUtils.removeEnd(expression, "}");
    }
    
    return expression;
  }
}
