/*
 * Contract shared by the BeanShell and Jexl contexts: variables stored in a context are read by
 * expressions passed to its evaluate.
 */
package com.raltetix.utils.scripting;

public interface EvaluationContext
{
  public void addVariable(String name, Object value) throws EvaluationException;
  public void removeVariable(String name) throws EvaluationException;
  public Object getVariable(String name) throws EvaluationException;
  public <T> T evaluate(Expression<T> expression) throws EvaluationException;
  public Language getLanguage();
}
