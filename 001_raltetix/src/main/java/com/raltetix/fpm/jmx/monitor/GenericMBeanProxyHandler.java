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

public class GenericMBeanProxyHandler extends MBeanServerInvocationHandler implements NotificationListener {

	private static Pattern getterPattern_=Pattern.compile( "(get|is)([A-Z].*)" );		
	private LocalMBeanProxy proxy_;
	private ObjectName objectName_;
	private MBeanInfo beanInfo_;

public GenericMBeanProxyHandler(MBeanServerConnection connection, ObjectName objectName)
			throws InstanceNotFoundException,
					IOException, IntrospectionException, ReflectionException {
		super(connection, objectName);				
		if (connection.isInstanceOf(objectName,NotificationEmitter.class.getName())){
			connection.addNotificationListener(objectName, this, null,null);
		}
		objectName_=objectName;
		beanInfo_=connection.getMBeanInfo(objectName);
	}

	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof AttributeChangeNotification) {
			AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			acn.getSource();
			if(proxy_!=null){
				proxy_.setCachedAttribute(acn.getAttributeName(),acn.getNewValue());
			}
		}

	}
	
	
	@Override
	public Object invoke(Object proxy, Method method,Object[] args) throws Throwable{
		
		Class declaringClass = method.getDeclaringClass();
		if(declaringClass==LocalMBeanProxy.class || 
						declaringClass==GenericMBeanProxy.class || 
							declaringClass==Object.class){
			return method.invoke(proxy_,args);
		}else{
			//checking if it is a getter call
			//and if we have a local cached value.
			Matcher matcher = getterPattern_.matcher(method.getName());
			if(matcher.matches()){				
				String attributeName = StringUtils.uncapitalize(matcher.group(2));
				if(proxy_.hasCachedAttribute(attributeName)){
					return proxy_.getCachedAttribute(attributeName);
				}
			}
			return super.invoke(proxy, method, args);
		}
		
	}
	
	void setProxy(GenericMBean proxy){
		proxy_=new GenericMBeanProxyImpl(proxy,objectName_,beanInfo_);		
	}

	
}
