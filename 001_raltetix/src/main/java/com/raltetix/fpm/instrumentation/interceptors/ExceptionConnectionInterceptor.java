/*
 * Wraps calls on a Node proxy so that an exception passed from a source node to a target node is
 * reported to the source node's instrumentation. The accept filter picks an index into the
 * callback array built by initCallbacks for each method. processException calls go to
 * ProcessCallback, and every other method goes to DelegateCallback bound to the target.
 * ProcessCallback sends a notification before the call, forwards the call to the target, and sends
 * a second notification after it in a finally block.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.instrumentation.NodeInstrumentation;
import com.raltetix.fpm.nodes.Node;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

public class ExceptionConnectionInterceptor extends GenericInterceptor<Node>
{
    /**
     * These are slot indices in the initCallbacks array, so the values accept returns must match
     * them.
     */
    private static final int DELEGATE=0;
    private static final int PROCESS_CALLBACK=1;
    
    private Node sourceNode_;
    private Node targetNode_;

    public ExceptionConnectionInterceptor(Node sourceNode,Node targetNode)
    {
        sourceNode_=sourceNode;
        targetNode_=targetNode;
    }

    protected Callback[] initCallbacks()
    {
        Callback callbacks[]=new Callback[2];

        callbacks[DELEGATE]=new DelegateCallback(targetNode_);
        callbacks[PROCESS_CALLBACK]=new ProcessCallback(sourceNode_,targetNode_);

        return callbacks;
    }

    /***************** Filters methods which need to be instrumented *********************/

    public int accept(Method method)
    {
        // Only the two-argument form whose first parameter type is exactly Exception gets
        // instrumented. Bridge methods fall through to DELEGATE.
        if (method.getName().equals("processException") &&
                method.getParameterTypes().length==2 &&
                method.getParameterTypes()[0].equals(Exception.class) &&
                !method.isBridge())
        {
            return PROCESS_CALLBACK;
        }
        else
        {
            return DELEGATE;
        }
    }

    /************************************** PRIVATE *******************************************/

    private static class ProcessCallback extends MethodInterceptorSupport<Node>
    {
        private final Node sourceNode_;
        private final Node targetNode_;
        private NodeInstrumentation sourceNodeInstrumentation_;

        public ProcessCallback(Node sourceNode,Node targetNode)
        {
            sourceNode_=sourceNode;
            targetNode_=targetNode;
        }

        public Object interceptMethod(Node proxy,Method method,Object[] args,MethodProxy methodProxy) throws Throwable
        {
            Exception exc=(Exception)args[0];
            Object message = args[1];

            if (getSourceNodeInstrumentation()!=null)
            {
                getSourceNodeInstrumentation().notifyBeforeOutgoingException(exc,message);
            }
            try
            {
                // The call is forwarded reflectively to the target node rather than through proxy
                // or methodProxy, so the target's own implementation runs.
                return method.invoke(targetNode_,args);
            }
            finally
            {
                // This sits in finally so the after-notification fires even when the target's
                // handler throws.
                if (getSourceNodeInstrumentation()!=null)
                {
                    getSourceNodeInstrumentation().notifyAfterOutgoingException(exc,message);
                }
            }
        }

        private NodeInstrumentation getSourceNodeInstrumentation()
        {
            // The lookup happens on first use and the result is cached. A null result isn't
            // cached, so the lookup repeats on each call until instrumentation exists.
            if (sourceNodeInstrumentation_==null)
            {
                sourceNodeInstrumentation_=InstrumentationManager.getInstance().getNodeInstrumentation(sourceNode_);
            }
            return sourceNodeInstrumentation_;
        }
    }
}
