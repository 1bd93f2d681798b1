package com.raltetix.fpm.admin.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define the list of attributes of a class from a definition file.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface ModelParams {
	ModelParam[] value() default {};
	/**
	 * @deprecated use {@link ModelParam#name()}
	 */
	@Deprecated
	String[] names() default {};
	
	/**
	 * @deprecated not used
	 */
	@Deprecated
	String resource() default  "";
}
