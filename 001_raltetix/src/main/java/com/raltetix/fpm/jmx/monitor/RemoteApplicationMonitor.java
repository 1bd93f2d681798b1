package com.raltetix.fpm.jmx.monitor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class RemoteApplicationMonitor {

	
	private static final Logger logger=Logger.getLogger(RemoteApplicationMonitor.class);
	
	private String host_;
	private int port_;
	private String username_;
	private String password_;
	private String domain_;
	
	private GenericMBeanProxyMap managedBeans_;
	//For Unmodifiable view
	private Map unmodifiableMap_;
	
	private MBeanServerConnection beanServerConnection_;
	private boolean connected_=false;
	private boolean running_=false;
	private List connectionEventsListener_=new LinkedList();
	private Thread pollerThread_;
	private JMXConnector jmxConnector_;

	
	public RemoteApplicationMonitor(String host,int port, String username, String password, String domain){
		host_=host;
		port_=port;
		username_=username;
		password_=password;
		domain_=domain;
		managedBeans_=new GenericMBeanProxyMap(domain_);
		unmodifiableMap_ = Collections.unmodifiableMap(managedBeans_);
	}
	
	public synchronized void start(){
		if(running_)
			return;
		running_=true;
		pollerThread_ = new Thread(new ConnectionPoller(),"Jmx connection poller "+domain_);
		pollerThread_.start();
	}
	
	
	public synchronized void startAndWaitForConnection(){
		start();
		try {
			pollerThread_.join();
		} catch (InterruptedException e) {
			logger.warn("Interrupted while waiting to connect", e);
		}
	}

	
	public MBeanServerConnection getBeanServerConnection(){
		return beanServerConnection_;
	}
	
	public Map getManagedBeans(){
		return unmodifiableMap_;
	}
	
	public boolean isConnected(){
		return connected_;
	}
	
	public synchronized boolean isRunning(){
		return running_;
	}
	
	public synchronized void terminate(){
		if(!running_)
			return;
		running_=false;
		if(connected_){
			try {
				jmxConnector_.close();
			} catch (IOException e) {
				logger.warn("An error occurred closing JMX connection",e);
				for (Iterator listeners = connectionEventsListener_.iterator(); listeners.hasNext();) {
					ConnectionEventsListener listener=(ConnectionEventsListener) listeners.next();
					listener.onErrorDuringConnectionClose(this, e);
				}
			}
			connected_=false;
		}
		for (Iterator listeners = connectionEventsListener_.iterator(); listeners.hasNext();) {
			ConnectionEventsListener listener=(ConnectionEventsListener) listeners.next();
			listener.onTerminate(this);
		}
	} 
	
	private void initConnection() 
						throws MalformedURLException, IOException, MalformedObjectNameException, InstanceNotFoundException {
							
							JMXServiceURL url;
							url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+
									host_+":"+port_+"/jmxrmi");
							Map credential=new HashMap();					
							String[] credentials=new String[]{username_,password_};		
							credential.put(JMXConnector.CREDENTIALS, credentials);
							jmxConnector_ = JMXConnectorFactory.connect(url,credential);							
							beanServerConnection_ = jmxConnector_.getMBeanServerConnection();
							
							ConnectionNotificationsHandler connectionNotificationsHandler = new ConnectionNotificationsHandler();
							jmxConnector_.addConnectionNotificationListener(connectionNotificationsHandler,null,null);	
							ObjectName mBeanServerDelegate=new ObjectName("JMImplementation:type=MBeanServerDelegate");
							beanServerConnection_.addNotificationListener(mBeanServerDelegate, connectionNotificationsHandler, null,jmxConnector_);
							ObjectName domainName=new ObjectName(domain_+":*");
							Set mBeans = beanServerConnection_.queryMBeans(domainName,null);
					    
							managedBeans_.clear();
					    
							for (Iterator i = mBeans.iterator(); i.hasNext();) {
								ObjectInstance objectInstance=(ObjectInstance)i.next();
								
								try {
									Object proxy=GenericMBeanProxyFactory.newProxyInstance(objectInstance, beanServerConnection_);
									LocalMBeanProxy mbean=(LocalMBeanProxy)proxy;
									managedBeans_.put(mbean);
								} catch (Exception e) {
									logger.error("error building mbeans map: error registering mbean with object name: '"+objectInstance.getObjectName()+"'",e);
								} 
							}
					    
							connected_=true;
					    
							for (Iterator listeners = connectionEventsListener_.iterator(); listeners.hasNext();) {
								ConnectionEventsListener listener=(ConnectionEventsListener) listeners.next();
								listener.onConnectionOpen(this);
							}
					}

	private class ConnectionPoller implements Runnable{

		public void run() {
			while(running_){
				try {
					logger.debug("trying to reconnect");
					initConnection();
					return;
				} catch (Exception e) {
					for (Iterator listeners = connectionEventsListener_.iterator(); listeners.hasNext();) {
						ConnectionEventsListener listener=(ConnectionEventsListener) listeners.next();
						listener.onConnectionError(RemoteApplicationMonitor.this,e);
					}
					try {
						synchronized (this) {
							wait(3000);
						}
					} catch (InterruptedException e1) {
						//do nothing
					}
				} 
			}
		}	
		
	}
	
	private class ConnectionNotificationsHandler implements NotificationListener{

	
		public void handleNotification(Notification notification, Object handback) {
			if(		(notification.getType().equals("jmx.remote.connection.failed") || 
					notification.getType().equals("jmx.remote.connection.closed"))
							&& !pollerThread_.isAlive()){
				connected_=false;
				for (Iterator listeners = connectionEventsListener_.iterator(); listeners.hasNext();) {
					ConnectionEventsListener listener=(ConnectionEventsListener) listeners.next();
					listener.onConnectionClose(RemoteApplicationMonitor.this,notification);
				}
				
				managedBeans_.clear();
				
				pollerThread_ = new Thread(new ConnectionPoller(),"Jmx connection poller "+domain_);
				pollerThread_.start();
			}else if(notification instanceof MBeanServerNotification){
				MBeanServerNotification serverNotification = (MBeanServerNotification) notification;
				ObjectName beanName = serverNotification.getMBeanName();
				ObjectInstance objectInstance;
				try {
					LocalMBeanProxy mbean;
					if(notification.getType().equals("JMX.mbean.registered")){
						objectInstance = getBeanServerConnection().getObjectInstance(beanName);
						Object proxy=GenericMBeanProxyFactory.newProxyInstance(objectInstance, beanServerConnection_);
						mbean=(LocalMBeanProxy)proxy;
						managedBeans_.put(mbean);
					}else if(notification.getType().equals("JMX.mbean.unregistered")){
						managedBeans_.remove(beanName);
					}
				} catch (Exception e) {
					logger.error("Unable to manage notification",e);
				}
			}
			
			logger.debug(notification);
		}

	
	}
	
	public void addConnectionEventsListener(ConnectionEventsListener listener){
		connectionEventsListener_.add(listener);
	}
	
	public void removeConnectionEventsListener(ConnectionEventsListener listener){
		connectionEventsListener_.remove(listener);
	}

	public GenericMBeanProxy getRootMBean(){
		return managedBeans_.getRootMBean();
	}

	public String getDomain() {
		return domain_;
	}

	public String getHost() {
		return host_;
	}

	public int getPort() {
		return port_;
	}
}
