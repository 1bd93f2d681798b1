/*
 * Forwards every intercepted call by reflection to a fixed target object instead of the proxy, so
 * the target must be an instance of each invoked method's declaring class.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

class DelegateCallback implements MethodInterceptor
{
    private Object targetObject_;

    public DelegateCallback(Object targetNode)
    {
        targetObject_=targetNode;
    }

    public Object intercept(Object obj,Method method,Object[] args,MethodProxy proxy) throws Throwable
    {
        try
        {
            return method.invoke(targetObject_,args);
        }
        catch(InvocationTargetException exc)
        {
            // Unwraps the reflective wrapper so that callers see the target's own exception.
            throw exc.getCause();
        }
    }
}
