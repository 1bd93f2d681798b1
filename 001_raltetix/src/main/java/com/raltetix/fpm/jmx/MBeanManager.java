package com.raltetix.fpm.jmx;

import com.raltetix.fpm.ExecutionContext;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import net.sf.cglib.proxy.Enhancer;

import org.apache.log4j.Logger;

/**
 * 
 * Implements a class to manage JMX.
 * 
 * Automatically starts a JMX HTML adapter if jmx.html.enabled is set to true.
 * If the adaptor is enabled other parameters are jmx.html.name which is the name of the adaptor registered with
 * the JMX server and jmx.html.port which is the HTTP port on which it will be hosted. 
 * 
 */
public class MBeanManager {
	
	/**
	 * Port used when jmx.html.port is unset or not an integer, since Integer.getInteger returns
	 * null in both cases.
	 */
	public static final int JMX_HTML_PORT_DEFAULT = 8000; 

	public static final String JMX_HTML_PORT_VM_ARG = "jmx.html.port"; 

	public static final String JMX_HTML_NAME_DEFAULT = "htmlAgent";
	
	public static final String JMX_HTML_NAME_VM_ARG = "jmx.html.name";
	/**
	 * System property name to enable/disable HTML adapter 
	 */
	public static final String JMX_HTML_ENABLED_VM_ARG = "jmx.html.enabled";
	
	private static final Logger logger = Logger.getLogger(MBeanManager.class);
	
	private static MBeanManager instance_;
	
	private MBeanServer server_ = ManagementFactory.getPlatformMBeanServer();

	/**
	 * MBean category name for this runtime.
	 * 
	 * It will be the JMX domain name and part of the JMX object name.
	 */
	private String contextName_;

	private ObjectName adapterName_;

	private HtmlAdaptorServer htmlAdapter_;
	
	/**
	 * Lazily creates one shared manager. The first call also starts the HTML adaptor when it is
	 * enabled.
	 */
	public static MBeanManager getInstance() {
		if (instance_ == null) instance_ = new MBeanManager();
		return instance_;
	}

	private MBeanManager() {
		// The adaptor starts only when jmx.html.enabled is exactly "true", ignoring case. Any
		// failure while setting it up is only logged, so the manager still works without the
		// adaptor.
		if (Boolean.getBoolean(JMX_HTML_ENABLED_VM_ARG)) { 
			htmlAdapter_ = new HtmlAdaptorServer();
			try {
				String name = System.getProperty(JMX_HTML_NAME_VM_ARG, JMX_HTML_NAME_DEFAULT); 
				Integer port = Integer.getInteger(JMX_HTML_PORT_VM_ARG);
				if (port == null) port = JMX_HTML_PORT_DEFAULT;
				logger.info("registering html agent view with name '" + name + "' listening on port " + port);
				// With defaults this gives JMXHtmlAgent:name=htmlAgent,port=8000.
				adapterName_ = new ObjectName("JMXHtmlAgent:name=" + name + ",port=" + port);
				htmlAdapter_.setPort(port);
				server_.registerMBean(htmlAdapter_, adapterName_);
				htmlAdapter_.start();			
				logger.info("html agent view succesfully registered");
			} catch (Exception e) {
				logger.warn("an error occurred registering html agent view, it may be " +
						"unavailable", e);
			}
		}
		logger.info("JMX server initialized");
	}	
	
	public void createContext(String contextName) {
		this.contextName_ = contextName;
	}

	/**
	 * Names the JMX domain after the context's declared class. Any failure is logged, not thrown,
	 * and leaves the domain unset.
	 */
	public void createContext(ExecutionContext context) {
		try {
			Class actualDomainClass = context.getClass();
			// A cglib-enhanced class is a generated subclass, so its superclass is the declared
			// class.
			if (Enhancer.isEnhanced(actualDomainClass)) {
				// Get the original class from the cglib proxy
				actualDomainClass = actualDomainClass.getSuperclass();
			}
			createContext(actualDomainClass.getCanonicalName());
		} catch (Throwable exc) {
			logger.error("Unable to create context for jmx naming, jmx control will be unavailable.", exc);
		}
	}
	
