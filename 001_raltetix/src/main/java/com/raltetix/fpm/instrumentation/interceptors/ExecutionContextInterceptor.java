/*
 * Intercepts calls on generated ExecutionContext subclasses to hook monitoring into the context's
 * lifecycle and event dispatch. accept maps a method to an index by its name and parameter count,
 * and initCallbacks supplies the callback array those indices address. initialize registers the
 * context with MBeanManager before it runs, and shutdown runs first and then shuts MBeanManager
 * down. Both dispatch methods report the event to instrumentation before the real dispatch, and
 * every other method goes to the pass-through.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.ExecutionContext;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.InternalEvent;
import com.raltetix.fpm.events.processevents.BusinessProcessEvent;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.EventProducerInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.jmx.MBeanManager;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

class ExecutionContextInterceptor extends GenericInterceptor<ExecutionContext>{
	
	
	/**
	 * Reports an event to instrumentation before the intercepted dispatch runs, so the
	 * instrumentation sees it even if the dispatch then throws.
	 */
	private static class DispatchEventCallback extends MethodInterceptorSupport<ExecutionContext>{

		@Override
		public Object interceptMethod(ExecutionContext obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable
		{
			// The first argument of both dispatch methods is taken as the event; a null event
			// fails at getEventProducer with a NullPointerException before any dispatch.
			Event event = (Event) args[0];
			// Internal events are not reported to a producer, and a producer with no registered
			// instrumentation is skipped.
			if(!(event instanceof InternalEvent))
			{
				EventProducerInstrumentation eventProducerInstrumentation = InstrumentationManager.getInstance().getEventProducerInstrumentation(event.getEventProducer());
				if(eventProducerInstrumentation != null)
					eventProducerInstrumentation.notifyEventFired(event);
			}
			
			// A business process event is also reported to the instrumentation of its producer's
			// process, tagged with the producer's id.
			if(event instanceof BusinessProcessEvent)
			{
				BusinessProcessEvent processEvent = (BusinessProcessEvent) event;
				BusinessProcessInstrumentation businessProcessInstrumentation = 
						InstrumentationManager.getInstance().getBusinessProcessInstrumentation(processEvent.getEventProducer().getBusinessProcess());
				if(businessProcessInstrumentation != null)
				{
					businessProcessInstrumentation.notifyOnOutgoingEvent(processEvent, processEvent.getEventProducer().getId());
				}
			}
				
			return proxy.invokeSuper(obj, args);
		}
	}
		
	/**
	 * Creates the MBean context and registers the context before the original initialize runs.
	 */
	private static class InitCallback extends MethodInterceptorSupport<ExecutionContext>{

		@Override
		public Object interceptMethod(ExecutionContext obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable
		{
			MBeanManager.getInstance().createContext(obj);
			MBeanManager.getInstance().registerMBean(obj);
			return proxy.invokeSuper(obj, args);
		}
		
	}
	
	private static class ShutdownCallback extends MethodInterceptorSupport<ExecutionContext>{

		@Override
		public Object interceptMethod(ExecutionContext obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable
		{
			// The original shutdown runs first; if it throws, MBeanManager.shutdown is not
			// reached.
			Object result = proxy.invokeSuper(obj, args);
			MBeanManager.getInstance().shutdown();
			return result;
		}
		
	}
	
	private static final int INITIALIZE_CALLBACK = 1;
	private static final int SHUTDOWN_CALLBACK = 2;
	private static final int DISPATCH_EVENT = 3;
	/**
	 * Built lazily by initCallbacks and reused on later calls; each index constant names its slot.
	 */
	private Callback[] callbacks_;

	@Override
	protected Callback[] initCallbacks()
	{
		if(callbacks_ == null)
		{
			// Indices 1 to 3 fill three of the four slots, so NOOP_CALLBACK must name the
			// remaining one or the pass-through would be overwritten.
			callbacks_ = new Callback[4];
			callbacks_[NOOP_CALLBACK] = NoOp.INSTANCE;
			callbacks_[INITIALIZE_CALLBACK] = new InitCallback();
			callbacks_[SHUTDOWN_CALLBACK] = new ShutdownCallback();
			callbacks_[DISPATCH_EVENT] = new DispatchEventCallback();
		}
		return callbacks_;
	}

	@Override
	public int accept(Method method)
	{
		// Matching uses only the name and parameter count and skips bridge methods, so the
		// declared method gets the callback rather than a bridge to it. For example,
		// dispatchSynchronousEvent with two parameters yields 3 and reaches DispatchEventCallback,
		// while an initialize taking one argument falls through to NOOP_CALLBACK.
		if(method.getName().equals("initialize") && method.getParameterTypes().length == 0 && ! method.isBridge())
			return INITIALIZE_CALLBACK;
		if(method.getName().equals("shutdown") && method.getParameterTypes().length == 0 && ! method.isBridge())
			return SHUTDOWN_CALLBACK;
		if(method.getName().equals("dispatchAsynchronousEvent") && method.getParameterTypes().length == 2 && ! method.isBridge())
			return DISPATCH_EVENT;
		if(method.getName().equals("dispatchSynchronousEvent") && method.getParameterTypes().length == 2 && ! method.isBridge())
			return DISPATCH_EVENT;
		
		return NOOP_CALLBACK;
	}

}
