/*
 * Instruments an ApplicationDomain for management: it reports the domain's id, its simple class
 * name, and the JMX ObjectName under which the domain's wrapper is registered. It also keeps two
 * lookup tables from ids to the instrumentations of the domain's event producers and business
 * processes. Entries are added with the add methods, keyed by the id the producer or process
 * reports, and looked up later by that same id.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.jmx.ApplicationDomainWrapper;
import com.raltetix.fpm.jmx.MBeanManager;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

public class ApplicationDomainInstrumentation extends
		ControllableProcessInstrumentation<ApplicationDomain> implements
		ApplicationDomainInstrumentationMBean
{

	private static final long serialVersionUID = -5206371830460470392L;

	/**
	 * Keyed by producer id; adding a second entry for the same id replaces the first, and looking
	 * up an unknown id returns null.
	 */
	private Map<String, EventProducerInstrumentation> eventProducersInstrumentations_ = new HashMap<String, EventProducerInstrumentation>();
	private Map<String, BusinessProcessInstrumentation> businessProcessesInstrumentations_ = new HashMap<String, BusinessProcessInstrumentation>();

	public ApplicationDomainInstrumentation(ApplicationDomain instrumentedObject)
	{
		super(instrumentedObject);
	}

	public String getInstrumentedObjectId()
	{
		return getInstrumentedObject().getId();
	}

	public String getInstrumentedObjectType()
	{
		return ApplicationDomain.class.getSimpleName();
	}

	public ApplicationDomain getApplicationDomain()
	{
		return getInstrumentedObject();
	}

	public ObjectName getInstrumentedObjectName()
	{
		// The name comes from the singleton MBeanManager and is looked up for the domain's
		// wrapper, not for the domain object itself.
		return MBeanManager.getInstance().getObjectNameForMBean(
				ApplicationDomainWrapper.getWrapper(getInstrumentedObject()));
	}

	public EventProducerInstrumentation getEventProducerInstrumentation(String eventProducerId)
	{
		return eventProducersInstrumentations_.get(eventProducerId);
	}

	public void addEventProducerInstrumentation(EventProducer<?> producer,
			EventProducerInstrumentation eventProducerInstrumentation)
	{
		eventProducersInstrumentations_.put(producer.getId(), eventProducerInstrumentation);
	}

	public BusinessProcessInstrumentation getBusinessProcessInstrumentation(String businessProcessId)
	{
		return businessProcessesInstrumentations_.get(businessProcessId);
	}

	public void addBusinessProcessInstrumentation(BusinessProcess process,
			BusinessProcessInstrumentation businessProcessInstrumentation)
	{
		businessProcessesInstrumentations_.put(process.getId(), businessProcessInstrumentation);
	}

}
