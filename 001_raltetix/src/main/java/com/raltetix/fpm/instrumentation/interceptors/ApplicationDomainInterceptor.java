/*
 * Builds proxied ApplicationDomain instances that wrap the initialize call and forward the start,
 * pause and stop lifecycle hooks to the domain's instrumentation. initCallbacks adds one
 * InitCallback to the end of the parent's callback array and records its slot in startIndex_.
 * accept sends the no-argument initialize method to that slot, and every other method falls back
 * to the parent's routing. Each lifecycle hook looks up the instrumentation through
 * InstrumentationManager at the moment it runs, so a domain that has no instrumentation yet gets
 * no notifications.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.instrumentation.ApplicationDomainInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.jmx.ApplicationDomainWrapper;
import com.raltetix.fpm.jmx.GenericMBean;
import com.raltetix.fpm.jmx.MBeanManager;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;

class ApplicationDomainInterceptor extends ControllableProcessInterceptor<ApplicationDomain> {
	/**
	 * Offset of InitCallback among the callbacks this class appends; accept adds it to startIndex_
	 * to get the absolute index.
	 */
	private static final int INITIALIZE_CALLBACK = 0;
	/**
	 * Index where this class's own callbacks begin, equal to the parent's callback count; it stays
	 * 0 until initCallbacks has run, and accept relies on it being set.
	 */
	private int startIndex_;
	private Callback[] callbacks_;

	private static class InitCallback extends MethodInterceptorSupport<ApplicationDomain> {
		public Object interceptMethod(ApplicationDomain obj, Method method, Object[] args, MethodProxy proxy)
				throws Throwable {
			// The wrapper and its configuration MBean are registered before the real initialize
			// runs. Instrumentation is installed only after initialize returns normally, so if
			// initialize throws, the MBeans stay registered but no instrumentation is installed.
			ApplicationDomainWrapper wrapper = ApplicationDomainWrapper.getWrapper(obj);
			MBeanManager.getInstance().registerMBean(wrapper);
			MBeanManager.getInstance().registerMBean((GenericMBean) wrapper.getConfigurationMBean());
			Object result = proxy.invokeSuper(obj, args);
			InstrumentationManager.getInstance().installInstrumentation(obj);
			return result;
		}
	}

	@SuppressWarnings("unchecked")
	public <ACTUAL_TYPE extends ApplicationDomain> ACTUAL_TYPE createInstance(Class<ACTUAL_TYPE> interceptedClass,
			String id) {
		// Selects the superclass constructor that takes a single String and passes the id to it.
		return (ACTUAL_TYPE) super.createInstance(interceptedClass, new Class[] { String.class }, new Object[] { id });
	}

	@Override
	protected Callback[] initCallbacks() {
		// The array is built once and cached, so every proxy this interceptor creates shares the
		// same callback instances and indices.
		if (callbacks_ == null) {
			callbacks_ = super.initCallbacks();
			startIndex_ = callbacks_.length;
			// Example: if the parent supplies 3 callbacks, startIndex_ becomes 3 and InitCallback
			// sits at index 3.
			callbacks_ = (Callback[]) ArrayUtils.add(callbacks_, new InitCallback());
		}
		return callbacks_;
	}

	@Override
	public int accept(Method method) {
		// Only the zero-argument, non-bridge initialize goes to InitCallback; with startIndex_ of
		// 3 this returns 3. Overloads that take parameters go through the parent's accept.
		if (method.getName().equals("initialize") && method.getParameterTypes().length == 0 && !method.isBridge()) {
			return startIndex_ + INITIALIZE_CALLBACK;
		}

		return super.accept(method);
	}

	/**
	 * Every hook below calls this afresh and skips its notification when the result is null.
	 */
	private ApplicationDomainInstrumentation getInstrumentation(ApplicationDomain applicationDomain) {
		return InstrumentationManager.getInstance().getApplicationDomainInstrumentation(applicationDomain);
	}

	@Override
	protected void beforeStart(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyBeforeStart();
		}
	}

	@Override
	protected void afterStartReturning(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterStartCompletion();
		}
	}

	@Override
	protected void afterStartThrowing(ApplicationDomain instance, Exception exc) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterStartException(exc);
		}
	}

	@Override
	protected void beforePause(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyBeforePause();
		}
	}

	@Override
	protected void afterPauseReturning(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterPauseCompletion();
		}
	}

	@Override
	protected void afterPauseThrowing(ApplicationDomain instance, Exception exc) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterPauseException(exc);
		}
	}

	@Override
	protected void beforeStop(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyBeforeStop();
		}
	}

	@Override
	protected void afterStopReturning(ApplicationDomain instance) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterStopCompletion();
		}
	}

	@Override
	protected void afterStopThrowing(ApplicationDomain instance, Exception exc) {
		ApplicationDomainInstrumentation instrumentation = getInstrumentation(instance);
		if (instrumentation != null) {
			instrumentation.notifyAfterStopException(exc);
		}
	}
}
