/*
 * Creates proxied BusinessProcessInput instances whose one-argument process call is bracketed with
 * incoming-message notifications when the owning business process is a subprocess. accept
 * recognises process by name, arity and resolved generic message type and sends it to
 * ProcessCallback. Every other method, including bridge methods, goes to NoOp and runs unchanged.
 */
package com.raltetix.fpm.instrumentation.interceptors;

import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

public class BusinessProcessInputInterceptor extends GenericInterceptor<BusinessProcessInput> {
  private static final int PROCESS_CALLBACK = 1;

  private static class ProcessCallback extends MethodInterceptorSupport<BusinessProcessInput> {
    public Object interceptMethod(BusinessProcessInput obj, Method method, Object[] args, MethodProxy proxy)
        throws Throwable {
      // Instrumentation applies to subprocesses only; top-level processes pass straight through to
      // the real method.
      if (obj.getBusinessProcess().isSubProcess()) {
        Object result;
        // The single argument is the message, as enforced by the one-parameter check in
        // isProcessMethod.
        Object message = args[0];
        BusinessProcessInstrumentation instrumentation = InstrumentationManager.getInstance()
            .getBusinessProcessInstrumentation(obj.getBusinessProcess());

        if (instrumentation != null) {
          instrumentation.notifyBeforeIncomingMessage(message, obj.getId());
        }

        try {
          result = proxy.invokeSuper(obj, args);
        } finally {
          if (instrumentation != null) {
            instrumentation.notifyAfterIncomingMessage(message, obj.getId());
          }
        }

        return result;
      } else {
        return proxy.invokeSuper(obj, args);
      }
    }
  }

  public <MESSAGE_TYPE> BusinessProcessInput<MESSAGE_TYPE> createInstanceFor(Class<MESSAGE_TYPE> messageClass) {
    return (BusinessProcessInput<MESSAGE_TYPE>) super.createInstance(BusinessProcessInput.class);
  }

  private Callback[] callbacks_;

  @Override
  protected Callback[] initCallbacks() {
    if (callbacks_ == null) {
      // Allocated on first use and then reused, with NoOp at NOOP_CALLBACK and a shared
      // ProcessCallback at PROCESS_CALLBACK.
      callbacks_ = new Callback[2];
      callbacks_[NOOP_CALLBACK] = NoOp.INSTANCE;
      callbacks_[PROCESS_CALLBACK] = new ProcessCallback();
    }

    return callbacks_;
  }

  public int accept(Method method) {
    if (isProcessMethod(method) && !method.isBridge()) {
      return PROCESS_CALLBACK;
    } else {
      return NOOP_CALLBACK;
    }
  }

  private boolean isProcessMethod(Method method) {
    // A method matches when it is named process, takes one parameter, and that parameter's generic
    // type equals OutputConnectable's first type variable as resolved for the declaring class; any
    // other signature returns false.
    if (method.getName().equals("process") && method.getParameterTypes().length == 1) {
      Type messageType = ReflectionUtils.resolveTypeVariable(method.getDeclaringClass(), OutputConnectable.class
          .getTypeParameters()[0]);
      if (method.getGenericParameterTypes()[0].equals(messageType)) {
        return true;
      }
    }

    return false;
  }
}
