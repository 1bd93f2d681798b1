/*
 * Makes intercepted beans also implement BeanWithRuntimeConfigurableParams and routes that
 * interface's methods to a callback that keeps runtime-configurable parameter names in a set; any
 * other method goes to NOOP_CALLBACK.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.utils.beans.BeanWithRuntimeConfigurableParams;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.lang.ArrayUtils;

public class ParameterizedTypeInterceptor<T> extends GenericInterceptor<T> {
	/**
	 * Index of RuntimeConfigurableCallback in the array from initCallbacks; subclasses that append
	 * callbacks must offset their own indexes.
	 */
	private static final int RUNTIME_CONFIGURABLE_CALLBACK = 0x01;

	private static class RuntimeConfigurableCallback extends
			MethodInterceptorSupport<BeanWithRuntimeConfigurableParams> {

		/**
		 * Names are kept per callback instance; a name added twice is stored once.
		 */
		private Set<String> runtimeConfigurableParams_ = new HashSet<String>();

		@Override
		public Object interceptMethod(BeanWithRuntimeConfigurableParams obj,
				Method method, Object[] args, MethodProxy proxy)
				throws Throwable {
			if (method.getName().equals("setRuntimeConfigurable")) {
				String paramName = (String) args[0];
				boolean value = (Boolean) args[1];

				// true adds the name and false removes it; removing an absent name has no effect.
				if (value) {
					runtimeConfigurableParams_.add(paramName);
				} else {
					runtimeConfigurableParams_.remove(paramName);
				}
			} else if (method.getName().equals("isRuntimeConfigurable")) {
				String paramName = (String) args[0];
				return runtimeConfigurableParams_.contains(paramName);
			}
			// setRuntimeConfigurable and any other method of the interface return null.
			return null;
		}
	}

	@Override
	protected Class[] getAdditionalInterfaces(Class<? extends T> interceptedClass) {
		return (Class[]) ArrayUtils.add(super
				.getAdditionalInterfaces(interceptedClass),
				BeanWithRuntimeConfigurableParams.class);
	}

	@Override
	protected Callback[] initCallbacks() {
		// The order matters: accept relies on the runtime callback sitting at index 1.
		return new Callback[] { NoOp.INSTANCE, new RuntimeConfigurableCallback() };
	}

	public int accept(Method method) {
		if (method.getDeclaringClass().equals(
				BeanWithRuntimeConfigurableParams.class)) {
			return RUNTIME_CONFIGURABLE_CALLBACK;
		} else {
			return NOOP_CALLBACK;
		}
	}
}
