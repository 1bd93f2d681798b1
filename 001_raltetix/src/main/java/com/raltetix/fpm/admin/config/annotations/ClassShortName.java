/*
 * Declares a runtime-visible annotation for types, holding one required string value read through
 * reflection.
 */
package com.raltetix.fpm.admin.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassShortName {
	String value();
}
