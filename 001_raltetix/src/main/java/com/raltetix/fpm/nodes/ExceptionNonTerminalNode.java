package com.raltetix.fpm.nodes;

/**
 * An only exception non terminal node.
 *
 */
public interface ExceptionNonTerminalNode<OUT>
    extends Node {

    void connectNodeToException(ExceptionOutputConnectable<? super OUT> node);

    ExceptionOutputConnectable<? super OUT> getNodeConnectedToException();
}
