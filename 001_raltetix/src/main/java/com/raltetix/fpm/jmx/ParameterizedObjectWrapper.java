/*
 * Base for JMX wrappers that come with a child configuration MBean exposing the same wrapped
 * object's bean properties. The child uses the enclosing wrapper's object name as its parent, and
 * its id and type name are both fixed to "configuration".
 */
package com.raltetix.fpm.jmx;

import javax.management.ObjectName;

public abstract class ParameterizedObjectWrapper<T> extends GenericObjectWrapper<T> implements GenericMBean {
	
	/**
	 * The initializer runs after the superclass constructor has stored the instance, so the inner
	 * MBean's constructor can read it.
	 */
	protected ConfigurationMBean configurationMBean_ = new ConfigurationMBean();
	
	protected ParameterizedObjectWrapper(T instance) {
		super(instance);
	}

	public ConfigurationMBean getConfigurationMBean() {
		return configurationMBean_;
	}

	class ConfigurationMBean extends ParameterizedObjectDynamicMBean<T> implements GenericMBean {
	
		public ConfigurationMBean() {
			super(ParameterizedObjectWrapper.this.getInstance());
		}

		public String getId() {
			return "configuration";
		}

		public ObjectName getParentObjectName() {
			// The parent name is built from the enclosing wrapper, which places this MBean beneath
			// it.
			return MBeanManager.getInstance().createObjectName(ParameterizedObjectWrapper.this);
		}

		public String getTypeName() {
			return "configuration";
		}
		
	}
	
}
