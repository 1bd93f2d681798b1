package com.raltetix.fpm.jmx.monitor;

import com.raltetix.fpm.jmx.GenericMBean;

import java.util.Map;

import javax.management.ObjectName;

/**
 * Common interface for the proxy objects that talk to the corresponding objects
 * living inside the remote JVM. Do not cast it to LocalMBeanProxy, unless it is
 * absolutely necessary (no existing JMX info for that MBean).
 */
public interface GenericMBeanProxy extends GenericMBean {

	/**
	 * Returns a reference to the JMX ObjectName of this proxy object. Note: the
	 * ObjectName returned how contains the application domain associated to this
	 * MBeanProxy object.
	 */
	public ObjectName getObjectName();

	/**
	 * Returns a reference to the children mbeans of this MBeanProxy object. The
	 * keys are the IDs of each mbean and the values are
	 * the actual Mbean proxy objects.
	 */
	public Map getChildren();

	/**
	 * Null if there is no parent MBean proxy (parent is the root MBean).
	 */
	public GenericMBeanProxy getParent();

}
