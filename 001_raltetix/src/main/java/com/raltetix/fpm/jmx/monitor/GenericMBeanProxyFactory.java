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

public class GenericMBeanProxyFactory {
	
	
	public static Object newProxyInstance(
			ObjectName objectName,
			Class mBeanInterface,
			MBeanServerConnection beanServerConnection)
				throws InstanceNotFoundException,	
	    		IOException,
	    		IntrospectionException,
	    		ReflectionException 
	{	
		boolean isNotificationEmitter=mBeanInterface.isAssignableFrom(NotificationEmitter.class);
		Class[] interfaces;
		if(isNotificationEmitter){
			interfaces=new Class[]{mBeanInterface,NotificationEmitter.class,LocalMBeanProxy.class};
		}else{
			interfaces=new Class[]{mBeanInterface,LocalMBeanProxy.class};
		}						
		
		GenericMBeanProxyHandler invocationHandler=new GenericMBeanProxyHandler(beanServerConnection,objectName);
		Object newProxyInstance = Proxy.newProxyInstance(mBeanInterface.getClassLoader(),
			interfaces,
			invocationHandler);
		
		LocalMBeanProxy proxyInstance=(LocalMBeanProxy)newProxyInstance;
		invocationHandler.setProxy(proxyInstance);
		return newProxyInstance;
	}

	public static Object newProxyInstance(ObjectInstance objectInstance,
				MBeanServerConnection beanServerConnection) 
						throws InstanceNotFoundException,	
								IOException, ClassNotFoundException, IntrospectionException, ReflectionException {
		Class mbeanClass = Class.forName(objectInstance.getClassName());
		return newProxyInstance(objectInstance.getObjectName(),mbeanClass,beanServerConnection);
	}
		

}
