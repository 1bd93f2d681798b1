/*
 * Adapts a StandardMBean so its metadata is driven by annotations on the implementation class. The
 * reported class name is the management interface, and attribute, operation and parameter
 * descriptions and parameter names come from ManagedAttribute and ManagedOperation when present.
 * Lookups reflect on the implementation's public methods. Any failure, such as a missing method or
 * too few declared params, falls back to StandardMBean's defaults. Notification calls go to the
 * implementation when it is itself a NotificationEmitter and otherwise do nothing.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.jmx.annotations.ManagedAttribute;
import com.raltetix.fpm.jmx.annotations.ManagedOperation;

import java.lang.reflect.Method;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.StandardMBean;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class GenericMBeanWrapper extends StandardMBean implements NotificationEmitter {
	
	/**
	 * Management interface given at construction, reported in place of the implementation class
	 * name.
	 */
	private Class mbeanInterface_;

	private MBeanNotificationInfo[] notificationInfos_;

	/**
	 * Non-null only when the implementation emits notifications; each notification method checks
	 * it before delegating.
	 */
	private NotificationEmitter notificationEmitter_;
 
	public GenericMBeanWrapper(Object implementation, Class mbeanInterface) throws NotCompliantMBeanException {
	  super(implementation, mbeanInterface);
	  mbeanInterface_ = mbeanInterface;
    if (implementation instanceof NotificationEmitter) {
      NotificationEmitter notificationEmitter = (NotificationEmitter)implementation;
      notificationInfos_ = notificationEmitter.getNotificationInfo();
      notificationEmitter_ = notificationEmitter;
    }
  }

  @Override
  protected String getClassName(MBeanInfo info) {
	  // For example, an ApplicationDomainWrapper registered with ApplicationDomainWrapperMBean
	  // reports that interface's canonical name.
	  return mbeanInterface_.getCanonicalName();
  }

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
	  // Reflection exceptions are swallowed so a failed description lookup never stops the
	  // MBeanInfo from being built.
	  try {
      ManagedAttribute annotation = getAttributeAnnotation(info);
	    if (annotation!=null) {
	      String description = annotation.description();
	      if (description!=null) {
	        return description;
	      }
	    }
	  } catch (Exception e) {
	  };
		return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
    try {
      ManagedOperation annotation = getOperationAnnotation(info);
      if (annotation!=null) {
        String description = annotation.description();
        if (description!=null) {
          return description;
        }
      }
    } catch (Exception e) {
    };
	  return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
	  try {
	    ManagedOperation annotation = getOperationAnnotation(op);
	    if (annotation!=null && annotation.params() != null) {
	      // sequence is the parameter's zero-based position, so params must be declared in
	      // signature order; an index past the end throws, is caught, and the default description
	      // is used.
	      return annotation.params()[sequence].description();
	    }
    } catch (Exception e) {
    };
  
	  return super.getDescription(op, param, sequence);
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    try {
      ManagedOperation annotation = getOperationAnnotation(op);
      if (annotation!=null && annotation.params() != null) {
        // Same positional lookup as the parameter description, with the same fallback when the
        // annotation declares too few params.
        return annotation.params()[sequence].name();
      }
    } catch (Exception e) {
    };

      return super.getParameterName(op, param, sequence);
	}
	
	private ManagedAttribute getAttributeAnnotation(MBeanAttributeInfo info) throws SecurityException, NoSuchMethodException {
    // Rebuilds the getter name from the attribute: an is-getter attribute "Running" maps to
    // isRunning, and "EventProducers" maps to getEventProducers. getMethod finds only public
    // methods.
    String methodName = (info.isIs() ? "is" : "get") + StringUtils.capitalize(info.getName());
    Method method = getImplementationClass().getMethod(methodName);
    if (method.isAnnotationPresent(ManagedAttribute.class)) {
      return method.getAnnotation(ManagedAttribute.class);
    } else {
      return null;
    }
  }

	private ManagedOperation getOperationAnnotation(MBeanOperationInfo info) throws ClassNotFoundException, NoSuchMethodException {
    Class[] paramsTypes = new Class[info.getSignature().length];
    for (int i = 0; i < info.getSignature().length; i++) {
      // Signature types arrive as class-name strings; ClassUtils.getClass also accepts primitive
      // names such as "int", which Class.forName rejects.
      paramsTypes[i] = ClassUtils.getClass(info.getSignature()[i].getType());
    }
    Method method = getImplementationClass().getMethod(info.getName(), paramsTypes);
    if (method.isAnnotationPresent(ManagedOperation.class)) {
      return method.getAnnotation(ManagedOperation.class);
    } else {
      return null;
    }
  }

  public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
      throws ListenerNotFoundException {
    if (notificationEmitter_ != null) {
      notificationEmitter_.removeNotificationListener(listener, filter, handback);
    }
  }

  /**
   * When the implementation is not an emitter, listeners are accepted and dropped without error.
   */
  public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
      throws IllegalArgumentException {
    if (notificationEmitter_ != null) {
      notificationEmitter_.addNotificationListener(listener, filter, handback);
    }
  }

  public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
    if (notificationEmitter_ != null) {
      notificationEmitter_.removeNotificationListener(listener);
    }
  }

  /**
   * Returns null rather than an empty array when the implementation emits no notifications.
   */
  public MBeanNotificationInfo[] getNotificationInfo() {
    if (notificationEmitter_ != null) {
      return notificationEmitter_.getNotificationInfo();
    } else {
      return null;
    }
  }
}
