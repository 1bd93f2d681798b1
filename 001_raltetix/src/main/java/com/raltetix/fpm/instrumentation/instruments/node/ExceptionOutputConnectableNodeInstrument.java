/*
 * Hooks called before and after a node processes an exception, given the exception and its
 * message.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

public interface ExceptionOutputConnectableNodeInstrument extends NodeInstrument {
  public void beforeProcessException(Exception e, Object message);

  public void afterProcessException(Exception e, Object message);
}
