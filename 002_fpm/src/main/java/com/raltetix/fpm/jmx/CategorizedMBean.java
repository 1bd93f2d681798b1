package com.raltetix.fpm.jmx;

/**
 * Parent interface for the different interfaces of MBeans with category names.
 * Those MBeans will be represented as category nodes on the GUI clients (Swing and Servlet).
 *
 */
public interface CategorizedMBean extends GenericMBean {

	/**
	 * Returns the internal category name
	 */
	public String getCategoryName();

	/**
	 * Returns the human readable category name
	 */
	public String getCategoryDisplayName();

}
