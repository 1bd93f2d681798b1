/*
 * Builds CGLIB proxies of event producers on top of the start, pause and stop interception
 * inherited from ControllableProcessInterceptor. Each of those lifecycle hooks is forwarded to the
 * producer's EventProducerInstrumentation when one exists. This class's own two callbacks follow
 * all inherited ones. The no-argument init registers the producer's JMX MBeans before it runs, and
 * addListener swaps the listener for an EventListenerWrapper so that each event delivery is
 * bracketed by processing start and end notifications. accept checks these two methods first and
 * passes anything else to the parent.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.EventProducerInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.jmx.EventProducerWrapper;
import com.raltetix.fpm.jmx.GenericMBean;
import com.raltetix.fpm.jmx.MBeanManager;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;

public class EventProducerInterceptor extends ControllableProcessInterceptor<EventProducer>
{
    /**
     * Offsets from startIndex_, which initCallbacks sets to the inherited callback count.
     */
    private static final int INIT_CALLBACK=0;
    private static final int ADD_LISTENER_CALLBACK=1;
    
    private int startIndex_;
    private Callback callbacks_[];

    /************************************** PUBLIC ******************************************/

    public <ACTUAL_TYPE extends EventProducer> ACTUAL_TYPE createInstance(Class<ACTUAL_TYPE> interceptedClass,String id)
    {
        // The id is the sole constructor argument, so the intercepted class needs a constructor
        // that takes a single String.
        return (ACTUAL_TYPE)super.createInstance(interceptedClass,new Class[] {String.class},
                new Object[] {id});
    }

    /*********************************** PROTECTED *****************************************/

    protected Callback[] initCallbacks()
    {
        Callback callbacks[]=super.initCallbacks();
        // Example: if the inherited array has 5 entries, init maps to 5 and addListener maps to 6.
        startIndex_=callbacks.length;

        if (callbacks_==null)
        {
            callbacks_=new Callback[] {new InitCallback(),new AddListenerCallback()};
        }

        return (Callback[])ArrayUtils.addAll(callbacks,callbacks_);
    }

    public int accept(Method method)
    {
        if (method.getName().equals("init") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            return startIndex_+INIT_CALLBACK;
        }

        // Only the overload whose single parameter is exactly EventListener is matched; an
        // addListener with any other parameter type falls through to the parent.
        if (method.getName().equals("addListener") &&
            method.getParameterTypes().length==1 &&
            method.getParameterTypes()[0].equals(EventListener.class) &&
            !method.isBridge())
        {
            return startIndex_+ADD_LISTENER_CALLBACK;
        }

        return super.accept(method);
    }

    /************************************** PRIVATE *****************************************/

    private EventProducerInstrumentation getInstrumentation(EventProducer instance)
    {
       return InstrumentationManager.getInstance().getEventProducerInstrumentation(instance);
    }

    /**
     * Every hook looks up the instrumentation afresh on each call and does nothing when it is
     * null.
     */
    protected void beforeStart(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyBeforeStart();
        }
    }

    protected void afterStartReturning(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterStartCompletion();
        }
    }

    protected void afterStartThrowing(EventProducer instance,Exception exc)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterStartException(exc);
        }
    }

    protected void beforePause(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyBeforePause();
        }
    }

    protected void afterPauseReturning(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterPauseCompletion();
        }
    }

    protected void afterPauseThrowing(EventProducer instance,Exception exc)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterPauseException(exc);
        }
    }

    protected void beforeStop(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyBeforeStop();
        }
    }

    protected void afterStopReturning(EventProducer instance)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterStopCompletion();
        }
    }

    protected void afterStopThrowing(EventProducer instance,Exception exc)
    {
        EventProducerInstrumentation instrumentation=getInstrumentation(instance);
        if (instrumentation!=null)
        {
            instrumentation.notifyAfterStopException(exc);
        }
    }

    /************************************* PRIVATE ********************************************/

    private static class InitCallback extends MethodInterceptorSupport<EventProducer>
    {
        /**
         * Registration happens before the real init, so a failure there stops init from running.
         */
        public Object interceptMethod(EventProducer proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            EventProducerWrapper wrapper=EventProducerWrapper.getWrapper(proxy);
            MBeanManager.getInstance().registerMBean(wrapper);
            MBeanManager.getInstance().registerMBean((GenericMBean)wrapper.getConfigurationMBean());
            return methodProxy.invokeSuper(proxy,args);
        }
    }

    private static class AddListenerCallback<T extends Event> extends MethodInterceptorSupport<EventProducer<T>>
    {
        public Object interceptMethod(EventProducer<T> proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            EventListener<T> listener=(EventListener<T>)args[0];

            // The caller's argument array is changed in place before the real addListener runs, so
            // the producer stores the wrapper rather than the original listener; getListener
            // returns the original.
            args[0]=new EventListenerWrapper<T>(listener,proxy);
            
            return methodProxy.invokeSuper(proxy,args);
        }
    }

    /**
     * Keeps both the real listener and the producer proxy; the proxy is the key used to find the
     * instrumentation when an event is delivered.
     */
    public static class EventListenerWrapper<T extends Event> implements EventListener<T>
    {
        private EventListener<T> listener_;
        private EventProducer<T> producer_;

        public EventListenerWrapper(EventListener<T> listener,EventProducer<T> producer)
        {
            listener_=listener;
            producer_=producer;
        }

        public EventListener<T> getListener()
        {
            return listener_;
        }

        public void onEvent(T event) throws Throwable
        {
            // The instrumentation is looked up for each event rather than when the wrapper was
            // created, and the notifications name the original listener rather than this wrapper.
            EventProducerInstrumentation instrumentation=InstrumentationManager.getInstance().getEventProducerInstrumentation(producer_);
            if (instrumentation!=null)
            {
                instrumentation.notifyEventProcessingStart(event,listener_);
            }
            try
            {
                listener_.onEvent(event);
            }
            finally
            {
                // This is in finally, so the end notification is sent even when the listener
                // throws, and the exception still propagates.
                if (instrumentation!=null)
                {
                    instrumentation.notifyEventProcessingEnd(event,listener_);
                }
            }
        }
    }
}
