/*
 * Checked exception for a failed evaluation, with a message and optionally its cause.
 */
package com.raltetix.utils.scripting;

public class EvaluationException extends Exception
{
  private static final long serialVersionUID = 3185946187012655481L;

  public EvaluationException(String message)
  {
    super(message);
  }

  public EvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
