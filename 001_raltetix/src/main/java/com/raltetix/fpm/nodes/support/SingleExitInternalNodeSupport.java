/*
 * Adds a single output to the internal base: each incoming message is turned into an OUT by the
 * subclass's perform and handed straight to the connected output node.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.OutputConnectable;

@NodeBeautifier(description = "Single Exit In/Out Node Template", category = "Base")
public abstract class SingleExitInternalNodeSupport<IN,OUT> extends InternalNodeSupport<IN> {
    private OutputConnectable<? super OUT> nodeConnectedToOut_;
    
    @Override
    protected void processMessage(IN message) throws Exception {               
        // Exceptions from perform or from the next node's process both reach the exception node
        // through the inherited process.
        getNodeConnectedToOut().process(perform(message));
    }
    protected abstract OUT perform(IN message) throws Exception; 
    	
	public void connectNodeToOut(OutputConnectable<? super OUT> node) {
        this.nodeConnectedToOut_ = node;
    }
    
    public OutputConnectable<? super OUT> getNodeConnectedToOut() {
        return nodeConnectedToOut_;
    }
}
