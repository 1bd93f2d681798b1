/*
 * Wraps one object and forwards hashCode, toString and equals to it, so a wrapper acts like its
 * wrapped value.
 */
package com.raltetix.fpm.jmx;

public class GenericObjectWrapper<T> {
  
  private T instance_;

  /**
   * The instance must not be null, because the forwarding methods call it directly.
   */
  protected GenericObjectWrapper(T instance) {
    instance_ = instance;
  }

  @Override
  public int hashCode() {
    return instance_.hashCode();
  }

  @Override
  public String toString() {
    return instance_.toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Another wrapper is compared by its contents, and any other object is compared with the
    // instance itself.
    if (obj instanceof GenericObjectWrapper) {
      GenericObjectWrapper wrapper = (GenericObjectWrapper) obj;
      return instance_.equals(wrapper.getInstance());
    } else {
      return instance_.equals(obj);
    }
  }
 
  protected T getInstance() {
    return instance_;
  }
}
