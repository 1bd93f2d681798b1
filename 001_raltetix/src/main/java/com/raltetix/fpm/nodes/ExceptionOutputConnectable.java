package com.raltetix.fpm.nodes;

public interface ExceptionOutputConnectable<IN>
    extends Node {
    /**
     * Handles an exception raised while processing the given message.
     */
    void processException(Exception exception, IN message)
        throws Exception;
}
