/*
 * Declares the runtime context that dispatches events to listener collections, exposes a Quartz
 * scheduler and an application domain, and has the lifecycle methods initialize, start and
 * shutdown; it inherits the MBean interface, so shutdown is declared on both.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;

import java.util.Collection;

import org.quartz.Scheduler;

public interface ExecutionContext extends ExecutionContextMBean
{
    /**
     * The wildcard bound lets a listener typed for any supertype of the event receive it.
     */
    public <EVENT_TYPE extends Event> void dispatchAsynchronousEvent(EVENT_TYPE event,Collection<EventListener<? super EVENT_TYPE>> listeners);
    public <EVENT_TYPE extends Event> void dispatchSynchronousEvent(EVENT_TYPE event,Collection<EventListener<? super EVENT_TYPE>> listeners);

    public Scheduler getScheduler();
	public ApplicationDomain getApplicationDomain();
	public void setApplicationDomain(ApplicationDomain applicationDomain);
	
	public void initialize() throws ConfigurationException;
    public void start() throws Exception;
    public void shutdown();
}
