/*
 * Holds the shared state of an event producer: an id, notes, an application domain, a listener
 * list and an execution state that starts as STOPPED. Subclasses change the state through
 * setExecutionState and publish events with fireEvent or fireEventAndWaitExecution. Both hand the
 * event and the same listener list to the application domain's execution context, so
 * setApplicationDomain must be called before any event is fired.
 */
package com.raltetix.fpm.events;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.process.ExecutionState;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

@NodeBeautifier(largeIcon = "event_32.gif", smallIcon = "event_16.gif")
public abstract class EventProducerSupport<EVENT_TYPE extends Event> implements
		EventProducer<EVENT_TYPE> {
	private static final Logger logger = Logger.getLogger(EventProducerSupport.class);
	private String id_;
	private String notes_;
	private List<EventListener<? super EVENT_TYPE>> listeners_ = new LinkedList<EventListener<? super EVENT_TYPE>>();
	/**
	 * Volatile so that isRunning, isStopped and isPaused, which read without locking, see the
	 * latest value written by the synchronized setter.
	 */
	private volatile ExecutionState executionState_ = ExecutionState.STOPPED;
	private ApplicationDomain applicationDomain_;

	public EventProducerSupport(String id) {
		super();
		this.id_ = id;
	}

	public String getId() {
		return id_;
	}

	public void init() throws Exception {
	}

	public void addListener(EventListener<? super EVENT_TYPE> listener) {
		listeners_.add(listener);
	}

	public void removeListener(EventListener<? super EVENT_TYPE> listener) {
		listeners_.remove(listener);
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it affect which listeners
	 * receive later events.
	 */
	public List<EventListener<? super EVENT_TYPE>> getListeners() {
		return listeners_;
	}
	
	public boolean isRunning() {
		if (executionState_ == ExecutionState.STARTED) {
			return true;
		}
		return false;
	}

	public boolean isStopped() {
		if (executionState_ == ExecutionState.STOPPED) {
			return true;
		}
		return false;
	}

	public boolean isPaused() {
		if (executionState_ == ExecutionState.PAUSED) {
			return true;
		}
		return false;
	}

	public synchronized ExecutionState getExecutionState() {
		return executionState_;
	}

	protected synchronized void setExecutionState(ExecutionState state) {
		this.executionState_ = state;
	}

	/**
	 * The listener list passed here is the same one addListener and removeListener modify, not a
	 * snapshot taken at this moment.
	 */
	protected void fireEvent(EVENT_TYPE event) {
		logger.debug("Dispatching asynchronous event");
		getApplicationDomain().getExecutionContext().dispatchAsynchronousEvent(event, listeners_);
	}

	protected void fireEventAndWaitExecution(EVENT_TYPE event) {
		logger.debug("Dispatching synchronous event");
		getApplicationDomain().getExecutionContext().dispatchSynchronousEvent(event, listeners_);
	}

	public ApplicationDomain getApplicationDomain() {
		return applicationDomain_;
	}

	public void setApplicationDomain(ApplicationDomain applicationDomain) {
		this.applicationDomain_ = applicationDomain;
	}
	
	@ConfigParam(description="Notes", required=false, group="ID")
	public String getNotes() {
		return notes_;
	}

	public void setNotes(String notes) {
		this.notes_ = notes;
	}
}
