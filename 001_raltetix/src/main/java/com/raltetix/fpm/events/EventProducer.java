/*
 * Controllable source of events of type T, identified by an id, with an init step, a listener list
 * and an owning application domain.
 */
package com.raltetix.fpm.events;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.process.ControllableProcess;

import java.util.List;

@NodeBeautifier(smallIcon = "event_16.gif", largeIcon = "event_32.gif")
public interface EventProducer<T extends Event> extends ControllableProcess {
	
	public String getId();

	public void init() throws Exception;

	/**
	 * Listeners typed on any supertype of T are accepted, so a listener for plain Event can
	 * register with any producer.
	 */
	public void addListener(EventListener<? super T> listener);

	public void removeListener(EventListener<? super T> listener);

	public List<EventListener<? super T>> getListeners();
	
	public ApplicationDomain getApplicationDomain();
	
	public void setApplicationDomain(ApplicationDomain applicationDomain);
}
