/*
 * Base for nodes that receive events: onEvent passes each event to the subclass's processEvent,
 * and any exception thrown there goes, together with the event, to the node registered through
 * connectNodeToException instead of propagating.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.InputNode;

@Deprecated
@NodeBeautifier(description = "Input Node Template", category = "Base")
public abstract class InputNodeSupport<E extends Event> extends NodeSupport implements InputNode<E>{
    /**
     * Set only by connectNodeToException; onEvent reads it through the getter when processing
     * fails, so it must be connected before events arrive.
     */
    private ExceptionOutputConnectable<? super E> nodeConnectedToException_;
    
    @Override
    public void connectNodeToException(ExceptionOutputConnectable <? super E> node) {
        nodeConnectedToException_ = node;
    }
    
    @Override
    public ExceptionOutputConnectable <? super E> getNodeConnectedToException() {
        return nodeConnectedToException_;
    }
     
    @Override
    public void onEvent(E event) throws Exception {
       try {
           processEvent(event);
       } catch (Exception exc) {
           getNodeConnectedToException().processException(exc, event);
       }
    }
    
    protected abstract void processEvent(E event) throws Exception; 
}
