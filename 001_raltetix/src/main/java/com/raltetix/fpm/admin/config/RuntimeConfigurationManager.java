/*
 * Lazily created singleton that converts parameter values to and from strings through
 * ConfigurationHelper and hands them to a pluggable store manager. The store manager must be set
 * before any get or set call, or the null field throws NullPointerException.
 */
package com.raltetix.fpm.admin.config;

import java.text.ParseException;

/**
 * This class handles the configuration of business processes, nodes,
 * event producers and application domains at runtime. <br>
 * It relies on the {@link RuntimeConfigurationStoreManager} class
 * to save changes.
 */
public class RuntimeConfigurationManager {
	private static RuntimeConfigurationManager instance;
	
	private RuntimeConfigurationStoreManager configurationStoreManager_;
	
	private RuntimeConfigurationManager() {}
	
	
	public static synchronized RuntimeConfigurationManager getInstance() {
		if (instance == null) {
			instance = new RuntimeConfigurationManager();
		}
		return instance;
	}
	
	/**
	 * Makes clone public but always failing, so the single instance can't be copied.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	
	
	/**
	 * The runtime class of the default chooses the parse target, and String is used when the
	 * default is null. A missing stored value returns the default without parsing, and a null
	 * parse result also falls back to it. With a default of Integer 5 and nothing stored, the
	 * result is 5.
	 */
	public <T> T getParameterValue(Object parameterizedObject, String parameterName, T defaultValue) throws ParseException {
		String parameterValue = configurationStoreManager_.getParameterValue(parameterizedObject, parameterName);
		if (parameterValue == null) return defaultValue;
		T value = ConfigurationHelper.parseString(parameterValue, (Class<T>)(defaultValue == null ? String.class : defaultValue.getClass()));
		return value != null ? value : defaultValue;
	}
	
	public void setParameterValue(Object parameterizedObject, String parameterName, Object value) {
		configurationStoreManager_.setParameterValue(parameterizedObject, parameterName, ConfigurationHelper.toString(value));
	}


	public RuntimeConfigurationStoreManager getConfigurationStoreManager() {
		return configurationStoreManager_;
	}


	public void setConfigurationStoreManager(RuntimeConfigurationStoreManager configurationStoreManager) {
		this.configurationStoreManager_ = configurationStoreManager;
	}
	

	
	
}
