package com.raltetix.fpm.jmx;

public interface NodeWrapperMBean extends CategorizedMBean {

	/**
	 * Returns an array with the IDs of the consumer
	 * nodes connected with the output of this node.
	 */
	public String[] getOutputConnections();

}
