package com.raltetix.fpm.resources.hibernate;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * The Hibernate interceptor of the sessions of a {@link HibernateResource}: it calls the
 * callbacks of the entities that implement {@link DBActionsListener}. When an entity reports
 * that it changed itself, its new values are the ones stored.
 */
public class GeneralInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = -4622815736092051740L;

	private Session session_;

	public void setSession(Session session) {
		session_ = session;
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		return entity instanceof DBActionsListener && takeValues(entity, state, ((DBActionsListener) entity).onSave(session_));
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
			String[] propertyNames, Type[] types) {
		return entity instanceof DBActionsListener && takeValues(entity, currentState, ((DBActionsListener) entity).onUpdate(session_));
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if (entity instanceof DBActionsListener) {
			((DBActionsListener) entity).onDelete(session_);
		}
	}

	private boolean takeValues(Object entity, Object[] state, boolean modified) {
		if (modified) {
			Object[] values = session_.getSessionFactory().getClassMetadata(session_.getEntityName(entity))
					.getPropertyValues(entity, EntityMode.POJO);
			System.arraycopy(values, 0, state, 0, state.length);
		}
		return modified;
	}
}
