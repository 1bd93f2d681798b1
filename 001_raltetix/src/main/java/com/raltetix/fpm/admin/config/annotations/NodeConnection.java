package com.raltetix.fpm.admin.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation used defined the connectivity between objects in the graph
 * model. The order parameter defines the order of the graph connections as some
 * graph types need to have those as indexed.
 * </p>
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeConnection {
	int order();
}
