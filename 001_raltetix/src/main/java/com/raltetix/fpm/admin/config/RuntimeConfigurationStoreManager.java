/*
 * Contract for reading and writing a named parameter's string value, keyed by the object owning
 * it.
 */
package com.raltetix.fpm.admin.config;

public interface RuntimeConfigurationStoreManager {

	public String getParameterValue(Object parameterizedObject, String parameterName);
	public void setParameterValue(Object parameterizedObject, String parameterName, String value);
}
