/*
 * Tracks monitoring hooks for one business process: it holds the node and subprocess
 * instrumentations registered under it, keeps a link to the instrumentation that contains it, and
 * fans each process callback out to matching instruments. Every notify method builds a one-off
 * InstrumentNotifier and runs it over this instrumentation, and the anonymous notifyInstrument
 * keeps only instruments of one interface and forwards the captured arguments. Start, commit and
 * rollback go to BusinessProcessInstrument, event arrival and departure go to
 * TopLevelProcessInstrument, and message and exception hooks go to SubprocessInstrument. The two
 * lookup maps are plain HashMaps with no locking, filled through the add methods before the get
 * methods can find anything.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.BusinessProcessInstrument;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.SubprocessInstrument;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.TopLevelProcessInstrument;
import com.raltetix.fpm.jmx.BusinessProcessWrapper;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.nodes.Node;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

public class BusinessProcessInstrumentation extends Instrumentation<BusinessProcess> implements
		BusinessProcessInstrumentationMBean
{

	/**
	 * Fixed serialization version, so serialized forms stay compatible while this number is
	 * unchanged.
	 */
	private static final long serialVersionUID = 4230727095566283308L;

	/**
	 * Node instrumentations keyed by node id; adding a second one for the same id replaces the
	 * first, and a lookup for an unknown id returns null.
	 */
	private Map<String, NodeInstrumentation> nodeInstrumentations_ = new HashMap<String, NodeInstrumentation>();
	/**
	 * Instrumentations of nested business processes, keyed by subprocess id, with the same
	 * replace-on-duplicate and null-on-miss behavior.
	 */
	private Map<String, BusinessProcessInstrumentation> subprocessesInstrumentations_ = new HashMap<String, BusinessProcessInstrumentation>();
	/**
	 * Declared as the general Instrumentation type because the two constructors accept either an
	 * application domain instrumentation or an enclosing business process instrumentation as the
	 * container.
	 */
	private Instrumentation parent_;

	/**
	 * Used for a process whose container is an application domain instrumentation.
	 */
	public BusinessProcessInstrumentation(BusinessProcess process,
			ApplicationDomainInstrumentation parent)
	{
		super(process);
		parent_ = parent;
	}

	/**
	 * Used for a subprocess, whose container is the instrumentation of the enclosing process.
	 */
	public BusinessProcessInstrumentation(BusinessProcess process,
			BusinessProcessInstrumentation parent)
	{
		super(process);
		parent_ = parent;
	}

	public NodeInstrumentation getNodeInstrumentation(String nodeId)
	{
		return nodeInstrumentations_.get(nodeId);
	}

	/**
	 * Looks up by node.getId(), so a null node throws NullPointerException instead of returning
	 * null.
	 */
	public NodeInstrumentation getNodeInstrumentation(Node node)
	{
		return nodeInstrumentations_.get(node.getId());
	}

	public BusinessProcessInstrumentation getSubprocessInstrumentation(String nodeId)
	{
		return subprocessesInstrumentations_.get(nodeId);
	}

	/**
	 * Keys the lookup on the process id, the same key that addSubprocessInstrumentation stores
	 * under.
	 */
	public BusinessProcessInstrumentation getSubprocessInstrumentation(BusinessProcess node)
	{
		return subprocessesInstrumentations_.get(node.getId());
	}

	public ApplicationDomain getApplicationDomain()
	{
		return getInstrumentedObject().getApplicationDomain();
	}

	public String getInstrumentedObjectId()
	{
		return getInstrumentedObject().getId();
	}

	/**
	 * Returns the constant simple name of BusinessProcess, not the runtime class of the
	 * instrumented object, so every instance reports the same type string.
	 */
	public String getInstrumentedObjectType()
	{
		return BusinessProcess.class.getSimpleName();
	}

	public Instrumentation getParentInstrumentation()
	{
		return parent_;
	}

	public void addNodeInstrumentation(Node node, NodeInstrumentation nodeInstrumentation)
	{
		nodeInstrumentations_.put(node.getId(), nodeInstrumentation);
	}

	public void addSubprocessInstrumentation(BusinessProcess subprocess,
			BusinessProcessInstrumentation subprocessInstrumentation)
	{
		subprocessesInstrumentations_.put(subprocess.getId(), subprocessInstrumentation);
	}

	/**
	 * Asks the MBean manager singleton for the name of the BusinessProcessWrapper for this process
	 * instead of building an ObjectName here.
	 */
	public ObjectName getInstrumentedObjectName()
	{
		return MBeanManager.getInstance().getObjectNameForMBean(
				BusinessProcessWrapper.getWrapper(getInstrumentedObject()));
	}

	/**
	 * The event is final so the anonymous notifier can capture it; instruments that do not
	 * implement BusinessProcessInstrument are skipped without error.
	 */
	public void notifyOnStart(final Event event)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.onStart(event);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Only TopLevelProcessInstrument instances receive the event together with the name of the
	 * input it arrived on; other kinds of instrument attached here are skipped.
	 */
	public void notifyOnIncomingEvent(final Event event, final String inputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof TopLevelProcessInstrument)
				{
					TopLevelProcessInstrument bpInstrument = (TopLevelProcessInstrument) instrument;
					bpInstrument.onIncomingEvent(event, inputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyOnOutgoingEvent(final Event event, final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof TopLevelProcessInstrument)
				{
					TopLevelProcessInstrument bpInstrument = (TopLevelProcessInstrument) instrument;
					bpInstrument.onOutgoingEvent(event, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Message hooks filter on SubprocessInstrument, and the message is passed on as an untyped
	 * Object, unchanged.
	 */
	public void notifyBeforeIncomingMessage(final Object message, final String inputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.beforeIncomingMessage(message, inputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterIncomingMessage(final Object message, final String inputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.afterIncomingMessage(message, inputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyBeforeOutgoingMessage(final Object message, final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.beforeOutgoingMessage(message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterOutgoingMessage(final Object message, final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.afterOutgoingMessage(message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * The third argument is forwarded unchanged as the name argument of beforeIncomingException,
	 * the same position the outgoing variants use.
	 */
	public void notifyBeforeIncomingException(final Exception exception, final Object message,
			final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.beforeIncomingException(exception, message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterIncomingException(final Exception exception, final Object message,
			final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.afterIncomingException(exception, message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyBeforeOutgoingException(final Exception exception, final Object message,
			final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.beforeOutgoingException(exception, message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterOutgoingException(final Exception exception, final Object message,
			final String outputName)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof SubprocessInstrument)
				{
					SubprocessInstrument bpInstrument = (SubprocessInstrument) instrument;
					bpInstrument.afterOutgoingException(exception, message, outputName);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Commit and rollback hooks filter on BusinessProcessInstrument, the same interface that
	 * notifyOnStart uses.
	 */
	public void notifyBeforeCommit()
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.beforeCommit();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterCommitCompletion()
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.afterCommitCompletion();
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Takes a Throwable rather than the Exception used by the message exception hooks, so errors
	 * as well as exceptions can be passed on.
	 */
	public void notifyAfterCommitException(final Throwable exc)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.afterCommitException(exc);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * The cause is passed unchanged to each matching instrument.
	 */
	public void notifyBeforeRollback(final Throwable cause)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.beforeRollback(cause);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterRollbackCompletion()
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.afterRollbackCompletion();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterRollbackException(final Throwable exc)
	{
		new InstrumentNotifier<BusinessProcess>()
		{
			protected void notifyInstrument(Instrument<BusinessProcess> instrument)
			{
				if (instrument instanceof BusinessProcessInstrument)
				{
					BusinessProcessInstrument bpInstrument = (BusinessProcessInstrument) instrument;
					bpInstrument.afterRollbackException(exc);
				}
			}
		}.notifyInstruments(this);
	}

}
