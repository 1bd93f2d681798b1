/*
 * Sends every incoming message to two downstream nodes in turn, first node one and then node two.
 * With cloning enabled, node two gets a copy made before node one runs, so changes node one makes
 * to the message do not reach it. Any exception, from cloning or from either branch, goes to the
 * exception node with the original message instead of propagating.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.NodeConnection;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.InternalNode;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.utils.beans.BeanUtils;

import java.io.Serializable;

/**
 * Fork node implementation
 */
@NodeBeautifier(description = "Fork Node",
        smallIcon = "../icons/fork_16.gif",
        largeIcon = "../icons/fork_32.gif",
        category = "Information Flow")
public class ForkNode<IN extends Object> extends NodeSupport 
	implements InternalNode<IN> {

	private ExceptionOutputConnectable<? super IN> exceptionNode_;
	private OutputConnectable<? super IN> nodeConnectedToOne_;
	private OutputConnectable<? super IN> nodeConnectedToTwo_;
	private boolean cloneMessage_ = false; // set to true to send a copy of the
											// message to the second node
	
	public ForkNode() {
	}

	/**
	 * Connects this node to the given <code>node</code>.
	 * 
	 * @param node the node to connect to this node.
	 */
	public void connectNodeToOne (OutputConnectable<? super IN> node) {
		nodeConnectedToOne_ = node;
	}
	
    @NodeConnection(order=1)
	public OutputConnectable<? super IN> getNodeConnectedToOne () {
		return nodeConnectedToOne_;
	}
	
	/**
	 * Connects the given <code>node</code> as the next node to process the
	 * incoming Events.
	 * 
	 * @param node the node to connect to this node.
	 */
	public void connectNodeToTwo (OutputConnectable<? super IN> node) {
		nodeConnectedToTwo_ = node;
	}
	
    @NodeConnection(order=2)
	public OutputConnectable<? super IN> getNodeConnectedToTwo () {
		return nodeConnectedToTwo_;
	}

	public void connectNodeToException(ExceptionOutputConnectable<? super IN> node) {
		exceptionNode_ = node;
	}

	public ExceptionOutputConnectable<? super IN> getNodeConnectedToException(){
		return exceptionNode_;
	}
	
	public void process (IN message) throws Exception {
		try {
			// Serializable is tested before Cloneable, so a message that is both is copied by the
			// Serializable path.
			if (cloneMessage_) {
				if (message instanceof java.io.Serializable) {
					IN messageClone = (IN) BeanUtils
							.clone((Serializable) message);
					// If node one throws, node two is never called for this message.
					nodeConnectedToOne_.process(message);
					nodeConnectedToTwo_.process(messageClone);
				}
				else if (message instanceof java.lang.Cloneable) {
					IN messageClone = (IN) BeanUtils
							.clone((Cloneable) message);
					nodeConnectedToOne_.process(message);
					nodeConnectedToTwo_.process(messageClone);
				}
				else {
					// A null message also lands here, since instanceof is false for null; getClass
					// then throws NullPointerException, which the catch below still routes to the
					// exception node.
					String errorMessage = "Message is required to be Serializable or Cloneable if the cloneMessage parameter is set to true. "
							+ "(incoming message class was "
							+ message.getClass().getCanonicalName() + ")";

					throw new CloneNotSupportedException(errorMessage);
				}
			}
			else {
				// Without cloning both nodes share one instance, so node two sees any changes node
				// one made.
				nodeConnectedToOne_.process(message);
				nodeConnectedToTwo_.process(message);
			}
		} catch (Exception exc) {
			// The exception node receives the original message, not the clone, whichever branch
			// failed.
			getNodeConnectedToException().processException(exc, message);
		}
	}

	@ConfigParam (required=false, defaultValue="false", description="Clone message")
	public boolean isCloneMessage () {
		return cloneMessage_;
	}

	public void setCloneMessage (boolean cloneMessage) {
		this.cloneMessage_ = cloneMessage;
	}
}
