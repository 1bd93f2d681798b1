/*
 * Extends the event-input base with one downstream link: subclasses call forwardToNextNode from
 * processEvent to pass a result on, and a failure there goes to the exception node like any other.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.OutputConnectable;

@Deprecated
@NodeBeautifier(description = "Single Exit In Node Template", category = "Base")
public abstract class SingleExitInputNodeSupport<E extends Event,OUT> extends InputNodeSupport<E>{
    private OutputConnectable<? super OUT> nextNode_;
    
    public void connectNodeToOut(OutputConnectable<? super OUT> node) {
        this.nextNode_ = node;
    }
    
    public OutputConnectable<? super OUT> getNodeConnectedToOut() {
        return nextNode_;
    }
    
    /**
     * Requires connectNodeToOut to have been called first.
     */
    protected void forwardToNextNode(OUT message) throws Exception {
        nextNode_.process(message);
    }

}
