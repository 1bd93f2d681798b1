package com.raltetix.fpm.instrumentation.instruments.node;

import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;

import java.util.Map;

/**
 * Counts the number of messages received and sent.
 */
public interface MessageCounterMBean extends InstrumentMBean {

	/**
	 * Resets all the counters.
	 */
	public void reset();

	/**
	 * @return Total number of incoming messages since the instrumentation was
	 *         installed.
	 */
	public int getIncomingMessagesCount();

	/**
	 * Get the number of messages sent to each particular destination channel.
	 * 
	 * @return A Map object, where the keys are the IDs of the destination nodes and
	 *         the values are
	 *         objects of the class Integer.
	 */
	public Map getOutgoingMessagesCount();

}
