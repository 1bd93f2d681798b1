package com.raltetix.fpm.nodes;

/**
 * A node that can be connected using a connect method.
 *
 */
public interface OutputConnectable<IN>
    extends Node {

    /**
     * This is the main method of a node, the piece of code that's a node to
     * run.
     *
     * @param in Message that has been processed from the previous node.
     *
     * @throws Exception node could throw any kind of Exception.
     */
    void process(IN in) throws Exception;
}
