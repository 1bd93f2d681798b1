/*
 * Hooks called before and after an exception is passed out of a node, with the related message.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

public interface ExceptionNonTerminalNodeInstrument extends NodeInstrument {
  public void beforeOutgoingException(Exception e, Object message);

  public void afterOutgoingException(Exception e, Object message);
}
