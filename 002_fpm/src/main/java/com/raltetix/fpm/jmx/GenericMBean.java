package com.raltetix.fpm.jmx;

import javax.management.ObjectName;

/**
 * Common interface with methods to be exposed by every object type of the framework.
 */
public interface GenericMBean {

	/**
	 * Returns a reference to the parent object.
	 * @return null if there is no parent MBean.
	 */
	public ObjectName getParentObjectName();

	/**
	 * Returns the ID of the object represented by this MBean.
	 */
	public String getId();

	/**
	 * Returns the name of the class of the underlying object
	 */
	public String getTypeName();

}
