/*
 * Base class for node instruments that reports Node as the type they apply to.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

import com.raltetix.fpm.instrumentation.InstrumentSupport;
import com.raltetix.fpm.nodes.Node;

public abstract class NodeInstrumentSupport extends InstrumentSupport<Node> implements NodeInstrument {
  @Override
  public Class<?> appliesTo() {
    return Node.class;
  }
}
