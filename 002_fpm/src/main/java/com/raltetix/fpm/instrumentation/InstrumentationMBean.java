package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.jmx.GenericMBean;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * Mbean for the objects that store the instrumentation state (instruments
 * installed) on an associated FPM object ( application domain, event producer,
 * node..)
 */
public interface InstrumentationMBean extends Serializable, GenericMBean {

	/**
	 * Adds an instrumentation object to the instrumented object.
	 * 
	 * @param instrumentClassName
	 *            Fully qualified name of the class that implements the
	 *            instrumentation object.
	 * @param configuration
	 *            The configuration string to be passed to the init() method of
	 *            the Instrument object.
	 * 
	 * @throws Exception
	 */
	public void addInstrument(String instrumentClassName, String configuration) throws Exception;

	/**
	 * Returns the ID of the object on which this instrumentation applies
	 * 
	 * @return The ID of the object on which this instrumentation applies. For
	 *         instance, to get the ID of a Node object, this method
	 *         will return the name of the node.
	 */
	public String getInstrumentedObjectId();

	/**
	 * Returns the fully qualified class name of the associated object.
	 * 
	 * @return the fully qualified class name of the associated object. For
	 *         instance, in the case of a NodeInstrumentation object, this field
	 *         will have a value such as
	 *         com.raltetix.fpm.nodes.Node.
	 */
	public String getInstrumentedObjectType();

	/**
	 * @return The ObjectName of the instrumented object.
	 */
	public ObjectName getInstrumentedObjectName();

	/**
	 * @return The ObjectNames of the objects that represent the available
	 *         instruments for this object.
	 */
	public ObjectName[] getInstrumentsObjectNames();

	/**
	 * Gets information about the total overhead in the execution time measured for
	 * all the instrumentation
	 * agents of this object. Since most of the instrumentation code executes
	 * before or after the
	 * associated process, this will be the total amount of the additional time
	 * spent in instrumentation code.
	 */
	public long getTotalInstrumentationOverhead();

	/**
	 * @return Maximum execution time for a instrumentation object
	 */
	public long getMaxInstrumentationOverhead();

	/**
	 * @return Minimum execution time for a single calls for
	 *         instrumentation agents associated to the instrumented object.
	 */
	public long getMinInstrumentationOverhead();

	/**
	 * @return Average execution time previous to the call of an instrumented
	 *         object.
	 */
	public double getAverageInstrumentationOverhead();

	/**
	 * Resets the overhead measurements (application startup time, node lifecycle
	 * times, event polling times, ...).
	 */
	public void resetInstrumentationOverheadMeasures();

}
