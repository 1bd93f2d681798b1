/*
 * Adapts cglib interception to a typed hook: it casts the proxy to T and rethrows the cause of any
 * InvocationTargetException, so callers see the exception the invoked method threw.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public abstract class MethodInterceptorSupport<T> implements MethodInterceptor
{

	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable
	{
		try
		{
			return interceptMethod((T) obj, method, args, proxy);
		}
		catch(InvocationTargetException exc)
		{
			throw exc.getCause();
		}
	}
	
	public abstract Object interceptMethod(T obj, Method method, Object[] args, MethodProxy proxy) throws Throwable;

}
