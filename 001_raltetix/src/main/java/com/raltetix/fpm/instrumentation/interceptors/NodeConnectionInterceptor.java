/*
 * Proxies an output connection between two nodes. Each one-argument process call is forwarded by
 * reflection to the target node, wrapped in before and after outgoing-message notifications, under
 * the connection name, on the source node's instrumentation. Any other method goes to the callback
 * built from the target node. The nodes and name are fixed at construction, and a new callback
 * pair is built for each proxy created.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.instrumentation.NodeInstrumentation;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.fpm.nodes.OutputConnectable;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

public class NodeConnectionInterceptor extends GenericInterceptor<OutputConnectable>{

	private static final int DELEGATE = 0;
	private static final int PROCESS_CALLBACK = 1;
	
	private static class ProcessCallback  extends MethodInterceptorSupport<OutputConnectable>{
		
		private String connectionName_;
		private Node sourceNode_;
		private Node targetNode_;
		private NodeInstrumentation sourceNodeInstrumentation_;
		
		public ProcessCallback(String connectionName, Node sourceNode, Node targetNode)
		{
			super();
			connectionName_ = connectionName;
			sourceNode_ = sourceNode;
			targetNode_ = targetNode;
			
		}
		
		@Override
		public Object interceptMethod(OutputConnectable obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable
		{
			Object message = args[0];
			// Looked up lazily and cached once found. While the manager returns null,
			// notifications are skipped and the lookup repeats on the next call.
			NodeInstrumentation instrumentation = getSourceNodeInstrumentation();
			if(instrumentation != null)
				instrumentation.notifyBeforeOutgoingMessage(connectionName_, message);
			Object result;
			try
			{
				// Invoked on the target node, not on the proxy. An exception it throws arrives
				// wrapped in InvocationTargetException, which the base class unwraps.
				result = method.invoke(targetNode_, args);
			}
			finally
			{
				// Placed in finally, so the after notification fires even when the target throws.
				if(instrumentation != null)
					instrumentation.notifyAfterOutgoingMessage(connectionName_, message);
				
			}
			return result;
		}
		
		private NodeInstrumentation getSourceNodeInstrumentation()
		{
			if(sourceNodeInstrumentation_ == null)
				sourceNodeInstrumentation_ = InstrumentationManager.getInstance().getNodeInstrumentation(sourceNode_);
			return sourceNodeInstrumentation_;
		}
		
	}
	
	private String connectionName_;
	private Node targetNode_;
	private Node sourceNode_;

	
	public NodeConnectionInterceptor(Node sourceNode, Node targetNode, String connectionName)
	{
		super();
		sourceNode_ = sourceNode;
		targetNode_ = targetNode;
		connectionName_ = connectionName;
	}

	@Override
	protected Callback[] initCallbacks()
	{		
		Callback[] callbacks = new Callback[2];
		callbacks[DELEGATE] = new DelegateCallback(targetNode_);
		callbacks[PROCESS_CALLBACK] = new ProcessCallback(connectionName_, sourceNode_, targetNode_);
			
		return callbacks;
	}

	@Override
	public int accept(Method method)
	{
		// Matches by name and parameter count only, so a single parameter of any type is routed to
		// the process callback.
		if(method.getName().equals("process") && method.getParameterTypes().length ==1)
			return PROCESS_CALLBACK;
		else
			return DELEGATE;
	}

}
