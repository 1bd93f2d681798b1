/*
 * Gives JMX a management view of one workflow node and passes that node's runtime callbacks on to
 * the instruments attached to it. Each notify method wraps its arguments in a one-off anonymous
 * InstrumentNotifier and hands this instrumentation to notifyInstruments. The notifier's
 * notifyInstrument hook filters each instrument by one capability interface, so a callback reaches
 * only instruments that declare that kind of hook. Callers are expected to pair each before call
 * with the matching after call around the node's own work.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.instruments.node.EventListenerNodeInstrument;
import com.raltetix.fpm.instrumentation.instruments.node.ExceptionNonTerminalNodeInstrument;
import com.raltetix.fpm.instrumentation.instruments.node.ExceptionOutputConnectableNodeInstrument;
import com.raltetix.fpm.instrumentation.instruments.node.NonTerminalNodeInstrument;
import com.raltetix.fpm.instrumentation.instruments.node.OutputConnectableNodeInstrument;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.jmx.NodeWrapper;
import com.raltetix.fpm.nodes.Node;

import javax.management.ObjectName;

/**
 * Binds the generic instrumentation base to Node, so getInstrumentedObject returns the node whose
 * id, business process and MBean name are exposed here.
 */
public class NodeInstrumentation extends Instrumentation<Node> implements NodeInstrumentationMBean {
    /**
     * Fixed so serialized forms stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -3236061817160993532L;

    /**
     * The node is handed to the base class, which every accessor below reads back through
     * getInstrumentedObject.
     */
    public NodeInstrumentation(Node instrumentedObject) {
        super(instrumentedObject);
    } // NodeInstrumentation()
    
    /**
     * Delegates to the node, so the value changes if the node's id does.
     */
    public String getInstrumentedObjectId() {
        return getInstrumentedObject().getId();
    } // getInstrumentedObjectId()

    /**
     * Returns the static class name, so a subclass of Node still reports "Node" rather than its
     * runtime type.
     */
    public String getInstrumentedObjectType() {
        return Node.class.getSimpleName();
    } // getInstrumentedObjectType()
    
    /**
     * Every node instrumentation reports the same constant id, so it cannot tell two instrumented
     * nodes apart; use getInstrumentedObjectId for that.
     */
    @Override
    public String getId() {
        return "instrumentation";
    } // getId()
    
    /**
     * Looks up the MBean name of the node's NodeWrapper through the shared MBeanManager singleton,
     * letting a JMX client navigate from this instrumentation to the node it watches.
     */
    public ObjectName getInstrumentedObjectName() {
        return MBeanManager.getInstance().getObjectNameForMBean(NodeWrapper.getWrapper(getInstrumentedObject()));
    } // getInstrumentedObjectName()
    
    @Override
    public ApplicationDomain getApplicationDomain() {
        // Walks node to business process to domain, so a node with no business process makes this
        // throw NullPointerException.
        return getInstrumentedObject().getBusinessProcess().getApplicationDomain();
    } // getApplicationDomain
    
    /**
     * The message is captured as a final local so the anonymous notifier can use it inside
     * notifyInstrument.
     */
    public void notifyBeforeIncomingMessage(final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                // Instruments lacking this interface are skipped silently rather than failing, so
                // one instrument may implement any subset of the hook interfaces.
                if (instrument instanceof OutputConnectableNodeInstrument) {
                    ((OutputConnectableNodeInstrument) instrument).beforeIncomingMessage(message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyBeforeIncomingMessage()
    
    public void notifyAfterIncomingMessage(final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof OutputConnectableNodeInstrument) {
                    ((OutputConnectableNodeInstrument) instrument).afterIncomingMessage(message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyAfterIncomingMessage()
    
    /**
     * Outgoing hooks also receive the exit label, letting an instrument tell which output of the
     * node the message leaves by.
     */
    public void notifyBeforeOutgoingMessage(final String exitLabel, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                // Outgoing messages go to NonTerminalNodeInstrument, while incoming ones above go
                // to OutputConnectableNodeInstrument, so a single instrument sees both directions
                // only if it implements both.
                if (instrument instanceof NonTerminalNodeInstrument) {
                    ((NonTerminalNodeInstrument) instrument).beforeOutgoingMessage(exitLabel, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyBeforeOutgoingMessage()
    
    public void notifyAfterOutgoingMessage(final String exitLabel, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof NonTerminalNodeInstrument) {
                    ((NonTerminalNodeInstrument) instrument).afterOutgoingMessage(exitLabel, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyAfterOutgoingMessage()
    
    /**
     * An incoming exception is delivered through the process-exception hooks, carrying both the
     * exception and the message that was being handled.
     */
    public void notifyBeforeIncomingException(final Exception exception, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof ExceptionOutputConnectableNodeInstrument) {
                    ((ExceptionOutputConnectableNodeInstrument) instrument).beforeProcessException(exception, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyBeforeIncomingException()
    
    public void notifyAfterIncomingException(final Exception exception, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof ExceptionOutputConnectableNodeInstrument) {
                    ((ExceptionOutputConnectableNodeInstrument) instrument).afterProcessException(exception, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyAfterIncomingException()
    
    /**
     * Outgoing exceptions use a separate interface from incoming ones, so an instrument can
     * observe exceptions a node passes on without seeing those it receives.
     */
    public void notifyBeforeOutgoingException(final Exception exception, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof ExceptionNonTerminalNodeInstrument) {
                    ((ExceptionNonTerminalNodeInstrument) instrument).beforeOutgoingException(exception, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyBeforeOutgoingException()
    
    public void notifyAfterOutgoingException(final Exception exception, final Object message) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof ExceptionNonTerminalNodeInstrument) {
                    ((ExceptionNonTerminalNodeInstrument) instrument).afterOutgoingException(exception, message);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyAfterOutgoingException()
    
    /**
     * Event hooks carry only the event, with no message, and reach only instruments that implement
     * EventListenerNodeInstrument.
     */
    public void notifyBeforeEvent(final Event event) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof EventListenerNodeInstrument) {
                    ((EventListenerNodeInstrument) instrument).beforeEvent(event);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyBeforeEvent()
    
    /**
     * Closes the event bracket opened by notifyBeforeEvent; an instrument timing event handling
     * needs both calls.
     */
    public void notifyAfterEvent(final Event event) {
        new InstrumentNotifier<Node>() {
            @Override
            protected void notifyInstrument(Instrument<Node> instrument) {
                if (instrument instanceof EventListenerNodeInstrument) {
                    ((EventListenerNodeInstrument) instrument).afterEvent(event);
                } // if()
            } // notifyInstrument()
        }.notifyInstruments(this);
    } // notifyAfterEvent()
} // NodeInstrumentation
