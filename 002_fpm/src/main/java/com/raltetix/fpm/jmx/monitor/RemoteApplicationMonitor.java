/*
 * Keeps a JMX connection to one remote RMI endpoint and mirrors the MBeans of one domain as
 * proxies in a map. start() launches a poller thread that calls initConnection until it succeeds
 * or the monitor is terminated, waiting 3000 ms after each failure. initConnection connects with
 * the credentials, subscribes one handler to connector and MBeanServerDelegate notifications,
 * fills the map, then sets connected_ and tells listeners. The handler keeps the map in step with
 * bean registrations and, on a failed or closed connection, clears it and starts a new poller.
 * terminate() clears running_, which stops polling, and closes the connector.
 */
package com.raltetix.fpm.jmx.monitor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class RemoteApplicationMonitor {

	private static final Logger logger = Logger
			.getLogger(RemoteApplicationMonitor.class);
	private String host_;

	private int port_;

	private String username_;

	private String password_;

	private String domain_;

	private GenericMBeanProxyMap managedBeans_;

	private MBeanServerConnection beanServerConnection_;

	/**
	 * Volatile because isConnected and the handler read it without the lock; it turns true only
	 * after the map is filled and the monitor is still running.
	 */
	private volatile boolean connected_ = false;

	/**
	 * Volatile so the poller loop, which reads it without the lock, sees terminate's change.
	 */
	private volatile boolean running_ = false;

	/**
	 * Copy-on-write so listeners can be added or removed while the poller, JMX notification
	 * threads or terminate iterate the list.
	 */
	private List connectionEventsListener_ = new CopyOnWriteArrayList();

	private Thread pollerThread_;

	private JMXConnector jmxConnector_;

	/**
	 * Read-only view over managedBeans_: callers see every later put, remove and clear but cannot
	 * change the map themselves.
	 */
	private Map unmodifiableMap_;

	public RemoteApplicationMonitor(String host, int port, String username,
			String password, String domain) {
		host_ = host;
		port_ = port;
		username_ = username;
		password_ = password;
		domain_ = domain;
		managedBeans_ = new GenericMBeanProxyMap(domain_);
		unmodifiableMap_ = Collections.unmodifiableMap(managedBeans_);
	}

	/**
	 * A second call while running does nothing; after terminate, a new call starts a fresh poller.
	 */
	public synchronized void start() {
		if (running_)
			return;
		running_ = true;
		pollerThread_ = new Thread(new ConnectionPoller(), new StringBuffer(
				"Jmx connection poller ").append(domain_).toString());
		pollerThread_.start();
	}

	/**
	 * The join returns once the poller ends, either after a successful connection or after
	 * terminate clears running_, so returning does not prove the monitor is connected.
	 */
	public void startAndWaitForConnection() {
		start();
		try {
			pollerThread_.join();
		} catch (InterruptedException e) {
			logger.warn("Interrupted while waiting to connect", e);
		}
	}

	public boolean isConnected() {
		return connected_;
	}

	public synchronized boolean isRunning() {
		return running_;
	}

	/**
	 * running_ is cleared first so a poller that is still connecting drops its connection in
	 * initConnection's locked check.
	 */
	public synchronized void terminate() {
		if (!running_)
			return;
		running_ = false;
		if (connected_) {
			try {
				// If closing raises a CLOSED notification, the poller the handler then starts
				// exits at once because running_ is already false.
				jmxConnector_.close();
			} catch (IOException e) {
				logger.warn("An error occurred closing JMX connection", e);
				for (Iterator iter = connectionEventsListener_.iterator(); iter
						.hasNext();) {
					ConnectionEventsListener listener = (ConnectionEventsListener) iter
							.next();
					listener.onErrorDuringConnectionClose(this, e);
				}
			}
			// Reset even when close failed, after listeners got onErrorDuringConnectionClose.
			connected_ = false;
		}
		for (Iterator iter = connectionEventsListener_.iterator(); iter
				.hasNext();) {
			ConnectionEventsListener listener = (ConnectionEventsListener) iter
					.next();
			listener.onTerminate(this);
		}

	}

	private void initConnection() throws MalformedURLException, IOException,
			MalformedObjectNameException, InstanceNotFoundException {
		JMXServiceURL url = new JMXServiceURL(new StringBuffer(
				"service:jmx:rmi:///jndi/rmi://").append(host_).append(":")
				.append(port_).append("/jmxrmi").toString());
		Map credential = new HashMap();
		credential.put(JMXConnector.CREDENTIALS, new String[] { username_,
				password_ });
		jmxConnector_ = JMXConnectorFactory.connect(url, credential);
		beanServerConnection_ = jmxConnector_.getMBeanServerConnection();
		// One handler serves connector state changes and delegate registration events; the
		// connector passed as handback is not read by it.
		ConnectionNotificationsHandler connectionNotificationsHandler = new ConnectionNotificationsHandler();
		jmxConnector_.addConnectionNotificationListener(
				connectionNotificationsHandler, null, null);
		ObjectName mBeanServerDelegate = new ObjectName(
				"JMImplementation:type=MBeanServerDelegate");
		beanServerConnection_.addNotificationListener(mBeanServerDelegate,
				connectionNotificationsHandler, null, jmxConnector_);
		// For domain "app" the pattern is "app:*", matching every MBean in that domain.
		ObjectName domainName = new ObjectName(new StringBuffer().append(
				domain_).append(":*").toString());
		Set mBeans = beanServerConnection_.queryMBeans(domainName, null);
		// Cleared so beans from an earlier connection do not linger; a bean whose proxy cannot be
		// built is logged and skipped, so the map may be partial.
		managedBeans_.clear();
		for (Iterator i = mBeans.iterator(); i.hasNext();) {
			ObjectInstance objectInstance = (ObjectInstance) i.next();
			try {
				LocalMBeanProxy mbean = (LocalMBeanProxy) GenericMBeanProxyFactory
						.newProxyInstance(objectInstance, beanServerConnection_);
				managedBeans_.put(mbean);
			} catch (Exception e) {
				logger
						.error(
								new StringBuffer(
										"error building mbeans map: error registering mbean with object name: '")
										.append(objectInstance.getObjectName())
										.append("'").toString(), e);
			}

		}
		// Sharing terminate's lock means either terminate sees connected_ true and closes the
		// connector, or this block sees running_ false and closes it.
		synchronized (this) {
			if (!running_) {
				// terminated while connecting: the connection is not kept
				jmxConnector_.close();
				return;
			}
			connected_ = true;
		}
		for (Iterator iter = connectionEventsListener_.iterator(); iter
				.hasNext();) {
			ConnectionEventsListener listener = (ConnectionEventsListener) iter
					.next();
			listener.onConnectionOpen(this);
		}
	}

	public void addConnectionEventsListener(ConnectionEventsListener listener) {
		connectionEventsListener_.add(listener);
	}

	public void removeConnectionEventsListener(
			ConnectionEventsListener listener) {
		connectionEventsListener_.remove(listener);
	}

	public MBeanServerConnection getBeanServerConnection() {
		return beanServerConnection_;
	}

	public Map getManagedBeans() {
		return unmodifiableMap_;
	}

	public GenericMBeanProxy getRootMBean() {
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

	private class ConnectionPoller implements Runnable {
		public void run() {
			// Ends after the first initConnection that returns, whether it connected or discarded
			// the connection, or once running_ is false.
			while (running_)
				try {
					logger.debug("trying to reconnect");
					initConnection();
					break;
				} catch (Exception e) {
					if (jmxConnector_ != null && !connected_) {
						// a connection opened before the failure is closed before the next try
						try {
							jmxConnector_.close();
						} catch (IOException exc) {
							logger.warn("An error occurred closing JMX connection", exc);
						}
					}
					// Each failed attempt, with its exception, reaches every listener as
					// onConnectionError.
					for (Iterator iter = connectionEventsListener_.iterator(); iter
							.hasNext();) {
						ConnectionEventsListener listener = (ConnectionEventsListener) iter
								.next();
						listener.onConnectionError(
								RemoteApplicationMonitor.this, e);
					}
					try {
						// Waits on the poller object, which nothing here notifies, so each retry
						// is delayed up to 3000 ms; an interrupt is ignored and the loop re-checks
						// running_.
						synchronized (this) {
							wait(3000);
						}
					} catch (InterruptedException e1) {
					}
				}
		}
	}

	private class ConnectionNotificationsHandler implements
			NotificationListener {
		public void handleNotification(Notification notification, Object handback) {
			if (notification.getType().equals(
					JMXConnectionNotification.FAILED)
					|| notification.getType().equals(
							JMXConnectionNotification.CLOSED)) {
				// A poller that is still alive keeps retrying on its own, so a second poller is
				// not started.
				if (!pollerThread_.isAlive()) {
					connected_ = false;
					for (Iterator iter = connectionEventsListener_.iterator(); iter
							.hasNext();) {
						ConnectionEventsListener listener = (ConnectionEventsListener) iter
								.next();
						listener.onConnectionClose(
								RemoteApplicationMonitor.this, notification);
					}
					// Listeners are told before the clear, so they still see the old beans in
					// onConnectionClose.
					managedBeans_.clear();
					pollerThread_ = new Thread(new ConnectionPoller(),
							new StringBuffer("Jmx connection poller ").append(
									domain_).toString());
					pollerThread_.start();
				}
			} else if (notification instanceof MBeanServerNotification) {
				MBeanServerNotification serverNotification = (MBeanServerNotification) notification;
				ObjectName beanName = serverNotification.getMBeanName();
				try {

					// The delegate listener has no filter, so registrations from any domain reach
					// this branch and are proxied.
					if (notification.getType().equals(
							MBeanServerNotification.REGISTRATION_NOTIFICATION)) {
						// a new bean is available, register it in our map
						ObjectInstance objectInstance = getBeanServerConnection()
								.getObjectInstance(beanName);
						LocalMBeanProxy mbean = (LocalMBeanProxy) GenericMBeanProxyFactory
								.newProxyInstance(objectInstance,
										beanServerConnection_);
						managedBeans_.put(mbean);
					} else if (notification.getType().equals(
							MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
						managedBeans_.remove(beanName);
					}
				} catch (Exception e) {
					logger.error("Unable to manage notification", e);
				}
			}
			// Every notification, handled or not, is logged at debug level.
			logger.debug(notification);
		}
	}

}
