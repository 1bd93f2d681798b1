/*
 * Base event that stamps its creation time and a random UUID, defaults the user id to the
 * producer's id, and gathers processing exceptions in a mutable list handed directly to callers.
 */
package com.raltetix.fpm.events;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public abstract class EventSupport implements Event {
	/**
	 * Transient, so a deserialized event returns null from getEventProducer.
	 */
	private final transient EventProducer<?> producer_;
	private final Date timestamp_;

	private String userId_;
	
	private Collection<Throwable> exceptions_ = new LinkedList<Throwable>();
	
	private final UUID uuid_;

	public EventSupport(EventProducer producer) {
		this.timestamp_ = new Date();
		this.producer_ = producer;

		// Dereferences producer, so a null producer throws NullPointerException; setUserId can
		// later replace this default.
		userId_ = producer.getId();
		uuid_ = UUID.randomUUID();
	}

	public EventProducer getEventProducer() {
		return producer_;
	}

	public Date getTimestamp() {
		return timestamp_;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + " produced by " + this.producer_
				+ " at " + timestamp_;
	}

	public String getUserId() {
		return userId_;
	}

	public void setUserId(String userId) {
		this.userId_ = userId;
	}

	public Collection<Throwable> getProcessingExceptions() {
		return exceptions_;
	}
	
	public void addProcessingException(Throwable exception) {
		exceptions_.add(exception);
	}

	public UUID getUUID() {
		return this.uuid_;
	}
}
