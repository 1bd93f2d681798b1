/*
 * Hooks called before and after a node receives an incoming message.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

public interface OutputConnectableNodeInstrument extends NodeInstrument {
  public void beforeIncomingMessage(Object message);

  public void afterIncomingMessage(Object message);
}
