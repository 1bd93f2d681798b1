package com.raltetix.fpm.events.processevents;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.EventProducerSupport;

/**
 * BusinessProcessEventProducer(s) are internal event producers which fire events in the context of their
 * BusinessProcess.
 */
@NodeBeautifier(hidden = true)
public abstract class BusinessProcessEventProducer<EVENT_TYPE extends BusinessProcessEvent> extends EventProducerSupport<EVENT_TYPE> {
	private final BusinessProcess process_;
	
	public BusinessProcessEventProducer(final BusinessProcess process, final String id) {
		super(id);
		process_ = process;
	}
	
	/**
	 * Does nothing. BusinessProcessEventProducer(s) fire events on demand.
	 */
	@Override
	public void stop() throws Exception {
	}

	/**
	 * Does nothing. BusinessProcessEventProducer(s) fire events on demand.
	 */
	@Override
	public void start() throws Exception {
	}
	
	/**
	 * Does nothing. BusinessProcessEventProducer(s) fire events on demand.
	 */
	@Override
	public void pause() throws Exception {

	}

	/**
	 * Returns the BusinessProcess the event producer is attached to.
	 */
	public BusinessProcess getBusinessProcess() {
		return process_;
	}
	
	/**
	 * Returns the application domain of the attached BusinessProcess.
	 */
	public ApplicationDomain getApplicationDomain() {
		return process_.getApplicationDomain();
	}
}
