/*
 * Hooks called before and after a node handles an event.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

import com.raltetix.fpm.events.Event;

public interface EventListenerNodeInstrument extends NodeInstrument {
  public void beforeEvent(Event evt);

  public void afterEvent(Event evt);
}
