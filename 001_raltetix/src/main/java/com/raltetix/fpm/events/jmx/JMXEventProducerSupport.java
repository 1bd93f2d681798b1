package com.raltetix.fpm.events.jmx;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.EventProducerSupport;
import com.raltetix.fpm.jmx.ApplicationDomainWrapper;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.process.ExecutionState;

import javax.management.ObjectName;

/**
 * An EventProducer which allows to trigger the attached BusinessProcess via a JMX command.
 * An instance of JMXEventProducerSupport registers itself as MBean when started and
 * unregisters itself when stopped.
 * Events can optionally be fired waiting for the business processes termination.
 */
public abstract class JMXEventProducerSupport<T extends JMXEvent> extends EventProducerSupport<T> implements JMXEventProducerSupportMBean {
	private boolean waitExecutionTermination_;
	private String categoryDisplayName_ = "Commands";
	
	public JMXEventProducerSupport(final String id) {
		super(id);
	}

	@Override
	public void start() throws Exception {
		// Registers only when coming from stopped, so going from paused to started does not
		// register the same MBean twice.
		if(isStopped()) {
			MBeanManager.getInstance().registerMBean(this);
		}
		setExecutionState(ExecutionState.STARTED);
	}

	@Override
	public void stop() throws Exception {
		// Unregisters on every call, even when the producer is already stopped.
		MBeanManager.getInstance().unregisterMBean(this);
		setExecutionState(ExecutionState.STOPPED);
	}

	@Override
	public void pause() throws Exception {
		if(isStopped()) {
			MBeanManager.getInstance().registerMBean(this);
		}
		setExecutionState(ExecutionState.PAUSED);
	}
	
	/* Produces the category name of the command
	 */
	public String getCategoryName() {
		// Always the fixed value, whatever display name is configured; only getCategoryDisplayName
		// follows the setter.
		return "Commands";
	}

	/**
	 * Gets the display name of the folder where the command is shown in browser.
	 */
	@ConfigParam(required = false, defaultValue = "Commands")
	public String getCategoryDisplayName() {
		return categoryDisplayName_;
	}

	/**
	 * Sets the display name of the folder where the command is shown in browser.
	 */
	public void setCategoryDisplayName(final String categoryDisplayName) {
		categoryDisplayName_ = categoryDisplayName;
	}

	@Override
	public String getTypeName() {
		return "Command";
	}
	
	public ObjectName getParentObjectName() {
		// The parent name is derived from the application domain, so the command is listed under
		// its domain's MBean.
		return MBeanManager.getInstance().createObjectName(ApplicationDomainWrapper.getWrapper(getApplicationDomain()));
	}
	

	/**
	 * Whether firing an event waits for command execution completion
	 */
	@ConfigParam(defaultValue = "false", description = "if true, the event producer waits for business processes termination")
	public boolean isWaitExecutionTermination() {
		return waitExecutionTermination_;
	}
	
	/**
	 * Sets whether firing an event waits for command execution completion
	 */
	public void setWaitExecutionTermination(final boolean waitExecutionTermination) {
		waitExecutionTermination_ = waitExecutionTermination;
	}
	
	@Override
	protected void fireEvent(final T event) {
		// When true, the caller's thread is held until the bound business processes have finished.
		if(waitExecutionTermination_) {
			super.fireEventAndWaitExecution(event);
		} else {
			super.fireEvent(event);
		}
	}
}
