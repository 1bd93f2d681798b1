package com.raltetix.fpm.nodes;

/**
 * Marker for nodes that can be connected to other nodes.
 *
 */
public interface NonTerminalNode
    extends Node {
}
