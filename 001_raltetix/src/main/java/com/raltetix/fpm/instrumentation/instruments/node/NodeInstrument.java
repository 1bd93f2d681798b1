/*
 * Marker type that binds the generic instrument to Node and adds no methods.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.nodes.Node;

public interface NodeInstrument extends Instrument<Node> {
}
