/*
 * Event derived from another event, which getParentEvent returns.
 */
package com.raltetix.fpm.events;

public interface InternalEvent extends Event {

	public Event getParentEvent();
}
