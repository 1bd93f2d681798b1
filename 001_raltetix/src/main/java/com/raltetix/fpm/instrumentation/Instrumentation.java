package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.instrumentation.exceptions.IncompatibleInstrumentedObject;
import com.raltetix.fpm.instrumentation.exceptions.InstrumentationException;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.jmx.annotations.ManagedOperation;
import com.raltetix.fpm.jmx.annotations.ManagedOperationParam;
import com.raltetix.utils.ElapsedTimeMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Holds the instruments attached to one instrumented object, keyed by instrument name. Each add or
 * remove keeps three things in step: this map, the MBean registration and, when not restoring, the
 * configuration file of the application domain.
 */
public abstract class Instrumentation<INSTRUMENTED_TYPE> implements
		InstrumentationMBean {
	
	private static final Logger logger = Logger
			.getLogger(Instrumentation.class);

	/**
	 * Marked transient, so Java serialization leaves it out; the package-private
	 * setInstrumentedObject can replace it later.
	 */
	private transient INSTRUMENTED_TYPE instrumentedObject_;

	/**
	 * Keys are instrument names and must be unique within this instrumentation; LinkedHashMap
	 * keeps insertion order, so getInstruments and getInstrumentsObjectNames list instruments in
	 * the order they were added.
	 */
	private LinkedHashMap<String, Instrument<INSTRUMENTED_TYPE>> instruments_;
	/**
	 * Backs the four overhead getters and the reset; the constructor sets its unit to
	 * milliseconds, and callers feed it through getElapsedTimeMonitor.
	 */
	private ElapsedTimeMonitor elapsedTimeMonitor_;

	public Instrumentation(INSTRUMENTED_TYPE instrumentedObject) {
		instruments_ = new LinkedHashMap<String, Instrument<INSTRUMENTED_TYPE>>();
		instrumentedObject_ = instrumentedObject;
		elapsedTimeMonitor_ = new ElapsedTimeMonitor();
		elapsedTimeMonitor_.setTimeUnit(TimeUnit.MILLISECONDS);
	}

	public void addInstrument(Instrument<INSTRUMENTED_TYPE> instrument)
			throws InstrumentationException {
		addInstrument(instrument, false);
	}

	public void restoreInstrument(Instrument<INSTRUMENTED_TYPE> instrument)
			throws InstrumentationException {
		// Same path as addInstrument, but the instrument's restore method is called instead of
		// install.
		addInstrument(instrument, true);
	}

	/**
	 * Both checks run before any side effect, so a rejected instrument leaves the map, the MBean
	 * server and the configuration untouched.
	 */
	private void addInstrument(Instrument<INSTRUMENTED_TYPE> instrument,
			boolean restoring) throws InstrumentationException {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("instrument ").append(
					instrument.getInstrumentName()).append(" of type ").append(
					instrument.getClass()).append(" installed on ").append(
					instrumentedObject_).toString());
		// Passes when appliesTo is the object's class or one of its supertypes or interfaces; if
		// appliesTo is a subclass of the object's class, or an unrelated type,
		// IncompatibleInstrumentedObject is thrown.
		if (!instrument.appliesTo().isAssignableFrom(
				instrumentedObject_.getClass()))
			throw new IncompatibleInstrumentedObject();
		// A second instrument with an existing name is refused even if its class differs.
		if (instruments_.containsKey(instrument.getInstrumentName()))
			throw new InstrumentationException(new StringBuilder(
					"An instrument with name ").append(
					instrument.getInstrumentName()).append(" already exist on ")
					.append(instrumentedObject_).toString());
		// Back-references are set before install or restore runs, which also receive the object
		// and this instrumentation as arguments.
		instrument.setInstrumentedObject(instrumentedObject_);
		instrument.setOwnerInstrumentation(this);
		if (restoring)
			instrument.restore(instrumentedObject_, this);
		else
			instrument.install(instrumentedObject_, this);
		// add instrument to container
		synchronized (this) {
			// Reached only if install or restore returned normally; if either throws, the
			// instrument is never stored or registered as an MBean.
			instruments_.put(instrument.getInstrumentName(), instrument);
		}
		MBeanManager.getInstance().registerMBean(instrument);

		// The manager-wide restore flag decides this, not the restoring argument. A save failure
		// is only logged, so the instrument stays installed and registered.
		if (!InstrumentationManager.getInstance().isRestoring()) {
			try {
				InstrumentationConfigFileHandler handler = getHandler();
				handler.addInstrument(instrument);
			} catch (Exception e) {
				logger.warn("Unable to save instrument configuration", e);
			}
		}
	}

	private InstrumentationConfigFileHandler getHandler() throws IOException,
			DocumentException {
		// The handler is chosen by the subclass's application domain; IOException or
		// DocumentException propagate, and both callers catch and log them.
		InstrumentationConfigFileHandler handler = InstrumentationManager
				.getInstance().getHandler(getApplicationDomain());
		return handler;
	}

	/**
	 * Uninstalls, unregisters the MBean, drops the entry from the configuration and only then
	 * removes it from the map. Unlike adding, the configuration update does not depend on the
	 * manager's restore flag, and a failure there does not stop the removal.
	 */
	void removeInstrument(Instrument<INSTRUMENTED_TYPE> instrument) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("instrument ").append(
					instrument.getInstrumentName()).append(" of type ").append(
					instrument.getClass()).append(" removed from ").append(
					instrumentedObject_).toString());
		instrument.uninstall();
		MBeanManager.getInstance().unregisterMBean(instrument);
		try {
			InstrumentationConfigFileHandler handler = getHandler();
			handler.removeInstrument(instrument);
		} catch (Exception e) {
			logger.warn("Unable to save instrument configuration", e);
		}
		synchronized (this) {
			instruments_.remove(instrument.getInstrumentName());
		}
	}

	/**
	 * Uninstalls and unregisters every instrument, then empties the map; the configuration file is
	 * not changed, so its stored entries remain.
	 */
	public void removeAllInstruments() {
		for (Instrument<INSTRUMENTED_TYPE> instrument : instruments_.values()) {
			instrument.uninstall();
			MBeanManager.getInstance().unregisterMBean(instrument);
		}
		synchronized (this) {
			instruments_.clear();
		}
	}

	/**
	 * JMX entry point taking a class name; the name given must not already be used on this object.
	 */
	@ManagedOperation(description = "Install an instrument", impact = MBeanOperationInfo.ACTION, params = {
			@ManagedOperationParam(name = "instrument class", description = "fully qualified name of the instrument class"),
			@ManagedOperationParam(name = "instrument name", description = "a simbolic name for this instrument, must be unique among instruments for this object") })
	public void addInstrument(String instrumentClassName, String instrumentName)
			throws InstrumentationException {
		addInstrument(instrumentClassName, instrumentName, false);
	}

	public void restoreInstrument(String instrumentClassName,
			String instrumentName) throws InstrumentationException {
		addInstrument(instrumentClassName, instrumentName, true);
	}

	@SuppressWarnings("unchecked")
	private void addInstrument(String instrumentClassName,
			String instrumentName, boolean restoring)
			throws InstrumentationException {
		Class<? extends Instrument<INSTRUMENTED_TYPE>> instrumentClass;
		try {
			// The cast is unchecked; a failed lookup such as ClassNotFoundException is wrapped in
			// an InstrumentationException naming the instrument and the object.
			instrumentClass = (Class<? extends Instrument<INSTRUMENTED_TYPE>>) Class
					.forName(instrumentClassName);
		} catch (Exception e) {
			throw new InstrumentationException(new StringBuilder(
					"Unable to create instrument ").append(instrumentName)
					.append(" on ").append(instrumentedObject_).toString(), e);
		}
		addInstrument(instrumentClass, instrumentName, restoring);
	}

	public void addInstrument(
			Class<? extends Instrument<INSTRUMENTED_TYPE>> instrumentClass,
			String instrumentName) throws InstrumentationException {
		addInstrument(instrumentClass, instrumentName, false);
	}

	public void restoreInstrument(
			Class<? extends Instrument<INSTRUMENTED_TYPE>> instrumentClass,
			String instrumentName) throws InstrumentationException {
		addInstrument(instrumentClass, instrumentName, true);
	}

	private void addInstrument(
			Class<? extends Instrument<INSTRUMENTED_TYPE>> instrumentClass,
			String instrumentName, boolean restoring)
			throws InstrumentationException {
		Instrument<INSTRUMENTED_TYPE> instrument;
		try {
			// Construction is delegated to Interceptors.createInstrument; any exception it throws
			// is wrapped the same way as a failed class lookup.
			instrument = Interceptors.createInstrument(instrumentClass);
		} catch (Exception e) {
			throw new InstrumentationException(new StringBuilder(
					"Unable to create instrument ").append(instrumentName)
					.append(" on ").append(instrumentedObject_).toString(), e);
		}
		// The name has to be set first because addInstrument uses it as the map key and for the
		// duplicate check.
		instrument.setInstrumentName(instrumentName);
		addInstrument(instrument, restoring);
	}

	public Collection<Instrument<INSTRUMENTED_TYPE>> getInstruments() {
		// This is the map's live values view, so later adds and removes show through it.
		return instruments_.values();
	}

	public Instrument<INSTRUMENTED_TYPE> getInstrument(String instrumentName) {
		// Returns null when no instrument has that name.
		return instruments_.get(instrumentName);
	}

	public INSTRUMENTED_TYPE getInstrumentedObject() {
		return instrumentedObject_;
	}

	void setInstrumentedObject(INSTRUMENTED_TYPE instrumentedObject) {
		this.instrumentedObject_ = instrumentedObject;
	}

	/**
	 * Decides which configuration handler is used to save and remove instrument entries.
	 */
	abstract public ApplicationDomain getApplicationDomain();

	public String getId() {
		return "instrumentation";
	}

	public String getTypeName() {
		return "Instrumentation";
	}

	public ObjectName[] getInstrumentsObjectNames() {
		Collection<Instrument<INSTRUMENTED_TYPE>> instruments = instruments_
				.values();
		// The array is sized from the current count and filled in map order, one ObjectName per
		// instrument.
		ObjectName[] result = new ObjectName[instruments.size()];
		int i = 0;
		for (Instrument<INSTRUMENTED_TYPE> instrument : instruments) {
			result[i++] = MBeanManager.getInstance().getObjectNameForMBean(
					instrument);
		}
		return result;
	}

	public ElapsedTimeMonitor getElapsedTimeMonitor() {
		return elapsedTimeMonitor_;
	}

	/**
	 * Values come from the elapsed-time monitor in milliseconds, the unit set in the constructor.
	 */
	public double getAverageInstrumentationOverhead() {
		return elapsedTimeMonitor_.getAverageTime();
	}

	public long getMaxInstrumentationOverhead() {
		return elapsedTimeMonitor_.getMaxTime();
	}

	public long getMinInstrumentationOverhead() {
		return elapsedTimeMonitor_.getMinTime();
	}

	public long getTotalInstrumentationOverhead() {
		return elapsedTimeMonitor_.getCumulativeTime();
	}

	public void resetInstrumentationOverheadMeasures() {
		elapsedTimeMonitor_.reset();
	}
	
	/**
	 * Reports the instrumented object's ObjectName as this MBean's parent.
	 */
	public ObjectName getParentObjectName() {
		return getInstrumentedObjectName();
	}

}
