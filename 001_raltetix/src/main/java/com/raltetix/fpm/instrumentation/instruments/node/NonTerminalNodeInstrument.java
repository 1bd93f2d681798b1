/*
 * Hooks called before and after a node sends a message on a named output connection.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

public interface NonTerminalNodeInstrument extends NodeInstrument {
  public void beforeOutgoingMessage(String outputConnection, Object message);

  public void afterOutgoingMessage(String outputConnection, Object message);
}
