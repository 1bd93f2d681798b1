package com.raltetix.fpm.admin.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Annotation used for defining mandatory or optional parameters to be 
 * shown in the builder GUI. in the right pane along with a description. 
 * An undirected graph consisting of class level and method level annotations  
 * is built in order to visualise all the dependencies between different 
 * objects (all instances of those object are graph nodes).
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigParam {
	/**
	 * @return is the configuration parameter required
	 */
	boolean required() default true;

	/**
	 * @return the default value for this configuration parameter
	 */
	String defaultValue() default "";

	/**
	 * @return the description of this configuration parameter
	 */
	String description() default "";

	/**
	 * <p>
	 * The group of configuration parameters this configuration item can be
	 * added to. A configuration group will be represented as a separated entity
	 * in the palette view </p>
	 * 
	 * @return the configuration group
	 */
	String group() default "";

	/**
	 * <p>
	 * If true, this configuration parameter can be changed at runtime, that is,
	 * during a process execution.
	 * </p>
	 * 
	 * @return is the configuration parameter dynamic
	 */
	boolean dynamic() default false;
}
