package com.raltetix.fpm.events.jmx;

import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.EventSupport;

/**
 * JMXEvent implementation for JMX Commands. {@link #getUserId()} returns the userId of the user that executed the command.
 */
public class JMXEvent extends EventSupport {
	private static final long serialVersionUID = 6005699350126193501L;
	public JMXEvent(final EventProducer producer) {
		super(producer);
	}
}
