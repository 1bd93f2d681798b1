package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.jmx.GenericMBean;

import java.util.Collection;

import javax.management.ObjectName;

/**
 * Instrumentation Manager interface. Among other purposes, it behaves like a
 * factory, returning references to the ApplicationDomainInstrumentation
 * objects.
 * 
 */
public interface InstrumentationManagerMBean extends GenericMBean {

	/**
	 * @param appDomain
	 *            ID of the domain.
	 * @return The object name of the associated ApplicationDomainInstrumentation
	 *         object.
	 */
	public ObjectName getApplicationDomainInstrumentation(String appDomain) ;

	public Collection getAppsInstrumentation();

}
