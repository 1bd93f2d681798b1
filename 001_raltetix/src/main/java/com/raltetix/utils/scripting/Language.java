/*
 * Each constant is a factory pairing one language's context and expression classes, so code that
 * picks a Language gets matching objects from createContext and createExpression.
 */
package com.raltetix.utils.scripting;

public enum Language
{
  JEXL 
  {
    public String getName()
    {
      return "Jexl";
    }
    
    public EvaluationContext createContext()
    {
      return new JexlContextBridge();
    }

    public <T> Expression<T> createExpression(String expression, Class<T> expectedType) throws EvaluationException
    {
      return new JexlExpressionBridge<T>(expression, expectedType);
    }
  },
  BEAN_SHELL
  {
    public String getName()
    {
      return "BeanShell";
    }
    
    public EvaluationContext createContext()
    {
      return new BshContext();
    }

    // Builds without parsing, so unlike JEXL it declares no EvaluationException; BeanShell syntax
    // errors surface only when BshContext evaluates the text.
    public <T> Expression<T> createExpression(String expression, Class<T> expectedType)
    {
      return new BshExpression<T>(expression, expectedType);
    }

    
  };
  
  public abstract String getName();
  public abstract EvaluationContext createContext();
  public abstract <T> Expression<T> createExpression(String expression, Class<T> expectedType) throws EvaluationException;
}
