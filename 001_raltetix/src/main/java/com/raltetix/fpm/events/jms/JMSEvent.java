package com.raltetix.fpm.events.jms;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.EventSupport;

import javax.jms.Message;

/**
 * JMS message reception event.
 * {@link #getMessage()} returns the received message.
 */
@NodeBeautifier(description = "JMS Event", category = "JMS")
public class JMSEvent extends EventSupport {
	private static final long serialVersionUID = -365317383013171232L;
	private Message message_;
	public JMSEvent(final Message message, final EventProducer producer) {
		super(producer);
		setMessage(message);
	}
	
	/**
	 * Gets the message that raised the event.
	 */
	public Message getMessage() {
		return message_;
	}
	
	public void setMessage(final Message message) {
		message_ = message;
	}
}
