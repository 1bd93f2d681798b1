/*
 * Runs the inherited query with each incoming message as its input and forwards the query result
 * to the output node; any failure goes to the exception node with the original message.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.HibernateLoadBase;
import com.raltetix.fpm.nodes.OutputConnectable;

@SuppressWarnings("unchecked")
@NodeBeautifier(description="Hibernate Load Internal", 
		smallIcon = "../icons/db_input_16.gif", 
		largeIcon = "../icons/db_input_32.gif", 
		category = "Database")
public class HibernateInternalNode<I, T> extends HibernateLoadBase<I, T> implements OutputConnectable<I>{

	public void process (I message) throws Exception {
		try {
			getNodeConnectedToOut().process(executeQuery(message));
        } catch (Exception exc) {
            getNodeConnectedToException().processException(exc, message);
        }
	}
}
