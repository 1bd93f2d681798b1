/*
 * Serializable event contract exposing its producer, creation time, user id and unique id, plus a
 * collection gathering exceptions raised during its processing.
 */
package com.raltetix.fpm.events;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public interface Event extends Serializable {

	public EventProducer getEventProducer();

	public Date getTimestamp();
	
	public String getUserId();
	
	public UUID getUUID();
	
	public Collection<Throwable> getProcessingExceptions();
	
	public void addProcessingException(Throwable exception);
}
