/*
 * Base for nodes that take a message in the middle of a flow: process delegates to processMessage
 * and reroutes any exception, with the failed message, to the exception node stored by
 * connectNodeToException, so callers of process only see exceptions thrown by that handler.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.InternalNode;

@NodeBeautifier(description = "In/Out Node Template", category = "Base")
public abstract class InternalNodeSupport<IN> extends NodeSupport implements InternalNode<IN> {
    private ExceptionOutputConnectable<? super IN> nodeConnectedToException_;
    
    @Override
    public void process(IN message) throws Exception {
        try {
            processMessage(message);
        } catch ( Exception exc ) {
            // The exception node must already be connected when a failure occurs.
            getNodeConnectedToException().processException(exc, message);
        }
    }
    
    protected abstract void processMessage(IN message) throws Exception;
    
    @Override
    public void connectNodeToException(ExceptionOutputConnectable <? super IN> node) {
        nodeConnectedToException_ = node;

    }

    @Override
    public ExceptionOutputConnectable <? super IN> getNodeConnectedToException() {
        return nodeConnectedToException_;
    }
}
