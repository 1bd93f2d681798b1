/*
 * Combines the input and exception-routing contracts into one node type and adds no methods.
 */
package com.raltetix.fpm.nodes;

public interface OutputNode<IN>
    extends OutputConnectable<IN>, ExceptionNonTerminalNode<IN> {
}
