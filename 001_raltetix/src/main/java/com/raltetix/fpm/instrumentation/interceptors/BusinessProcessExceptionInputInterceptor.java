/*
 * Creates proxied BusinessProcessExceptionInput instances whose processException call is bracketed
 * with incoming-exception notifications when the owning business process is a subprocess. accept
 * identifies processException by name, parameter count, first parameter type and resolved generic
 * message type, and routes it to ProcessCallback. All other methods go to NoOp and run unchanged.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.BusinessProcessExceptionInput;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

@SuppressWarnings("unchecked")
public class BusinessProcessExceptionInputInterceptor extends GenericInterceptor<BusinessProcessExceptionInput> {
	private static final int PROCESS_CALLBACK = 1;

	private static class ProcessCallback extends MethodInterceptorSupport<BusinessProcessExceptionInput> {
		public Object interceptMethod(BusinessProcessExceptionInput obj, Method method, Object[] args, MethodProxy proxy)
				throws Throwable {
			// Top-level processes skip instrumentation entirely and just call the real method.
			if (obj.getBusinessProcess().isSubProcess()) {
				// args[0] is the exception and args[1] the message, matching the two-parameter
				// signature checked in isProcessExceptionMethod.
				Exception exception = (Exception) args[0];
				Object message = args[1];
				Object result;
				BusinessProcessInstrumentation instrumentation = InstrumentationManager.getInstance()
						.getBusinessProcessInstrumentation(obj.getBusinessProcess());

				if (instrumentation != null) {
					instrumentation.notifyBeforeIncomingException(exception, message, obj.getId());
				}

				try {
					result = proxy.invokeSuper(obj, args);
				} finally {
					if (instrumentation != null) {
						instrumentation.notifyAfterIncomingException(exception, message, obj.getId());
					}
				}

				return result;
			} else {
				return proxy.invokeSuper(obj, args);
			}
		}
	}

	public <MESSAGE_TYPE> BusinessProcessExceptionInput<MESSAGE_TYPE> createInstanceFor(Class<MESSAGE_TYPE> messageClass) {
		return (BusinessProcessExceptionInput<MESSAGE_TYPE>) super.createInstance(BusinessProcessExceptionInput.class);
	}

	private Callback[] callbacks_;

	@Override
	protected Callback[] initCallbacks() {
		if (callbacks_ == null) {
			// Built once and cached: slot NOOP_CALLBACK holds NoOp and slot PROCESS_CALLBACK holds
			// the one ProcessCallback shared by all proxies.
			callbacks_ = new Callback[2];
			callbacks_[NOOP_CALLBACK] = NoOp.INSTANCE;
			callbacks_[PROCESS_CALLBACK] = new ProcessCallback();
		}

		return callbacks_;
	}

	public int accept(Method method) {
		if (isProcessExceptionMethod(method) && !method.isBridge()) {
			return PROCESS_CALLBACK;
		} else {
			return NOOP_CALLBACK;
		}
	}

	private boolean isProcessExceptionMethod(Method method) {
		// A method matches when it is named processException, has exactly two parameters with
		// Exception first, and its second parameter's generic type equals the type that
		// ExceptionOutputConnectable's first type variable resolves to for the declaring class.
		if (method.getName().equals("processException") && method.getParameterTypes().length == 2
				&& method.getParameterTypes()[0].equals(Exception.class)) {
			Type messageType = ReflectionUtils.resolveTypeVariable(method.getDeclaringClass(),
					ExceptionOutputConnectable.class.getTypeParameters()[0]);
			if (method.getGenericParameterTypes()[1].equals(messageType)) {
				return true;
			}
		}

		return false;
	}
}
