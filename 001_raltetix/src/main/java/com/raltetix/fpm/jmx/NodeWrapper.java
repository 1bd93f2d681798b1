/*
 * Exposes a Node as an MBean, keeping one wrapper per node in a static cache and naming it under
 * the object name of its business process's wrapper, with category and type labels. It also tracks
 * named connections to other nodes in two maps kept in step, and reads output connection names
 * from a NodeInspector built for the node's class.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.fpm.nodes.utils.NodeInspector;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

/** MBean wrapper for nodes.  
 */
public class NodeWrapper extends ParameterizedObjectWrapper<Node> implements NodeWrapperMBean {

	private static final Logger logger = Logger.getLogger(NodeWrapper.class);
	
	/**
	 * Keyed by the Node itself, so lookup relies on Node's equals and hashCode; entries are never
	 * removed here.
	 */
	private static Map<Node, NodeWrapper> wrappers_ = new HashMap<Node, NodeWrapper>();
	
	public static synchronized NodeWrapper getWrapper(Node source) {
		// Synchronized so concurrent first calls for one node share a single wrapper.
		if (!wrappers_.containsKey(source)) { wrappers_.put(source, new NodeWrapper(source)); }
		return wrappers_.get(source);
	}
	
	private Map<String, Node> connectionsMap_ = new HashMap<String, Node>();
	private Map<Node, String> invertedConnectionsMap_ = new HashMap<Node, String>();
	private NodeInspector nodeInspector_;
	
	private NodeWrapper(Node node) {
		super(node);
		try {
			nodeInspector_ = new NodeInspector(node.getClass());
		} catch (ClassNotFoundException e) {
			logger.warn("Unable to inspect node " + node.getClass(), e);
			try {
				// Fallback: inspect the base Node class when the node's own class cannot be
				// inspected.
				nodeInspector_ = new NodeInspector(Node.class);
			} catch (ClassNotFoundException e1) {}
		}
	}

	public BusinessProcess getBusinessProcess() {
		return getInstance().getBusinessProcess();
	}

	public String getId() {
		return getInstance().getId();
	}

	public ObjectName getParentObjectName() {
		// The process wrapper's name becomes the prefix that createObjectName extends with this
		// node's category and id.
		return MBeanManager.getInstance().createObjectName(BusinessProcessWrapper.getWrapper(getBusinessProcess()));
	}

	public String getCategoryName() {
		return "Nodes";
	}

	public String getCategoryDisplayName() {
		return "Nodes";
	}

	public void setConnection(Node toNode, String connectionName) {
		if (connectionsMap_.containsKey(connectionName)) {
			// Reassigning a name drops the old target's inverse entry: setting "out" to A then B
			// leaves only B mapped back to "out".
			invertedConnectionsMap_.remove(connectionsMap_.get(connectionName));
		}
		connectionsMap_.put(connectionName, toNode);
		invertedConnectionsMap_.put(toNode, connectionName);
	}

	public String getConnectionName(Node toNode) {
		return invertedConnectionsMap_.get(toNode);
	}

	public Node getNodeConnectedTo(String connectionName) {
		return connectionsMap_.get(connectionName);
	}

	public String[] getOutputConnections() {
		return nodeInspector_.getOutputMessageTypes().keySet().toArray(new String[0]);
	}
	
	public String getTypeName() {
		return "Node";
	}
	
}
