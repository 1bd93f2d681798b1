package com.raltetix.fpm.jmx.monitor;

import javax.management.Notification;

/**
 * Callback methods that need to be implemented in order to handle changes in the connection
 * with the FPM being monitored.
 * Note: this is different from the JMX notifications sent by the monitored instances.
 * This class is meant to handle any change in the connection state
 * (opening after connection, closing due to errors or due to manual shutdown, ...).
 */
public interface ConnectionEventsListener {

	/**
	 * This method is called if there is any fatal error when connecting to the FPM.
	 */
	public void onConnectionError(RemoteApplicationMonitor connection, Throwable e);

	/**
	 * The connection has been successfully open.
	 */
	public void onConnectionOpen(RemoteApplicationMonitor source);

	/**
	 * The connection has been closed because the remote application announced that was shutting down.
	 */
	public void onConnectionClose(RemoteApplicationMonitor source, Notification notif);

	/**
	 * This callback method is called when an exception is rised during the closing of a connection.
	 */
	public void onErrorDuringConnectionClose(RemoteApplicationMonitor source, Exception e);

	/**
	 * This method is called when the monitoring thread has exited because of a
	 * call of terminate() (which means it won't be restarted anymore).
	 */
	public void onTerminate(RemoteApplicationMonitor source);

}
