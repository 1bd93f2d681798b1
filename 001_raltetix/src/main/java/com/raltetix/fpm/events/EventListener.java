/*
 * Callback that receives events of type T and may throw any Throwable.
 */
package com.raltetix.fpm.events;

public interface EventListener<T extends Event> {

	public void onEvent(T event) throws Throwable;
}
