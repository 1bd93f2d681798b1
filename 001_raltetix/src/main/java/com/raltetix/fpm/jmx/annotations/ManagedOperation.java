/*
 * Marks a method as a JMX operation, kept at runtime for reflective lookup.
 */
package com.raltetix.fpm.jmx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ManagedOperation {

	String description() default "";
	// Unset impact means MBeanOperationInfo.UNKNOWN.
	int impact() default MBeanOperationInfo.UNKNOWN;
	// No default: every use must supply params, even {}.
	ManagedOperationParam[] params();
	
	
}
