package com.raltetix.fpm.nodes;

/**
 * A node that's both OutputConnectable and has an outgoing connection to another <br>
 * node. Useful for non terminal nodes that doesn't retrieve data from an<br>
 * external source. <br>
 *
 */
public interface InternalNode<IN>
    extends OutputConnectable<IN>, NonTerminalNode,
            ExceptionNonTerminalNode<IN> {
}
