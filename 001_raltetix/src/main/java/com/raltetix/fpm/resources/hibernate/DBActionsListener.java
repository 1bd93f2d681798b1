package com.raltetix.fpm.resources.hibernate;

import org.hibernate.CallbackException;
import org.hibernate.Session;

/**
 * An interface to notify Hibernate actions.
 *  
 */
public interface DBActionsListener {

	/**
	 * @param session
	 * @return <code>true</code> if this object has been modified
	 * @throws CallbackException
	 */
	public boolean onSave(Session session) throws CallbackException;
	
	/**
	 * @param session
	 * @return <code>true</code> if this object has been modified
	 * @throws CallbackException
	 */
	public boolean onUpdate(Session session) throws CallbackException;
	
	/**
	 * @param session
	 * @throws CallbackException
	 */
	public void onDelete(Session session) throws CallbackException;
}
