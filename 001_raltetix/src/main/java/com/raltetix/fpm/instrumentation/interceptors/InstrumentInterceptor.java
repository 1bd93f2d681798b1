/*
 * Proxies instruments so that setters of configuration parameters report each new value to the
 * handler of the instrument's application domain after the setter runs. accept marks a setter for
 * reporting when the setter or its matching getter carries ConfigParam. Every other method goes to
 * the no-op callback. The callback array is built once per interceptor and reused for all
 * instances it creates.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.utils.beans.BeanUtils;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InstrumentInterceptor extends GenericInterceptor<Instrument>{
	
	private static final Logger logger_ = Logger.getLogger(InstrumentInterceptor.class);

	
	private static class SetConfigParamCallback extends MethodInterceptorSupport<Instrument>{
		
		@Override
		public Object interceptMethod(Instrument obj, Method method,
				Object[] args, MethodProxy proxy) throws Throwable
		{
			// The real setter runs first. A reporting failure below is only logged, so the
			// assignment and its result stand.
			Object result = proxy.invokeSuper(obj, args);
			try
			{
				// Drops the first three characters and lowercases the next one, so setSampleRate
				// gives sampleRate. args[0] is the setter's single argument.
				String propertyName = StringUtils.uncapitalize(method.getName().substring(3));
				InstrumentationManager.getInstance().getHandler(obj.getOwnerInstrumentation()
						.getApplicationDomain()).updateInstrument(obj, propertyName, args[0]);
			}
			catch(Throwable exc)
			{
				logger_.warn("Unable to update instrument configuration", exc);
			}
			return result;
		}
		
	}
	
	private static final int CONFIG_PARAM_SETTER = 1;
	
	private static final Class[] getterParameterTypes_ = new Class[0];
	private Callback[] callbacks_;

	protected Callback[] initCallbacks()
	{
		if(callbacks_ == null)
		{
			callbacks_ = new Callback[2];
			callbacks_[NOOP_CALLBACK] = NoOp.INSTANCE;
			callbacks_[CONFIG_PARAM_SETTER] = new SetConfigParamCallback();
		}
		return callbacks_;
	}

	public int accept(Method method)
	{
		// Bridge methods, and methods that are not setters, fall through to the no-op callback.
		if(BeanUtils.isSetter(method) && ! method.isBridge())
		{					
				if(method.getAnnotation(ConfigParam.class) != null)
					return CONFIG_PARAM_SETTER;

				String propertyName = method.getName().substring("set".length());
				
				Method getter = null;
				try
				{
					// getDeclaredMethod searches only the setter's declaring class, so an
					// inherited getter is not found. If the get form is missing, the is form is
					// tried instead.
					getter = method.getDeclaringClass().getDeclaredMethod("get" + propertyName, getterParameterTypes_);
				}
				catch(Exception exc)
				{
					try
					{
						getter = method.getDeclaringClass().getDeclaredMethod("is" + propertyName, getterParameterTypes_);
					}
					catch(Exception exc2)
					{
						// no getter
					}
				}
				// For example, setEnabled(boolean) is reported when isEnabled() returns boolean
				// and carries ConfigParam. A getter returning a different type does not count.
				if(getter != null && getter.getReturnType().equals(method.getParameterTypes()[0]) && getter.getAnnotation(ConfigParam.class) != null)
					return CONFIG_PARAM_SETTER;
		}
		
		return NOOP_CALLBACK;
	}

}
