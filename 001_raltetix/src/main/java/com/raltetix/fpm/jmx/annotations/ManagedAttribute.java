/*
 * Annotation for methods only, kept at runtime so reflection can read its description.
 */
package com.raltetix.fpm.jmx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedAttribute {

	// Has no default, so each use of the annotation must supply a description.
	String description();
	
	
}
