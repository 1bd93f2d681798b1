/*
 * Base class for output nodes that holds a single exception-output target: connectNodeToException
 * stores it, replacing any earlier one, and getNodeConnectedToException returns whatever was last
 * stored, or null before any call.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.OutputNode;

@NodeBeautifier(description = "Output Node Template", category = "Base")
public abstract class OutputNodeSupport<IN> extends NodeSupport implements OutputNode<IN> {
    
    private ExceptionOutputConnectable<? super IN> nodeConnectedToException_;
	
    @Override
    public void connectNodeToException(ExceptionOutputConnectable <? super IN> node) {
        nodeConnectedToException_ = node;
    }

    @Override
    public ExceptionOutputConnectable <? super IN> getNodeConnectedToException() {
        return nodeConnectedToException_;
    }
}
