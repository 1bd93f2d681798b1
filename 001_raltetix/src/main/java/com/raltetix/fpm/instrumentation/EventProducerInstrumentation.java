/*
 * Instruments an event producer: it inherits the start, pause and stop hooks for the producer and
 * adds three event notifications that reach only EventProducerInstrument instances. Its id, type
 * name and JMX name come from the producer. Its parent is always the application domain
 * instrumentation passed to the constructor.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.instruments.eventproducer.EventProducerInstrument;
import com.raltetix.fpm.jmx.EventProducerWrapper;
import com.raltetix.fpm.jmx.MBeanManager;

import javax.management.ObjectName;

public class EventProducerInstrumentation extends
		ControllableProcessInstrumentation<EventProducer<?>> implements
		EventProducerInstrumentationMBean
{

	private static final long serialVersionUID = 2940870074955194901L;

	/**
	 * Typed as ApplicationDomainInstrumentation, which lets getParentInstrumentation return the
	 * narrower type.
	 */
	private ApplicationDomainInstrumentation parent_;

	/**
	 * Takes the raw EventProducer type, which the compiler accepts where the superclass expects
	 * EventProducer<?>.
	 */
	public EventProducerInstrumentation(EventProducer instrumentedObject,
			ApplicationDomainInstrumentation parent)
	{
		super(instrumentedObject);
		parent_ = parent;
	}

	public String getInstrumentedObjectId()
	{
		return getInstrumentedObject().getId();
	}

	public String getInstrumentedObjectType()
	{
		return EventProducer.class.getSimpleName();
	}

	public ApplicationDomain getApplicationDomain()
	{
		return getInstrumentedObject().getApplicationDomain();
	}

	public ApplicationDomainInstrumentation getParentInstrumentation()
	{
		return parent_;
	}

	/**
	 * Looks up the name of the producer's EventProducerWrapper through the MBean manager instead
	 * of building a new ObjectName.
	 */
	public ObjectName getInstrumentedObjectName()
	{
		return MBeanManager.getInstance().getObjectNameForMBean(
				EventProducerWrapper.getWrapper(getInstrumentedObject()));
	}

	/**
	 * Called once per fired event; only EventProducerInstrument instances receive it.
	 */
	public void notifyEventFired(final Event event)
	{
		new InstrumentNotifier<EventProducer<?>>()
		{
			protected void notifyInstrument(Instrument<EventProducer<?>> instrument)
			{
				if (instrument instanceof EventProducerInstrument)
				{
					EventProducerInstrument epInstrument = (EventProducerInstrument) instrument;
					epInstrument.onEventFired(event);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * The start and end notifications carry the same event and listener pair, so a start can be
	 * matched with its end by those two values.
	 */
	public void notifyEventProcessingStart(final Event event, final EventListener listener)
	{
		new InstrumentNotifier<EventProducer<?>>()
		{
			protected void notifyInstrument(Instrument<EventProducer<?>> instrument)
			{
				if (instrument instanceof EventProducerInstrument)
				{
					EventProducerInstrument epInstrument = (EventProducerInstrument) instrument;
					epInstrument.onEventProcessingStart(event, listener);
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyEventProcessingEnd(final Event event, final EventListener listener)
	{
		new InstrumentNotifier<EventProducer<?>>()
		{
			protected void notifyInstrument(Instrument<EventProducer<?>> instrument)
			{
				if (instrument instanceof EventProducerInstrument)
				{
					EventProducerInstrument epInstrument = (EventProducerInstrument) instrument;
					epInstrument.onEventProcessingEnd(event, listener);
				}
			}
		}.notifyInstruments(this);
	}

}
