/*
 * Exposes the bean properties of a wrapped object as JMX attributes. Metadata is built once from a
 * BeanInspector scan of the instance's class. Reads and writes go through BeanUtils, and each
 * successful write is also passed to the RuntimeConfigurationManager. Whether an attribute can be
 * written depends on the instance implementing BeanWithRuntimeConfigurableParams and approving
 * that property name.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.admin.config.RuntimeConfigurationManager;
import com.raltetix.utils.beans.BeanInspector;
import com.raltetix.utils.beans.BeanUtils;
import com.raltetix.utils.beans.BeanWithRuntimeConfigurableParams;

import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * Dynamic MBean exposing the bean properties of a wrapped object as attributes.
 * 
 */
public class ParameterizedObjectDynamicMBean<T> extends GenericObjectWrapper<T> implements DynamicMBean {

	private static final Logger logger_ = Logger.getLogger(ParameterizedObjectDynamicMBean.class);
	
	private BeanInspector beanInspector_;
	/**
	 * Null until the first getMBeanInfo call, then reused on every later call, so the class is
	 * scanned only once per wrapper.
	 */
	private MBeanInfo beanInfo_;

	public ParameterizedObjectDynamicMBean(T instance) {
		super(instance);
	}

	public Object getAttribute(String property) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// The property is read by name directly and is not checked against the published
		// MBeanInfo.
		return BeanUtils.getBeanPropertyValue(getInstance(), property);
	}

	public AttributeList getAttributes(String[] properties) {
		AttributeList result = new AttributeList();
		for (int i = 0; i < properties.length; i++) {
			try {
				result.add(new Attribute(properties[i], getAttribute(properties[i])));
			} catch (Exception e) {
				logger_.error("error getting property "+properties[i]+" from an instance of "+getInstance().getClass());
			}
		}
		return result;
	}

	public MBeanInfo getMBeanInfo() {
		if (beanInfo_ == null) {
			beanInspector_ = new BeanInspector(getInstance().getClass());
			Map<String, BeanInspector.PropertyDescriptor> properties = beanInspector_.getBeanProperties();
			MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[properties.size()];
			int i = 0;
			for (BeanInspector.PropertyDescriptor property : properties.values()) {
				// If the instance does not implement the interface, every attribute is published
				// as read-only.
				boolean isSettable = false;
				if (getInstance() instanceof BeanWithRuntimeConfigurableParams) {
					isSettable = ((BeanWithRuntimeConfigurableParams) getInstance()).isRuntimeConfigurable(property.getName());
				}
				// The last flag marks properties whose getter starts with "is", as JMX expects for
				// boolean attributes.
				attributes[i++] = new MBeanAttributeInfo(
						property.getName(), property.getType().getCanonicalName(), property.getDescription(),
						true, isSettable, property.getGetterPrefix().equals("is"));
			}
			// No constructors, operations or notifications are declared, which matches invoke
			// below returning null for any name.
			beanInfo_ = new MBeanInfo(getInstance().getClass().getCanonicalName(),
								getDescription(), attributes, null, null, null);
		}
		return beanInfo_;
	}

	/**
	 * Subclasses may override this to describe the MBean; the default is empty.
	 */
	protected String getDescription() {
		return "";
	}
	
	public Object invoke(String name, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return null;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// The check runs only for instances that implement the interface; other instances accept a
		// write to any property.
		if (getInstance() instanceof BeanWithRuntimeConfigurableParams) {
			BeanWithRuntimeConfigurableParams instance = (BeanWithRuntimeConfigurableParams) getInstance();
			if (!instance.isRuntimeConfigurable(attribute.getName())) {
				throw new UnsupportedOperationException("Attribute " + attribute.getName() + " cannot be set at runtime");
			}
		}
		BeanUtils.setBeanPropertyValue(getInstance(), attribute.getName(), attribute.getValue());
		// The value is recorded with the configuration manager only after the property write has
		// returned, so a write that throws is not recorded.
		RuntimeConfigurationManager.getInstance().setParameterValue(getInstance(), attribute.getName(), attribute.getValue());
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// A null list gives an empty result instead of failing.
		if (attributes == null) return new AttributeList();
		AttributeList result = new AttributeList(attributes.size());
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			try {
				setAttribute(attribute);
			} catch (Exception e) {
				// A failed write is logged and the loop goes on to the next attribute.
				logger_.error("Error setting attribute '" + attribute.getName() + "'", e);
			}
			// The value read back after the attempt is reported, so a rejected write shows the
			// unchanged current value.
			result.add(new Attribute(attribute.getName(), BeanUtils.getBeanPropertyValue(getInstance(), attribute.getName())));
		}
		return result;
	}
	
}
