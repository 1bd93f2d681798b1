/*
 * Declares a runtime-visible, inherited class annotation carrying display metadata (description,
 * icons, category, hidden flag), each defaulting to empty or false, so reflection finds it on
 * subclasses too.
 */
package com.raltetix.fpm.admin.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that tags a node class for administration, monitoring, etc...
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE } )
@Inherited
public @interface NodeBeautifier {

	public String description() default "";
	public String smallIcon() default "";
	public String largeIcon() default "";
	public String category() default "";
	public boolean hidden() default false;
}
