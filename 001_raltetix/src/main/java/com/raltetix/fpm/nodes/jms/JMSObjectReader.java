/*
 * Unwraps the serializable payload of a JMS object message carried by an incoming event and hands
 * it to the node connected to the single output. Any other JMS message type is rejected with a
 * MessageFormatException.
 */
package com.raltetix.fpm.nodes.jms;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.jms.JMSEvent;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.support.SingleExitInputNodeSupport;

import java.io.Serializable;

import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

@NodeBeautifier(description = "JMS Object Queue Reader", category = "JMS")
public class JMSObjectReader extends
		SingleExitInputNodeSupport<JMSEvent, Serializable> implements
		ExceptionOutputConnectable<JMSEvent> {

	@Override
	protected void processEvent(JMSEvent event) throws Exception {
		if (event.getMessage() instanceof ObjectMessage) {
			getNodeConnectedToOut()
					.process(((ObjectMessage) event.getMessage()).getObject());
		} else {
			throw new MessageFormatException(
					"Message is not an instance of javax.jms.ObjectMessage");
		}
	}

	public void processException(Exception exception, JMSEvent message)
			throws Exception {
		// The same event is run through processEvent again and the exception argument is ignored,
		// so a message that failed the type check throws again.
		processEvent(message);
	}

}
