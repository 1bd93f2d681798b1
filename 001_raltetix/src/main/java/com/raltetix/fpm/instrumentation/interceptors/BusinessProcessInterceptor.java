/*
 * Builds CGLIB proxy subclasses of business processes and sends selected calls through callbacks
 * that add JMX registration and instrumentation notifications around the real method.
 * initCallbacks appends this class's four callbacks after the parent interceptor's callbacks.
 * accept then maps the non-bridge, no-argument initialize and startProcess methods to positions in
 * that combined array by adding the parent's callback count, and leaves every other method to the
 * parent. That count is recorded only inside initCallbacks, so initCallbacks has to run before
 * accept is consulted.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.jmx.BusinessProcessWrapper;
import com.raltetix.fpm.jmx.GenericMBean;
import com.raltetix.fpm.jmx.MBeanManager;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;

class BusinessProcessInterceptor extends ParameterizedTypeInterceptor<BusinessProcess>
{
    /**
     * These are positions inside callbacks_ only; accept adds inheritedCallbacksNumber_ to turn
     * them into positions in the array that initCallbacks returns.
     */
    private static final int INIT_CALLBACK=0;
    private static final int START_PROCESS=1;
    private static final int COMMIT_PROCESS=2;
    private static final int ROLLBACK_PROCESS=3;

    private Callback callbacks_[];
    /**
     * Length of the parent's callback array, set by initCallbacks; until then it is 0, and the
     * offsets computed in accept would land on the parent's slots.
     */
    private int inheritedCallbacksNumber_;



    /**
     * The name is passed as the sole constructor argument, so the intercepted class needs a
     * constructor that takes a single String.
     */
    public <ACTUAL_TYPE extends BusinessProcess> ACTUAL_TYPE createInstance(Class<ACTUAL_TYPE> interceptedClass,String name)
    {
        return (ACTUAL_TYPE)super.createInstance(interceptedClass,new Class[] {String.class},
                new Object[] {name});
    }

    /************************************* PROTECTED ****************************************/

    protected Callback[] initCallbacks()
    {
        // For example, if the parent returns 2 callbacks, the combined array has 6 entries,
        // initialize maps to 2 and startProcess maps to 3.
        Callback callbacks[]=super.initCallbacks();
        inheritedCallbacksNumber_=callbacks.length;

        if (callbacks_==null)
        {
            callbacks_=new Callback[4];

            callbacks_[INIT_CALLBACK]=new InitCallback();
            callbacks_[START_PROCESS]=new StartProcessCallback();
            callbacks_[COMMIT_PROCESS]=new CommitProcessCallback();
            callbacks_[ROLLBACK_PROCESS]=new RollbackProcessCallback();
        }

        // Parent callbacks come first so that their indices stay valid in the combined array.
        return (Callback[])ArrayUtils.addAll(callbacks,callbacks_);
    }

    @Override
    public int accept(Method method)
    {
        int index=-1;

        // Bridge methods are skipped so that only the real method is intercepted and not its
        // synthetic forwarder as well.
        if (method.getName().equals("initialize") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            index=INIT_CALLBACK;
        }

        if (method.getName().equals("startProcess") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            index=START_PROCESS;
        }

        if (index==-1)
        {
            return super.accept(method);
        }
        else
        {
            return index+inheritedCallbacksNumber_;
        }

    }

    /**************************************** PRIVATE ***************************************/

    private static class InitCallback extends MethodInterceptorSupport<BusinessProcess>
    {
        /**
         * The MBeans for the process wrapper and its configuration are registered before the real
         * initialize runs; if a registration throws, initialize is not called.
         */
        public Object interceptMethod(BusinessProcess proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            BusinessProcessWrapper wrapper=BusinessProcessWrapper.getWrapper(proxy);
            MBeanManager.getInstance().registerMBean(wrapper);
            MBeanManager.getInstance().registerMBean((GenericMBean)wrapper.getConfigurationMBean());
            return methodProxy.invokeSuper(proxy,args);
        }
    }

    private static class StartProcessCallback extends MethodInterceptorSupport<BusinessProcess>
    {
        public Object interceptMethod(BusinessProcess proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            // The event is read before the real startProcess runs and is handed to notifyOnStart
            // afterwards; an exception from startProcess skips the notification.
            Event event=proxy.getEvent();

            Object result=methodProxy.invokeSuper(proxy,args);

            BusinessProcessInstrumentation instrumentation=getInstrumentation(proxy);
            if (instrumentation!=null)
            {
                instrumentation.notifyOnStart(event);
            }
            return result;
        }
    }

    private static class CommitProcessCallback extends MethodInterceptorSupport<BusinessProcess>
    {
        /**
         * Sends a notification before the real commit, then either the completion or the
         * exception, which is rethrown unchanged; a Throwable that is not an Exception bypasses
         * the catch, so no after-notification is sent for it.
         */
        public Object interceptMethod(BusinessProcess proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            BusinessProcessInstrumentation instrumentation=getInstrumentation(proxy);
            if (instrumentation!=null)
            {
                instrumentation.notifyBeforeCommit();
            }
            try
            {
                Object result=methodProxy.invokeSuper(proxy,args);

                if (instrumentation!=null)
                {
                    instrumentation.notifyAfterCommitCompletion();
                }
                return result;
            }
            catch (Exception exc)
            {
                if (instrumentation!=null)
                {
                    instrumentation.notifyAfterCommitException(exc);
                }
                throw exc;
            }
        }
    }

    private static class RollbackProcessCallback extends MethodInterceptorSupport<BusinessProcess>
    {
        public Object interceptMethod(BusinessProcess proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            BusinessProcessInstrumentation instrumentation=getInstrumentation(proxy);
            if (instrumentation!=null)
            {
                // The first argument is cast to Throwable and reported as the rollback cause
                // before the real method runs, so the intercepted method's first parameter has to
                // be a Throwable.
                instrumentation.notifyBeforeRollback((Throwable)args[0]);
            }
            try
            {
                Object result=methodProxy.invokeSuper(proxy,args);

                if (instrumentation!=null)
                {
                    instrumentation.notifyAfterRollbackCompletion();
                }
                return result;
            }
            catch (Exception exc)
            {
                if (instrumentation!=null)
                {
                    instrumentation.notifyAfterRollbackException(exc);
                }
                throw exc;
            }
        }
    }

    /************************************* PRIVATE ******************************************/

    private static BusinessProcessInstrumentation getInstrumentation(BusinessProcess process)
    {
        // Callers treat a null result as no instrumentation for this process and skip every
        // notification.
        return InstrumentationManager.getInstance().getBusinessProcessInstrumentation(process);
    }
}
