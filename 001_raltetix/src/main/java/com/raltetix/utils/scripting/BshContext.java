/*
 * Runs expressions through one BeanShell Interpreter whose namespace holds the variables set,
 * unset and read here, so a variable must be added before evaluating an expression that uses it.
 * Each interpreter error is rethrown as EvaluationException, and evaluate checks the result
 * against the expected type.
 */
package com.raltetix.utils.scripting;

import bsh.EvalError;
import bsh.Interpreter;

import com.raltetix.utils.reflection.ReflectionUtils;

public class BshContext implements EvaluationContext 
{
  /**
   * Created once per context, so all variables and evaluations share its state.
   */
  private Interpreter interpreter_;
  
  public BshContext()
  {
    interpreter_ = new Interpreter();
  }
  
  public void addVariable(String name, Object value) throws EvaluationException
  {
    try
    {
      interpreter_.set(name, value);
    }
    catch (EvalError e)
    {
      throw new EvaluationException("Error setting variable " + name + " with value " + value, e);
    }
  }

  public void removeVariable(String name) throws EvaluationException
  {
    try
    {
      interpreter_.unset(name);
    }
    catch (EvalError e)
    {
      throw new EvaluationException("Error removing variable " + name, e);
    }
  }
  
  public Object getVariable(String name) throws EvaluationException 
  {
    try 
    {
      return interpreter_.get(name);
    }
    catch (EvalError e)
    {
      throw new EvaluationException("Error getting variable " + name, e);
    }
  }

  public <T> T evaluate(Expression<T> expression) throws EvaluationException
  {
    try
    {
      // Evaluates whatever toString returns, without checking the expression's language; for a
      // BshExpression that is the transformed source text.
      Object result = interpreter_.eval(expression.toString());
      Class<T> expectedType = expression.getExpectedType();

      // Class.isInstance is always false for a primitive class, so int.class would reject an
      // Integer result; the class from ReflectionUtils.getWrapperClass is checked instead.
      if (expectedType.isPrimitive())
        expectedType = ReflectionUtils.getWrapperClass(expectedType);

      // A null result passes the check and is returned as null.
      if (!expectedType.isInstance(result) && result != null)
        throw new EvaluationException("Error evaluating expression " + expression + " type mismatch: evaluation result was " + result.getClass() + " expected type was " + expectedType);

      return (T) result;
    }
    catch (EvalError e)
    {
      throw new EvaluationException("Error evaluating expression " + expression, e);
    }
  }

  public Language getLanguage() 
  {
    return Language.BEAN_SHELL;
  }
}
