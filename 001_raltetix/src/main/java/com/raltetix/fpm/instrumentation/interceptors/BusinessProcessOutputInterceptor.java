/*
 * Wraps business process outputs in CGLIB proxies that report each outgoing message to the owning
 * process's instrumentation when that process is a sub-process. Every other call, and process
 * calls made on outputs of top-level processes, go straight to the real method. accept picks the
 * interception callback only for the non-bridge, single-argument process method whose generic
 * parameter is the output's message type, and gives all other methods the NoOp callback. The
 * two-slot callback array is built once and then reused.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.BusinessProcessOutput;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

public class BusinessProcessOutputInterceptor extends GenericInterceptor<BusinessProcessOutput>
{
    /**
     * Index in the two-slot array; the other slot, NOOP_CALLBACK, is inherited from the supertype.
     */
    private static final int PROCESS_CALLBACK = 1;

    private Callback callbacks_[];

    /**
     * Create instance.
     *
     * @param <MESSAGE_TYPE> the output's message type
     * @return the instrumented instance
     */
    public <MESSAGE_TYPE> BusinessProcessOutput<MESSAGE_TYPE> createInstance()
    {
        return super.createInstance(BusinessProcessOutput.class);
    }

    /**************************************** PROTECTED ***************************************/

    protected Callback[] initCallbacks()
    {
        if (callbacks_==null)
        {
            callbacks_=new Callback[2];

            callbacks_[NOOP_CALLBACK]= NoOp.INSTANCE;
            callbacks_[PROCESS_CALLBACK]=new ProcessCallback();
        }

        return callbacks_;
    }

    public int accept(Method method)
    {
        if (isProcessMethod(method) &&
            !method.isBridge()) // don't instrument the bridge method
        {
            return PROCESS_CALLBACK;
        }
        else
        {
            return NOOP_CALLBACK;
        }
    }

    /*************************************** PRIVATE ******************************************/

    private static class ProcessCallback extends MethodInterceptorSupport<BusinessProcessOutput>
    {
        public Object interceptMethod(BusinessProcessOutput proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            if (proxy.getBusinessProcess().isSubProcess())
            {
                // The same message object and output id are passed to both the before and the
                // after notification.
                Object message=args[0];
                BusinessProcessInstrumentation instrumentation=InstrumentationManager.getInstance().
                        getBusinessProcessInstrumentation(proxy.getBusinessProcess());
                if (instrumentation!=null)
                {
                    instrumentation.notifyBeforeOutgoingMessage(message,proxy.getId());
                }

                // The after-notification sits in finally, so it is sent whether process returns or
                // throws, and any exception still propagates.
                try
                {
                    return methodProxy.invokeSuper(proxy,args);
                }
                finally
                {
                    if (instrumentation!=null)
                    {
                        instrumentation.notifyAfterOutgoingMessage(message,proxy.getId());
                    }
                }

            }
            else
            {
                return methodProxy.invokeSuper(proxy,args);
            }

        }
    }

    /************************************* PRIVATE ********************************************/

    private boolean isProcessMethod(Method method)
    {
        if (method.getName().equals("process") &&
            method.getParameterTypes().length==1)
        {
            // The comparison uses the type that ReflectionUtils resolves for OutputConnectable's
            // first type parameter from the declaring class, so a process overload whose declared
            // parameter type differs is rejected.
            Type messageType=ReflectionUtils.resolveTypeVariable(method.getDeclaringClass(),OutputConnectable.class.getTypeParameters()[0]);

            if (method.getGenericParameterTypes()[0].equals(messageType))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
