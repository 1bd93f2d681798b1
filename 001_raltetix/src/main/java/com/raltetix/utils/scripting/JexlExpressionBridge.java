/*
 * Compiles Jexl source once, after ELHelper.transformELSyntax rewrites it, and keeps the compiled
 * form with the expected result type for JexlContextBridge to evaluate.
 */
package com.raltetix.utils.scripting;

import org.apache.commons.jexl.ExpressionFactory;

class JexlExpressionBridge<T> implements Expression<T>
{
  org.apache.commons.jexl.Expression expression_;
  Class<T> expectedType_;
  
  public JexlExpressionBridge(String expression, Class<T> expectedType) throws EvaluationException
  {
    try
    {
      expression = ELHelper.transformELSyntax(expression, expectedType);
      
      expression_ = ExpressionFactory.createExpression(expression);
    }
    catch (Exception e)
    {
      throw new EvaluationException("Error creating expression " + expression + " for the Jexl language", e);
    }
    
    expectedType_ = expectedType;
  }
  
  public Class<T> getExpectedType()
  {
    return expectedType_;
  }

  public Language getLanguage()
  {
    return Language.JEXL;
  }

  org.apache.commons.jexl.Expression getExpression()
  {
    return expression_;
  }

  public int hashCode()
  {
    return expression_.hashCode();
  }
}
