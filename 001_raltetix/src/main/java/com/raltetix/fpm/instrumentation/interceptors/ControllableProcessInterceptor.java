/*
 * Abstract base for interceptors of controllable processes. It routes the no-argument, non-bridge
 * start, pause and stop methods to callbacks that call subclass hooks before the real method and
 * again after it returns or throws. Its three callbacks are appended after the parent's, and
 * accept offsets their positions by the parent's callback count recorded in initCallbacks, so
 * initCallbacks must run before accept. A subclass can stack further callbacks the same way, by
 * calling this initCallbacks and offsetting from the length of its result. The callbacks are inner
 * classes so that they can reach the hooks of the enclosing interceptor instance.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.process.ControllableProcess;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;

abstract class ControllableProcessInterceptor<WRAPPED_TYPE extends ControllableProcess> extends ParameterizedTypeInterceptor<WRAPPED_TYPE>
{
    /**
     * Positions within callbacks_, not within the combined array.
     */
    private static final int STOP_CALLBACK = 2;
    private static final int PAUSE_CALLBACK = 1;
    private static final int START_CALLBACK = 0;

    private Callback callbacks_[];
    private int inheritedCallbacksNumber_;

    /************************************** PROTECTED ****************************************/

    protected Callback[] initCallbacks()
    {
        // Example: with 2 inherited callbacks, start maps to 2, pause to 3 and stop to 4.
        Callback inheritedCallbacks[]=super.initCallbacks();
        inheritedCallbacksNumber_=inheritedCallbacks.length;

        if (callbacks_==null)
        {
            callbacks_=new Callback[3];
            callbacks_[START_CALLBACK]=new StartCallback();
            callbacks_[PAUSE_CALLBACK]=new PauseCallback();
            callbacks_[STOP_CALLBACK]=new StopCallback();
        }
        return (Callback[])ArrayUtils.addAll(inheritedCallbacks,callbacks_);
    }

    /********************** Filters method which need to be instrumented *********************/

    public int accept(Method method)
    {
        int index=-1;

        // The three tests are independent, and because the names differ, at most one of them sets
        // index.
        if (method.getName().equals("start") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            index=START_CALLBACK;
        }
        if (method.getName().equals("pause") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            index=PAUSE_CALLBACK;
        }
        if (method.getName().equals("stop") &&
            method.getParameterTypes().length==0 &&
            !method.isBridge())
        {
            index=STOP_CALLBACK;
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

    /*************** These methods will be called by the interception proxy object ************/

    protected abstract void beforeStart(WRAPPED_TYPE instance);
    /**
     * Each hook receives the proxy itself; the Throwing hooks get the exception before it is
     * rethrown.
     */
    protected abstract void afterStartReturning(WRAPPED_TYPE instance);
    protected abstract void afterStartThrowing(WRAPPED_TYPE instance,Exception exc);

    protected abstract void beforePause(WRAPPED_TYPE instance);
    protected abstract void afterPauseReturning(WRAPPED_TYPE instance);
    protected abstract void afterPauseThrowing(WRAPPED_TYPE instance,Exception exc);

    protected abstract void beforeStop(WRAPPED_TYPE instance);
    protected abstract void afterStopReturning(WRAPPED_TYPE instance);
    protected abstract void afterStopThrowing(WRAPPED_TYPE instance,Exception exc);

    /*************************************** PRIVATE ******************************************/

    private class StartCallback extends MethodInterceptorSupport<WRAPPED_TYPE>
    {
        /**
         * afterStartReturning runs inside the try, so an exception it throws is also passed to
         * afterStartThrowing; an exception thrown by afterStartThrowing propagates in place of the
         * original.
         */
        public Object interceptMethod(WRAPPED_TYPE proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            beforeStart(proxy);
            try
            {
                Object result=methodProxy.invokeSuper(proxy,args);
                afterStartReturning(proxy);
                return result;
            }
            catch (Exception exc)
            {
                afterStartThrowing(proxy,exc);
                throw exc;
            }
        }
    }

    /**
     * Same order as StartCallback, using the pause hooks.
     */
    private class PauseCallback extends MethodInterceptorSupport<WRAPPED_TYPE>
    {
        public Object interceptMethod(WRAPPED_TYPE proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            beforePause(proxy);
            try
            {
                Object result=methodProxy.invokeSuper(proxy,args);
                afterPauseReturning(proxy);
                return result;
            }
            catch (Exception exc)
            {
                afterPauseThrowing(proxy,exc);
                throw exc;
            }

        }
    }

    /**
     * Same order as StartCallback, using the stop hooks.
     */
    private class StopCallback extends MethodInterceptorSupport<WRAPPED_TYPE>
    {
        public Object interceptMethod(WRAPPED_TYPE proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            beforeStop(proxy);
            try
            {
                Object result=methodProxy.invokeSuper(proxy,args);
                afterStopReturning(proxy);
                return result;
            }
            catch (Exception exc)
            {
                afterStopThrowing(proxy,exc);
                throw exc;
            }
        }
    }



}
