package com.raltetix.fpm.events.polling;

import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.EventSupport;

/**
 * Event fired periodically by a {@link PollingEventProducer}.
 */
public class PollingEvent extends EventSupport {
	private static final long serialVersionUID = 1L;
	public PollingEvent(final EventProducer producer) {
		super(producer);
	}
}
