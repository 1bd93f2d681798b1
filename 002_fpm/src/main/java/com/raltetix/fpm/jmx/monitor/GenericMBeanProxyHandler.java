/*
 * Lets a dynamic proxy stand in for a remote MBean, answering some calls locally and sending the
 * rest over JMX. The factory creates this handler, builds the proxy and then calls setProxy, which
 * wraps the proxy in a GenericMBeanProxyImpl holding parent, children and an attribute cache.
 * Until setProxy runs, proxy_ is null, so invoke needs it to have been called first.
 */
package com.raltetix.fpm.jmx.monitor;

import com.raltetix.fpm.jmx.GenericMBean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.lang.StringUtils;

public class GenericMBeanProxyHandler extends MBeanServerInvocationHandler
		implements NotificationListener
{

	public GenericMBeanProxyHandler(MBeanServerConnection connection, ObjectName objectName)
            throws InstanceNotFoundException, IOException, IntrospectionException,
            ReflectionException {
		super(connection, objectName);

		// The handler only subscribes when the remote MBean emits notifications; otherwise the
		// cache holds only values set elsewhere, such as the id stored by
		// GenericMBeanProxyMap.put.
		if (connection.isInstanceOf(objectName, NotificationEmitter.class.getName()))
		{
			connection.addNotificationListener(objectName, this, null, null);
		}
		objectName_ = objectName;
		beanInfo_ = connection.getMBeanInfo(objectName);
	}

	public void handleNotification(Notification notification, Object handBack)
	{
		// Only attribute change notifications are handled; they update the local cache.
		if (notification instanceof AttributeChangeNotification)
		{
			AttributeChangeNotification notif = (AttributeChangeNotification) notification;
			// A notification can arrive between subscription in the constructor and setProxy; it
			// is dropped then.
			if (proxy_ != null)
			{
				proxy_.setCachedAttribute(notif.getAttributeName(), notif.getNewValue());
			}
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Class declaringClass = method.getDeclaringClass();
		if (declaringClass == LocalMBeanProxy.class
				|| declaringClass == GenericMBeanProxy.class
				|| declaringClass == Object.class)
		{
			// Methods of these interfaces and of Object, such as getChildren or hashCode, run on
			// the local wrapper and never reach the remote MBean.
			return method.invoke(proxy_, args);
		}
		else
		{
			Matcher matcher = getterPattern_.matcher(method.getName());
			if (matcher.matches())
			{
				// For example, getId gives group "Id" and key "id", and isBusy gives "busy".
				String attrName = StringUtils.uncapitalize(matcher.group(2));
				if (proxy_.hasCachedAttribute(attrName))
				{
					return proxy_.getCachedAttribute(attrName);
				}
			}
			// Anything not cached, including non-getters, is sent to the remote MBean.
			return super.invoke(proxy, method, args);
		}
	}

	/**
	 * Wraps the given proxy object in a GenericMBeanProxyImpl that keeps the
	 * local state (parent, children and cached attributes) of the proxy.
	 */
	void setProxy(GenericMBean genericMBeanProxy)
	{
		proxy_ = new GenericMBeanProxyImpl(genericMBeanProxy, objectName_, beanInfo_);
	}

	private LocalMBeanProxy proxy_;

	private ObjectName objectName_;

	private MBeanInfo beanInfo_;

	private static Pattern getterPattern_ = Pattern.compile("(get|is)([A-Z].*)");

}
