/*
 * Describes an expression by its expected result type and its language.
 */
package com.raltetix.utils.scripting;

public interface Expression<T>
{
  public Class<T> getExpectedType();
  public Language getLanguage();
}
