/*
 * Marker annotation with no members for types, methods and constructors; default retention keeps
 * it out of runtime reflection.
 */
package com.raltetix.fpm.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD,ElementType.CONSTRUCTOR})
public @interface DontInstrument
{



}
