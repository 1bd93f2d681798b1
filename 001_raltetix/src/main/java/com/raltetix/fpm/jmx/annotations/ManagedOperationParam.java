/*
 * Names and describes one operation parameter, used inside ManagedOperation.params.
 */
package com.raltetix.fpm.jmx.annotations;

public @interface ManagedOperationParam {	
	String name();
	String description() default "";
}
