package com.raltetix.fpm.jmx;

import java.util.Date;
import java.util.Map;

import javax.management.ObjectName;

/**
 * MBean for a running business process instance. It exposes the process's nodes, its subprocesses
 * and its context attributes. As a CategorizedMBean, it is shown as a category node on the GUI
 * clients.
 */
public interface BusinessProcessWrapperMBean extends CategorizedMBean {

	/**
	 * Returns a map with the nodes with ID as key and
	 * NodeWrapperMBean objects as value.
	 */
	public Map getNodes();

	/**
	 * Returns a map with the subprocesses with ID as key and
	 * BusinessProcessWrapperMBean objects as value.
	 */
	public Map getSubprocesses();

	/**
	 * Returns the ObjectName's of the nodes of this business process.
	 */
	public ObjectName[] getNodesObjectNames();

	/**
	 * Returns the value of the process context attribute "name".
	 */
	public Object getContextAttribute(String name);

	/**
	 * Returns an array with the names of all the attributes stored on the business
	 * process context.
	 */
	public String[] getContextAttributesNames();

	/**
	 * Returns the User ID who launched this process instance.
	 */
	public String getUserId();

	/**
	 * Returns the time when the execution of the process started.
	 */
	public Date getProcessStartTime();

	/**
	 * @return true if the business process (i.e. a thread) is being (still)
	 *         executed, or false
	 * 		if the execution has finished and the execution thread is dead.
	 */
	public boolean isBusy();

}
