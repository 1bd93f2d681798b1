package com.raltetix.fpm.jmx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SynchWithNotifications {
	
	/**
	 * Overrides the default property name of the annotated field.
	 */
	public String propertyName() default "";

}
