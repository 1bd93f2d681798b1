/*
 * Builds cglib proxies of process nodes so that calls on them pass through instrumentation and
 * dynamic-parameter hooks. accept maps each method of the proxied class to a callback index, and
 * initCallbacks builds the array those indexes point into: the parent's callbacks first, then this
 * class's eight. Handlers for messages, exceptions and events first evaluate dynamic parameters
 * kept in one DynaParamsNodeImpl, which the callbacks of one initCallbacks call share. They then
 * notify instrumentation before and after the real method. Connection methods wrap the target in
 * another interceptor proxy and record the link, and init registers MBeans; initCallbacks must run
 * before accept, which offsets by the count it stores.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.instrumentation.NodeInstrumentation;
import com.raltetix.fpm.jmx.GenericMBean;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.jmx.NodeWrapper;
import com.raltetix.fpm.nodes.DynaParamsNode;
import com.raltetix.fpm.nodes.DynaParamsNodeImpl;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.utils.reflection.ReflectionUtils;
import com.raltetix.utils.scripting.EvaluationException;
import com.raltetix.utils.scripting.Expression;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class NodeInterceptor extends ParameterizedTypeInterceptor<Node> {

	/**
	 * Positions within this class's own block of callbacks; accept adds inheritedCallbacksNumber_
	 * to turn them into indexes of the combined array.
	 */
	private static final int CONNECT_NODE_TO_EXIT_CALLBACK = 0x00;
	private static final int CONNECT_NODE_TO_EXCEPTION_CALLBACK = 0x01;
	private static final int PROCESS_CALLBACK = 0x02;
	private static final int PROCESS_EXCEPTION_CALLBACK = 0x03;
	private static final int ON_EVENT_CALLBACK = 0x04;
	private static final int SET_DYNAMIC_PARAM_CALLBACK = 0x05;
	private static final int SET_DYNAMIC_PARAM_VALUES_CALLBACK = 0x06;
	private static final int INIT_CALLBACK = 0x07;
	/**
	 * Length of the parent's callback array, set by initCallbacks; until that runs it is zero and
	 * accept returns unshifted indexes.
	 */
	private int inheritedCallbacksNumber_;

	/**
	 * Handles connectNodeTo methods whose single argument is an exception-receiving target.
	 */
	private static class ExceptionConnectionCallback extends
			MethodInterceptorSupport<Node> {
		@Override
		public Object interceptMethod(Node obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			ExceptionOutputConnectable targetNode = (ExceptionOutputConnectable) args[0];
			// The connection name is the method name after the prefix with its first letter
			// lowercased, e.g. connectNodeToError gives "error".
			String connectionName = StringUtils.uncapitalize(method.getName()
					.substring("connectNodeTo".length()));

			Class targetNodeClass = targetNode.getClass();
			// The target may already be a proxy; walking up to the first unenhanced class makes
			// the new wrapper subclass the real node class, not a proxy class.
			while (Enhancer.isEnhanced(targetNodeClass)) {
				targetNodeClass = targetNodeClass.getSuperclass();
			}

			// create instance of the interceptor
			args[0] = new ExceptionConnectionInterceptor(obj, targetNode)
					.createInstance(targetNodeClass);

			// The link is recorded against the unwrapped target, while the real method receives
			// the wrapper placed in args[0].
			NodeWrapper.getWrapper(obj).setConnection(targetNode,
					connectionName);

			return proxy.invokeSuper(obj, args);
		}
	}

	/**
	 * Before the node's own init runs, registers the node's NodeWrapper and that wrapper's
	 * configuration MBean with the MBeanManager.
	 */
	private static class InitCallback extends MethodInterceptorSupport<Node> {
		@Override
		public Object interceptMethod(Node obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			NodeWrapper wrapper = NodeWrapper.getWrapper(obj);
			MBeanManager.getInstance().registerMBean(wrapper);
			MBeanManager.getInstance().registerMBean(
					(GenericMBean) wrapper.getConfigurationMBean());

			return proxy.invokeSuper(obj, args);
		}
	}

	/**
	 * Like ExceptionConnectionCallback but for OutputConnectable targets; the connection name is
	 * also handed to the wrapping interceptor.
	 */
	private static class NodeConnectionCallback extends
			MethodInterceptorSupport<Node> {
		@Override
		public Object interceptMethod(Node obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			OutputConnectable targetNode = (OutputConnectable) args[0];
			String connectionName = StringUtils.uncapitalize(method.getName()
					.substring("connectNodeTo".length()));

			Class targetNodeClass = targetNode.getClass();
			while (Enhancer.isEnhanced(targetNodeClass)) {
				targetNodeClass = targetNodeClass.getSuperclass();
			}

			// create instance of the interceptor
			args[0] = new NodeConnectionInterceptor(obj, targetNode,
					connectionName).createInstance(targetNodeClass);

			NodeWrapper.getWrapper(obj).setConnection(targetNode,
					connectionName);

			return proxy.invokeSuper(obj, args);
		}
	}

	private static class OnEventCallback extends MethodInterceptorSupport<Node> {

		private DynaParamsNodeImpl dpnImpl_;

		public OnEventCallback(DynaParamsNodeImpl dpnImpl) {
			dpnImpl_ = dpnImpl;
		}

		@Override
		public Object interceptMethod(Node obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			Event event = (Event) args[0];
			// The event plays the message's role in parameter evaluation, with no exception.
			evaluateDynamicParams(dpnImpl_, event, null);

			NodeInstrumentation instrumentation = getInstrumentation(obj);

			if (instrumentation != null)
				instrumentation.notifyBeforeEvent(event);

			// The after-notification sits in finally so it is sent even when the handler throws;
			// the exception still propagates.
			try {
				return proxy.invokeSuper(obj, args);
			} finally {
				if (instrumentation != null)
					instrumentation.notifyAfterEvent(event);
			}
		}
	}

	private static class ProcessCallback extends
			MethodInterceptorSupport<OutputConnectable> {

		private DynaParamsNodeImpl dpnImpl_;

		public ProcessCallback(DynaParamsNodeImpl dpnImpl) {
			dpnImpl_ = dpnImpl;
		}

		@Override
		public Object interceptMethod(OutputConnectable obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable {
			Object message = args[0];

			// Parameters are evaluated before the before-notification and before the real method,
			// so the node sees values computed from this message.
			evaluateDynamicParams(dpnImpl_, message, null);

			// An input of a business process reports to the process's instrumentation, tagged with
			// the input's id; any other node reports to its own.
			if ((obj instanceof BusinessProcessInput)) {
				BusinessProcessInput processInput = (BusinessProcessInput) obj;
				BusinessProcessInstrumentation instrumentation = getInstrumentation(processInput
						.getBusinessProcess());

				if (instrumentation != null)
					instrumentation.notifyBeforeIncomingMessage(message,
							processInput.getId());
				try {
					return proxy.invokeSuper(obj, args);
				} finally {
					if (instrumentation != null)
						instrumentation.notifyAfterIncomingMessage(message,
								processInput.getId());
				}
			} else {
				NodeInstrumentation instrumentation = getInstrumentation(obj);

				if (instrumentation != null)
					instrumentation.notifyBeforeIncomingMessage(message);

				try {
					return proxy.invokeSuper(obj, args);
				} finally {
					if (instrumentation != null)
						instrumentation.notifyAfterIncomingMessage(message);
				}
			}
		}
	}

	private static class ProcessExceptionCallback extends
			MethodInterceptorSupport<ExceptionOutputConnectable> {

		private DynaParamsNodeImpl dpnImpl_;

		public ProcessExceptionCallback(DynaParamsNodeImpl dpnImpl) {
			dpnImpl_ = dpnImpl;
		}

		@Override
		public Object interceptMethod(ExceptionOutputConnectable obj,
				Method method, Object[] args, MethodProxy proxy)
				throws Throwable {
			Exception exc = (Exception) args[0];
			Object message = args[1];

			// Unlike the message paths, the exception is passed too, so expressions can use it.
			evaluateDynamicParams(dpnImpl_, message, exc);
			NodeInstrumentation instrumentation = getInstrumentation(obj);

			if (instrumentation != null)
				instrumentation.notifyBeforeIncomingException(exc, message);

			try {
				return proxy.invokeSuper(obj, args);
			} finally {
				if (instrumentation != null)
					instrumentation.notifyAfterIncomingException(exc, message);
			}
		}
	}

	/**
	 * DynaParamsNode is an added interface the node class does not implement, so the call is
	 * served entirely here: it returns null and never reaches the node's own code.
	 */
	private static class SetDynamicParamCallback extends
			MethodInterceptorSupport<Node> {

		private DynaParamsNodeImpl dpnImpl_;

		public SetDynamicParamCallback(DynaParamsNodeImpl dpnImpl) {
			dpnImpl_ = dpnImpl;
		}

		@SuppressWarnings( { "UnusedDeclaration" })
		@Override
		public Object interceptMethod(Node node, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			String name = (String) args[0];
			Expression<?> expression = (Expression) args[1];
			// Binds the shared DynaParamsNodeImpl to the calling node before storing the
			// expression.
			dpnImpl_.setNode(node);
			dpnImpl_.setDynamicParam(name, expression);
			return null;
		}
	}

	private static class SetDynamicParamValuesCallback extends
			MethodInterceptorSupport<Node> {

		private DynaParamsNodeImpl dpnImpl_;

		public SetDynamicParamValuesCallback(DynaParamsNodeImpl dpnImpl) {
			dpnImpl_ = dpnImpl;
		}

		@SuppressWarnings( { "UnusedDeclaration" })
		@Override
		public Object interceptMethod(Node node, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			String name = (String) args[0];
			Expression[] expression = (Expression[]) args[1];
			dpnImpl_.setNode(node);
			// Stores an array of expressions under one name, unlike setDynamicParam which stores a
			// single expression.
			dpnImpl_.setDynamicParamValues(name, expression);
			return null;
		}
	}

	/**
	 * Adds DynaParamsNode so each proxy can be cast to it and its setters reach the
	 * dynamic-parameter callbacks.
	 */
	@Override
	protected Class[] getAdditionalInterfaces(Class<? extends Node> interceptedClass) {
		return (Class[]) ArrayUtils.add(super
				.getAdditionalInterfaces(interceptedClass),
				DynaParamsNode.class);
	}

	@Override
	protected Callback[] initCallbacks() {
		Callback[] inheritedCallbacks = super.initCallbacks();
		inheritedCallbacksNumber_ = inheritedCallbacks.length;
		// Eight slots, one per index constant above.
		Callback[] callbacks = new Callback[8];

		// One instance shared by five callbacks, so expressions stored through setDynamicParam are
		// the ones evaluated in process, processException and onEvent.
		DynaParamsNodeImpl dynaParamsNodeImpl = new DynaParamsNodeImpl();
		//@formatter:off
		callbacks[CONNECT_NODE_TO_EXIT_CALLBACK] = new NodeConnectionCallback();
		callbacks[CONNECT_NODE_TO_EXCEPTION_CALLBACK] = new ExceptionConnectionCallback();
		callbacks[PROCESS_CALLBACK] = new ProcessCallback(dynaParamsNodeImpl);
		callbacks[PROCESS_EXCEPTION_CALLBACK] = new ProcessExceptionCallback(dynaParamsNodeImpl);
		callbacks[ON_EVENT_CALLBACK] = new OnEventCallback(dynaParamsNodeImpl);
		callbacks[SET_DYNAMIC_PARAM_CALLBACK] = new SetDynamicParamCallback(dynaParamsNodeImpl);
		callbacks[SET_DYNAMIC_PARAM_VALUES_CALLBACK] = new SetDynamicParamValuesCallback(dynaParamsNodeImpl);
		callbacks[INIT_CALLBACK] = new InitCallback();
		//@formatter:on
		return (Callback[]) ArrayUtils.addAll(inheritedCallbacks, callbacks);
	}

	@SuppressWarnings({"RedundantIfStatement"})
	@Override
	public int accept(Method method) {
		// -1 marks that none of this class's callbacks matched, leaving the method to the parent's
		// accept.
		int result = -1;
		if (method.getName().startsWith("connectNodeTo")
				&& method.getParameterTypes().length == 1
				&& Modifier.isPublic(method.getModifiers())
				&& !Modifier.isStatic(method.getModifiers())
				&& !method.isBridge()
				&& method.getReturnType() == Void.TYPE) {
			// OutputConnectable is tested first, so a target type implementing both interfaces
			// gets the exit callback; a type implementing neither leaves -1.
			if (OutputConnectable.class.isAssignableFrom(method
					.getParameterTypes()[0])) {
				result = CONNECT_NODE_TO_EXIT_CALLBACK;
			} else if (ExceptionOutputConnectable.class
					.isAssignableFrom(method.getParameterTypes()[0])) {
				result = CONNECT_NODE_TO_EXCEPTION_CALLBACK;
			}
		} else if (isProcessMethod(method) && !method.isBridge()) {
			result = PROCESS_CALLBACK;
		} else if (isProcessExceptionMethod(method) && !method.isBridge()) {
			result = PROCESS_EXCEPTION_CALLBACK;
		} else if (isOnEventMethod(method) && !method.isBridge()) {
			result = ON_EVENT_CALLBACK;
		} else if (method.getName().equals("setDynamicParam")
				&& method.getDeclaringClass().equals(DynaParamsNode.class)) {
			result = SET_DYNAMIC_PARAM_CALLBACK;
		} else if (method.getName().equals("setDynamicParamValues")
				&& method.getDeclaringClass().equals(DynaParamsNode.class)) {
			result = SET_DYNAMIC_PARAM_VALUES_CALLBACK;
		} else if (method.getName().equals("init")
				&& method.getParameterTypes().length == 0
				&& !method.isBridge()) {
			result = INIT_CALLBACK;
		}
		// With the parent's two callbacks, e.g. PROCESS_CALLBACK becomes index 2 + 2 = 4 of the
		// combined array.
		if (result == -1) {
			return super.accept(method);
		}
		// own callbacks are placed after the inherited ones
		return result + inheritedCallbacksNumber_;
	}

	private static NodeInstrumentation getInstrumentation(Node node) {
		return InstrumentationManager.getInstance().getNodeInstrumentation(
				node);
	}

	private static BusinessProcessInstrumentation getInstrumentation(
			BusinessProcess process) {
		return InstrumentationManager.getInstance()
				.getBusinessProcessInstrumentation(process);
	}

	private static void evaluateDynamicParams(DynaParamsNodeImpl dpn,
			Object message, Exception exc) throws EvaluationException,
			IllegalAccessException, InvocationTargetException,
			IllegalArgumentException, InstantiationException {
		// A null holder skips evaluation.
		if (dpn != null) {
			dpn.evaluateDynamicParams(message, exc);
		}
	}

	/**
	 * Matches a one-argument process whose declared generic parameter type equals the message type
	 * ReflectionUtils resolves for OutputConnectable's type parameter on the declaring class, so
	 * overloads taking another type are not intercepted.
	 */
	public static boolean isProcessMethod(Method method) {
		if (method.getName().equals("process")
				&& method.getParameterTypes().length == 1) {
			Type messageType = ReflectionUtils.resolveTypeVariable(
					method.getDeclaringClass(),
					OutputConnectable.class.getTypeParameters()[0]);
			if (method.getGenericParameterTypes()[0].equals(messageType)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isProcessExceptionMethod(Method method) {
		// The first parameter must be exactly Exception, not a subclass; the message type is then
		// checked against ExceptionOutputConnectable's type parameter.
		if (method.getName().equals("processException")
				&& method.getParameterTypes().length == 2
				&& method.getParameterTypes()[0].equals(Exception.class)) {
			Type messageType = ReflectionUtils.resolveTypeVariable(
					method.getDeclaringClass(),
					ExceptionOutputConnectable.class.getTypeParameters()[0]);
			if (method.getGenericParameterTypes()[1].equals(messageType)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isOnEventMethod(Method method) {
		if (method.getName().equals("onEvent")
				&& method.getParameterTypes().length == 1) {
			// The event type is resolved against EventListener's type parameter, the same way as
			// the message type in isProcessMethod.
			Type eventType = ReflectionUtils.resolveTypeVariable(
					method.getDeclaringClass(),
					EventListener.class.getTypeParameters()[0]);
			if (method.getGenericParameterTypes()[0].equals(eventType)) {
				return true;
			}
		}

		return false;
	}
}
