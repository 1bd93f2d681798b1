package com.raltetix.utils.beans;

/**
 * Implemented by beans whose parameters can be flagged as configurable at runtime.
 */
public interface BeanWithRuntimeConfigurableParams {
	public boolean isRuntimeConfigurable(String parametername);
	public void setRuntimeConfigurable(String parametername, boolean isRuntimeConfigurable);
}
