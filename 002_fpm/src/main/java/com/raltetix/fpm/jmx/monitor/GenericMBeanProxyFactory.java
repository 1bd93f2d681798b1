package com.raltetix.fpm.jmx.monitor;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationEmitter;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Factory for the MBeanProxy objects (based on an InvocationHandler).
 */
public class GenericMBeanProxyFactory {

	/**
	 * Creates a new Proxy object for the associated FPM MBean object.
	 * 
	 * @param objectName
	 *            ObjectName of the registered MBean for which we want to create a
	 *            proxy object.
	 * @param mbeanInterface
	 *            Interface of the MBean to proxy.
	 * @param connection
	 *            - Connection ( contains a reference to the JMX server where the
	 *            MBean object is registered).
	 */
	public static Object newProxyInstance(ObjectName objectName, Class mbeanInterface,
			MBeanServerConnection connection) throws InstanceNotFoundException, IOException,
            IntrospectionException, ReflectionException
	{
		// NotificationEmitter is added to the proxy only when the MBean interface extends it;
		// other proxies expose only the interface and LocalMBeanProxy.
		boolean supportsNotifications = NotificationEmitter.class.isAssignableFrom(mbeanInterface);

		Class[] interfaces;
		if (supportsNotifications)
		{
			interfaces = new Class[]
			{
				mbeanInterface,
				NotificationEmitter.class,
				LocalMBeanProxy.class
			};
		}
		else
		{
			interfaces = new Class[]
			{
				mbeanInterface,
				LocalMBeanProxy.class
			};
		}
		// The handler must exist before the proxy. Until setProxy runs, its proxy_ is null, so any
		// notification received in that window is dropped.
		GenericMBeanProxyHandler invocationHandler = new GenericMBeanProxyHandler(connection,
				objectName);
		// Proxy requires every listed interface, LocalMBeanProxy included, to be visible through
		// the MBean interface's class loader.
		Object proxyObject = Proxy.newProxyInstance(mbeanInterface.getClassLoader(), interfaces,
				invocationHandler);
		// Set the proxy object created on the invocation handler.
		// This reference is necessary for the notification handling code.
		invocationHandler.setProxy((LocalMBeanProxy) proxyObject);
		return proxyObject;
	}

	/**
	 * Variation of the method above, now using the ObjectInstance object instead of
	 * the ObjectName and the Class parameters.
	 * 
	 * @param objectInstance
	 *            ObjectInstance of the registered MBean for which we want to create
	 *            a proxy object.
	 * @param connection
	 *            - Connection ( contains a reference to the JMX server where the
	 *            MBean object is registered).
	 */
	public static Object newProxyInstance(ObjectInstance objectInstance,
			MBeanServerConnection connection) throws InstanceNotFoundException, IOException,
            ClassNotFoundException, IntrospectionException, ReflectionException
	{
		// The class named by the ObjectInstance must be loadable in this JVM. For a class such as
		// com.x.Foo, the lookup falls back to com.x.FooMBean.
		Class mbeanInterface = Class.forName(objectInstance.getClassName());
		if (!mbeanInterface.isInterface())
			// a standard MBean's class implements the interface named after it
			mbeanInterface = Class.forName(objectInstance.getClassName() + "MBean");
		return newProxyInstance(objectInstance.getObjectName(), mbeanInterface, connection);
	}

}
