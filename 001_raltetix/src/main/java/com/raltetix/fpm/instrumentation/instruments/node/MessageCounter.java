/*
 * Counts the messages that pass through an instrumented node: one total for incoming messages,
 * plus one counter per output connection and one under the "exception" key. install builds the
 * per-connection map from the node's output connection names. It must run before reset or any
 * counting hook, since they all read that map. The before-hooks increment the counters and the
 * after-hooks do nothing.
 */
package com.raltetix.fpm.instrumentation.instruments.node;

import com.raltetix.fpm.instrumentation.Instrumentation;
import com.raltetix.fpm.instrumentation.exceptions.IncompatibleInstrumentedObject;
import com.raltetix.fpm.jmx.NodeWrapper;
import com.raltetix.fpm.nodes.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MessageCounter extends NodeInstrumentSupport implements OutputConnectableNodeInstrument,
		NonTerminalNodeInstrument, ExceptionNonTerminalNodeInstrument, MessageCounterMBean {
	private static final long serialVersionUID = -8615524598778976360L;

	private int incomingMessagesCount;

	private Map<String, Integer> outgoingMessagesCount;

	@Override
	public void install(Node instrumentedObject, Instrumentation owner) throws IncompatibleInstrumentedObject {
		super.install(instrumentedObject, owner);
		outgoingMessagesCount = new HashMap<String, Integer>();
		for (String connectionName : NodeWrapper.getWrapper(getInstrumentedObject()).getOutputConnections()) {
			outgoingMessagesCount.put(connectionName, 0);
		}

		// beforeOutgoingException counts under this key, and seeding it at zero lets its get()
		// plus 1 unbox a number rather than null.
		outgoingMessagesCount.put("exception", 0);

		reset();
	}

	public void reset() {
		incomingMessagesCount = 0;
		for (Entry<String, Integer> outgoingCounter : outgoingMessagesCount.entrySet()) {
			outgoingCounter.setValue(0);
		}
	}

	public void beforeIncomingMessage(Object message) {
		incomingMessagesCount++;
	}

	public void afterIncomingMessage(Object message) {
	}

	public void beforeOutgoingMessage(String exitLabel, Object message) {
		// exitLabel must be a connection name seeded in install, since an unknown label makes get
		// return null and the unboxing throws NullPointerException.
		outgoingMessagesCount.put(exitLabel, outgoingMessagesCount.get(exitLabel) + 1);
	}

	public void afterOutgoingMessage(String exitLabel, Object message) {
	}

	/**
	 * @return the incomingMessagesCount
	 */
	public int getIncomingMessagesCount() {
		return incomingMessagesCount;
	}

	/**
	 * @return the outgoingMessagesCount
	 */
	public Map<String, Integer> getOutgoingMessagesCount() {
		// Returns the field itself, so a caller holding it sees later increments and resets.
		return outgoingMessagesCount;
	}

	public void beforeOutgoingException(Exception e, Object message) {
		outgoingMessagesCount.put("exception", outgoingMessagesCount
				.get("exception") + 1);
	}

	public void afterOutgoingException(Exception e, Object message) {
	}
}
