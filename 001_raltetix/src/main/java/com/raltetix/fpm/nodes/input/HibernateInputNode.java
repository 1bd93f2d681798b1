/*
 * For each incoming event, runs the query inherited from the base class and forwards its result to
 * the node wired to the normal exit.
 */
package com.raltetix.fpm.nodes.input;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.HibernateLoadBase;
import com.raltetix.fpm.nodes.InputNode;

@Deprecated
@SuppressWarnings("unchecked")
@NodeBeautifier(description="Hibernate Load Input", 
		smallIcon = "../icons/db_input_16.gif", 
		largeIcon = "../icons/db_input_32.gif", 
		category = "Database")
public class HibernateInputNode<E extends Event, T> extends HibernateLoadBase<E, T> implements InputNode<E> {
	
	public void onEvent(E event) throws Exception {
		try {
			getNodeConnectedToOut().process(executeQuery(event));
		}
		catch(Exception exc) {
			// Downstream processing failures land here too, along with query failures.
			getNodeConnectedToException().processException(exc, event);
		}
	}
}
