/*
 * Hibernate entity of the tests that also acts as its own DBActionsListener. onSave stamps
 * createdBy with fpm and returns true, onUpdate only counts the call and returns false, and
 * onDelete counts deletes.
 */
package com.raltetix.fpm.resources.hibernate;

import org.hibernate.Session;

/** Entity of the Hibernate tests; it stamps itself when saved and counts its updates and deletes. */
public class Item implements DBActionsListener
{
	public enum Status { ACTIVE, CLOSED }

	private Long id_;
	private String name_;
	private String createdBy_;
	/**
	 * New items start ACTIVE; setStatus can still set null, which one test stores.
	 */
	private Status status_ = Status.ACTIVE;
	/**
	 * transient keeps both counters out of Java serialization; they count callbacks on this
	 * instance only.
	 */
	public transient int updates_;
	public transient int deletes_;

	public Item()
	{
	}

	public Item(String name)
	{
		name_ = name;
	}

	public boolean onSave(Session session)
	{
		createdBy_ = "fpm";
		return true;
	}

	public boolean onUpdate(Session session)
	{
		updates_++;
		return false;
	}

	public void onDelete(Session session)
	{
		deletes_++;
	}

	public Long getId() { return id_; }
	public void setId(Long id) { id_ = id; }
	public String getName() { return name_; }
	public void setName(String name) { name_ = name; }
	public String getCreatedBy() { return createdBy_; }
	public void setCreatedBy(String createdBy) { createdBy_ = createdBy; }
	public Status getStatus() { return status_; }
	public void setStatus(Status status) { status_ = status; }
}
