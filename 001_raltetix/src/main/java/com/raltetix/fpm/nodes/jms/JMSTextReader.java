/*
 * Extracts the body of a JMS text message from an incoming event and passes the string to the
 * output node. Events carrying any other JMS message type raise a MessageFormatException.
 */
package com.raltetix.fpm.nodes.jms;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.jms.JMSEvent;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.support.SingleExitInputNodeSupport;

import javax.jms.MessageFormatException;
import javax.jms.TextMessage;

@NodeBeautifier(description = "JMS Text Queue Reader", category = "JMS")
public class JMSTextReader extends SingleExitInputNodeSupport<JMSEvent, String>
		implements ExceptionOutputConnectable<JMSEvent> {

	@Override
	protected void processEvent(JMSEvent event) throws Exception {
		if (event.getMessage() instanceof TextMessage) {
			getNodeConnectedToOut().process(
					((TextMessage) event.getMessage()).getText());
		} else {
			throw new MessageFormatException(
					"Message is not an instance of javax.jms.TextMessage");
		}
	}

	public void processException(Exception exception, JMSEvent message)
			throws Exception {
		// An exception routed back to this node is handled by running the event through
		// processEvent again, and the exception itself is not used.
		processEvent(message);
	}

}
