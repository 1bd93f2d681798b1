/*
 * Builds cglib subclasses of a given class and routes each of their methods to a callback chosen
 * by the concrete interceptor. The subclass supplies the callback array, and its accept method,
 * acting as the CallbackFilter, returns an index into that array. Enhancers are cached per
 * interceptor subclass and per intercepted class. Callbacks are reinstalled before every creation,
 * so each new instance gets the callbacks of the interceptor that created it.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

abstract class GenericInterceptor <T> implements CallbackFilter{

	protected static final int NOOP_CALLBACK = 0;
	/**
	 * Keyed first by the concrete interceptor class, then by the intercepted class, so different
	 * interceptor subclasses never share an enhancer.
	 */
	private static Map<Class<? extends GenericInterceptor>, Map<Class<?>, Enhancer>> enhancersCache_ = new HashMap<Class<? extends GenericInterceptor>, Map<Class<?>,Enhancer>>(); 
	
	protected abstract Callback[] initCallbacks();

	/**
	 * Empty type and argument arrays select the intercepted class's no-argument constructor.
	 */
	public <ACTUAL_TYPE extends T> ACTUAL_TYPE createInstance(Class<ACTUAL_TYPE> interceptedClass)
	{

		return createInstance(interceptedClass, new Class[0], new Object[0]);
	}
	
	public <ACTUAL_TYPE extends T> ACTUAL_TYPE createInstance(Class<ACTUAL_TYPE> interceptedClass, 
			@SuppressWarnings("rawtypes") Class[] constructorParametersTypes, Object[] constructorParameters)
	{
		Map<Class<?>, Enhancer> localCache = enhancersCache_.get(getClass());
		if(localCache == null)
		{
			localCache = new HashMap<Class<?>, Enhancer>();
			enhancersCache_.put(getClass(), localCache);
		}
		Enhancer enhancer = localCache.get(interceptedClass);
		if(enhancer == null)
		{
			enhancer = new Enhancer();
			// The filter is fixed when the enhancer is first built. Later interceptors of the same
			// subclass reuse the accept of the instance that built it.
			enhancer.setCallbackFilter(this);
			enhancer.setSuperclass(interceptedClass);
			enhancer.setInterfaces(getAdditionalInterfaces(interceptedClass));
			localCache.put(interceptedClass, enhancer);
		}
		// Set on every call, outside the cache check, so the shared enhancer builds this instance
		// with this interceptor's callbacks. Every index that accept returns must fall inside this
		// array.
		enhancer.setCallbacks(initCallbacks());
		return (ACTUAL_TYPE) enhancer.create(constructorParametersTypes, constructorParameters);
	}

	private boolean isInterceptionEnabled()
	{
		return Boolean.getBoolean("interceptionEnabled");
	}

	protected Class[] getAdditionalInterfaces(Class<? extends T> interceptedClass)
	{
		return new Class[0];
	}

  public static void main(String[] args) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(Date.class);
      enhancer.setCallback(
              new MethodInterceptor() {
                  public Object intercept(Object obj, Method method,
                                          Object[] args, MethodProxy proxy) throws Throwable {


                      return null;
                  }
              }
      );

      Object[] objects = new Object[] {
              enhancer.create().getClass().getCanonicalName(),
              enhancer.create().getClass().getCanonicalName(),
              enhancer.create().getClass().getCanonicalName()
      };



  }


}
