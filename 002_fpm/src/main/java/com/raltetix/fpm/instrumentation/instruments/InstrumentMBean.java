package com.raltetix.fpm.instrumentation.instruments;

import com.raltetix.fpm.jmx.GenericMBean;

import javax.management.NotificationEmitter;

/**
 * Each Instrument object is a controller that can be attached to any FPM object
 * (an application domain, an event producer, an event consumer or any
 * node in a business process ). Instruments can be enabled or disabled in
 * run-time, and the protocol to do so is defined by this MBean interface.
 */
public interface InstrumentMBean extends GenericMBean, NotificationEmitter {

	/**
	 * Returns the name of the Instrument.
	 * 
	 * @return The name of the Instrument. This method will return the name of the
	 *         class that
	 *         implements the Instrument.
	 * 
	 */
	public String getInstrumentName();

	/**
	 * @return true if the instrument is enabled, false otherwise.
	 */
	public boolean isEnabled();

	/**
	 * Sets the internal status of the Instrument to enabled or disabled.
	 * 
	 * @param enabledFlag
	 *            if true, the instrument will be enabled, disabled otherwise.
	 */
	public void setEnabled(boolean enabledFlag);

	/**
	 * Causes the Instrument to uninstall all the attached hook objects, if any.
	 */
	public void uninstallInstrument();

}