	/**
	 * Creates an ObjectName based on domain, parent object name, category and type information.
	 * 
	 * object type name of the JMX object namespace for this MBean (i.e. Source, Node, etc)
	 * 
	 * @return the complete JMX object name
	 */
	public ObjectName createObjectName(GenericMBean instance) {
		StringBuffer buffer = new StringBuffer();
		String type = instance.getTypeName();
		ObjectName parentObjectName = instance.getParentObjectName();
		
		// With a parent, the new properties are appended to the parent's full name, so the child
		// shares its domain. Without one, contextName_ becomes the domain.
		if (parentObjectName != null) {
			buffer.append(parentObjectName);
			buffer.append(',');
		} else {
			buffer.append(contextName_);
			buffer.append(':');
		}

		// For example, parent D:X=bp with category Nodes and id n1 gives D:X=bp,<category
		// key>=Nodes,<type key>=n1. The keys come from JMXUtils and depend on the parent name.
		if (instance instanceof CategorizedMBean) {
			CategorizedMBean categorizedInstance = (CategorizedMBean) instance;
			buffer.append(JMXUtils.getSafePropertyNameForObjectName(parentObjectName, categorizedInstance.getCategoryName()));
			buffer.append('=');
			buffer.append(categorizedInstance.getCategoryDisplayName());
			buffer.append(',');
		}

		buffer.append(JMXUtils.getSafePropertyNameForObjectName(parentObjectName, type));
		buffer.append('=');
		buffer.append(instance.getId());
		try {
			return new ObjectName(buffer.toString());
		} catch (MalformedObjectNameException e) {
			logger.warn("Unable to create object name " + buffer.toString(), e);
			// Callers treat null as "no name": registration logs it and unregistration does
			// nothing.
			return null;
		}
	}	
	
	public void registerMBean(GenericMBean instance) {
		try {
			ObjectName objectName = createObjectName(instance);
			if (objectName != null) {
				
				// A DynamicMBean is registered as it is. Any other instance is wrapped first.
				// Registration failures are logged, not thrown.
				if (instance instanceof DynamicMBean) {
					server_.registerMBean(instance , objectName);
				} else {
					server_.registerMBean(JMXUtils.createStandardMBean(instance), objectName);
				}
			} else {
				logger.error("registerMBean(Object, String, String), object name was null");
			}
		} catch (InstanceAlreadyExistsException e) {
			logger.error("registerMBean(Object, String, String)", e);
		} catch (MBeanRegistrationException e) {
			logger.error("registerMBean(Object, String, String)", e);
		} catch (NotCompliantMBeanException e) {
			logger.error("registerMBean(Object, String, String)", e);
		}
	}

	public MBeanServer getServer() {
		return server_;
	}

	public ObjectName getObjectNameForMBean(GenericMBean instance) {
		return createObjectName(instance);
	}

	public void unregisterMBean(GenericMBean instance) {
		try {
			ObjectName objectName = getObjectNameForMBean(instance);
			if (objectName == null) {
				return;
			}
			// The ",*" pattern matches this name and every name that extends it, so nested MBeans
			// such as a process's nodes are removed too.
			Set<ObjectName> instances = server_.queryNames(new ObjectName(objectName.toString() + ",*"), null);
			for (ObjectName objectNameToUnregister : instances) {
				server_.unregisterMBean(objectNameToUnregister);
			}
		} catch (InstanceNotFoundException e) {
			logger.error("unregisterMBean(GenericMBean)", e);
		} catch (MBeanRegistrationException e) {
			logger.error("unregisterMBean(GenericMBean)", e);
		} catch (MalformedObjectNameException e) {
			logger.error("unregisterMBean(GenericMBean)", e);
		}
	}
	
	/**
	 * The adaptor is stopped before its MBean is unregistered. Unregister errors are only logged.
	 */
	public void shutdown() {
		if (htmlAdapter_ != null) {
			htmlAdapter_.stop();
		}
		if (adapterName_ != null) {
			try {
				server_.unregisterMBean(adapterName_);
			} catch (Exception e) {
				logger.error("Unable to unregister JMX HTML adaptor", e);
			}
		}
	}

}
