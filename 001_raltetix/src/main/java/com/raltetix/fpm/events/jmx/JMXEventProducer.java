package com.raltetix.fpm.events.jmx;

/**
 * Generic JMX EventProducer built on {@link JMXEventProducerSupport}, without a command definition file.
 * Events are raised through {@link #fireEvent(String)}.
 */
public class JMXEventProducer extends JMXEventProducerSupport<JMXEvent>implements JMXEventProducerMBean {

	public JMXEventProducer(final String id) {
		super(id);
	}

	/**
	 * Raises a new event to the bound process
	 * 
	 * @param userId the username that raised the event.
	 */
	public void fireEvent(final String userId) {
		// Each call builds a new event tagged with the given user id; whether it waits for
		// termination is decided by the superclass.
		JMXEvent event = new JMXEvent(this);
		event.setUserId(userId);
		fireEvent(event);
	}
}
