package com.raltetix.fpm.admin.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * This annotation is to be used to mark those classes that have been
 * generated from definition files at Java runtime. This annotation doesn't mean the 
 * whole class is being generated at runtime from the definition file but that 
 * some inner types are being generated (i.e. nested or inner classes. If using this 
 * annotation the origin definition file needs to be provided
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GeneratedType {
	/**
	 * @return the origin definition file used to generate this type
	 */
	String definitionFile();
}
