/*
 * Offers static factories that build instrumented instances of framework types, each delegating to
 * one interceptor held for the life of the class. Producers, processes and domains take a type and
 * an id, the input factories take the payload class, and the output factories take nothing.
 * Objects should be created through here, since a plain new would not pass through the
 * interceptors.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessExceptionInput;
import com.raltetix.fpm.BusinessProcessExceptionOutput;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.BusinessProcessOutput;
import com.raltetix.fpm.ExecutionContext;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.nodes.Node;

public class Interceptors {
	
	/**
	 * Created once when the class loads and shared by every caller, so any state an interceptor
	 * keeps is shared across all objects it creates.
	 */
	private static ExecutionContextInterceptor executionContextInterceptor = new ExecutionContextInterceptor();
	private static ApplicationDomainInterceptor applicationDomainInterceptor = new ApplicationDomainInterceptor();
	private static EventProducerInterceptor eventProducerInterceptor = new EventProducerInterceptor();
	private static BusinessProcessInterceptor businessProcessInterceptor = new BusinessProcessInterceptor();
	/**
	 * A second, separate BusinessProcessInterceptor, so sub-processes are built through an
	 * instance distinct from the one used for top-level processes.
	 */
	private static BusinessProcessInterceptor subProcessInterceptor = new BusinessProcessInterceptor();
	private static BusinessProcessOutputInterceptor businessProcessOutputInterceptor = new BusinessProcessOutputInterceptor();
	private static BusinessProcessExceptionOutputInterceptor businessProcessExceptionOutputInterceptor = new BusinessProcessExceptionOutputInterceptor();
	private static BusinessProcessInputInterceptor businessProcessInputInterceptor = new BusinessProcessInputInterceptor();
	private static BusinessProcessExceptionInputInterceptor businessProcessExceptionInputInterceptor = new BusinessProcessExceptionInputInterceptor();
	private static NodeInterceptor nodeInterceptor = new NodeInterceptor();
	private static InstrumentInterceptor instrumentInterceptor = new InstrumentInterceptor();
	
	/**
	 * Returns a subclass of type whose initialize, shutdown and dispatch methods are routed
	 * through ExecutionContextInterceptor's callbacks.
	 */
	public static <T extends ExecutionContext> T createExecutionContext(Class<T> type)
	{
		return executionContextInterceptor.createInstance(type);
	}
	
	public static <T extends ApplicationDomain> T createApplicationDomain(Class<T> type, String id)
	{
		return applicationDomainInterceptor.createInstance(type, id);
	}
	
	/**
	 * E ties the producer's event type to T, so the returned producer keeps its event type for
	 * callers.
	 */
	public static <E extends Event, T extends EventProducer<E>> T createEventProducer(Class<T> type, String id)
	{
		return eventProducerInterceptor.createInstance(type, id);
	}
	
	public static <T extends BusinessProcess> T createBusinessProcess(Class<T> type, String id)
	{
		return businessProcessInterceptor.createInstance(type, id);
	}

	public static <T extends BusinessProcess> T createSubProcess(Class<T> type, String id)
	{
		return subProcessInterceptor.createInstance(type, id);
	}

	/**
	 * No class argument: the payload type exists only at compile time, unlike the input factories
	 * below, which pass the class to createInstanceFor.
	 */
	public static <T> BusinessProcessOutput<T> createBusinessProcessOutput()
	{
		return businessProcessOutputInterceptor.createInstance();
	}
	
	public static <T> BusinessProcessExceptionOutput<T> createBusinessProcessExceptionOutput()
	{
		return businessProcessExceptionOutputInterceptor.createInstance();
	}
	
	public static <T> BusinessProcessInput<T> createBusinessProcessInput(Class<T> type)
	{
		return businessProcessInputInterceptor.createInstanceFor(type);
	}

	public static <T> BusinessProcessExceptionInput<T> createBusinessProcessExceptionInput(Class<T> type)
	{
		return businessProcessExceptionInputInterceptor.createInstanceFor(type);
	}

	/**
	 * Unlike the other factories, node and instrument creation declare throws Exception, so
	 * callers must handle whatever the interceptor's createInstance raises.
	 */
	public static <T extends Node> T createNode(Class<T> type) throws Exception
	{
		return nodeInterceptor.createInstance(type);
	}
	
	public static <T extends Instrument> T createInstrument(Class<T> type) throws Exception
	{
		return instrumentInterceptor.createInstance(type);
	}
}
