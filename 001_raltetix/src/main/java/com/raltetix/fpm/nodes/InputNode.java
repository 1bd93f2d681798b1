package com.raltetix.fpm.nodes;

import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;

/**
 * A node that receives events as an EventListener.
 *
 */
@Deprecated
public interface InputNode<E extends Event>
    extends NonTerminalNode, ExceptionNonTerminalNode<E>, EventListener<E> {
}
