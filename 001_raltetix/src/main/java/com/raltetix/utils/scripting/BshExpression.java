/*
 * Holds BeanShell source text, converted once at construction by ELHelper.transformELSyntax, with
 * the type its result must have; BshContext evaluates the text from toString.
 */
package com.raltetix.utils.scripting;

class BshExpression<T> implements Expression<T> 
{
  Class<T> expectedType_;
  private String expression_;
  
  public BshExpression(String expression, Class<T> expectedType)
  {
    this.expectedType_ = expectedType;
    
    expression_ = ELHelper.transformELSyntax(expression, expectedType);
  }

  
  public Class<T> getExpectedType() 
  {
    return expectedType_;
  }

  public String toString()
  {
    return expression_;
  }

  public Language getLanguage() 
  {
    return Language.BEAN_SHELL;
  }
  
  public int hashCode()
  {
    return expression_.hashCode();
  }
}
