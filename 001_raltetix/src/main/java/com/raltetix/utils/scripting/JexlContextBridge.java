/*
 * Adapts a Jexl context to EvaluationContext: variables live in the context's variable map, and
 * evaluate runs the compiled expression held by a JexlExpressionBridge against that map.
 * Expressions of any other class are rejected, and results are type-checked as in the BeanShell
 * context.
 */
package com.raltetix.utils.scripting;

import com.raltetix.utils.reflection.ReflectionUtils;

import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;

public class JexlContextBridge implements EvaluationContext
{
  private JexlContext context_;
  
  public JexlContextBridge()
  {
    context_ = JexlHelper.createContext();
  }
  
  /**
   * Plain map operations, so unlike the BeanShell context these methods throw no
   * EvaluationException; adding an existing name replaces its value.
   */
  public void addVariable(String name, Object value)
  {
    context_.getVars().put(name, value);
  }
  
  public void removeVariable(String name)
  {
    context_.getVars().remove(name);
  }
  
  public Object getVariable(String name)
  {
    return context_.getVars().get(name);
  }

  public <T> T evaluate(Expression<T> expression) throws EvaluationException
  {
    // Only a JexlExpressionBridge carries a compiled Jexl expression, so any other Expression
    // falls through to the exception at the end.
    if (expression instanceof JexlExpressionBridge)
    {
      JexlExpressionBridge bridge = (JexlExpressionBridge) expression;
      
      try
      {
        Object result = bridge.getExpression().evaluate(context_);
        Class<T> expectedType = expression.getExpectedType();
        
        // The class from ReflectionUtils.getWrapperClass replaces a primitive type, because
        // isInstance is false for primitive classes.
        if (expectedType.isPrimitive())
          expectedType = ReflectionUtils.getWrapperClass(expectedType);
          
        if (!expectedType.isInstance(result) && result != null)
          throw new EvaluationException("Error evaluating expression " + expression + " type mismatch: evaluation result was " + (result == null ? null : result.getClass()) + " expected type was " + expression.getExpectedType());
        
        return (T) result;
      }
      catch (Exception e)
      {
        throw new EvaluationException("Error evaluating expression " + expression, e);
      }
    }
    
    throw new EvaluationException("Expression of language " + expression.getLanguage() + " cannot be evaluated by this context");
  }

  public Language getLanguage()
  {
    return Language.JEXL;
  }
}
