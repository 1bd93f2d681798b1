package com.raltetix.fpm.jmx.monitor;

/**
 * Interface for a local proxy mbean.
 * The methods declared in this interface are meant to be called from the inner code of
 * the GenericMBeanProxy handler implementation
 * (helper methods for parent-children management and cache access methods).
 */
interface LocalMBeanProxy extends GenericMBeanProxy
{

	public void setParent(GenericMBeanProxy parent);

	/**
	 * Adds one of the children from this mbean proxy object.
	 */
	public void addChild(LocalMBeanProxy mbean);

	/**
	 * Removes one of the children from this mbean proxy object.
	 */
	public void removeChild(LocalMBeanProxy mbean);

	public void setCachedAttribute(String name, Object value);

	public boolean hasCachedAttribute(String name);

	public Object getCachedAttribute(String name);

}
