/*
 * Saves messages through a Hibernate session taken from a configured resource, and unpacks
 * containers whose class Hibernate does not map. process recurses into Iterable, array and
 * Iterator messages element by element and saves mapped objects. When flushEvery_ is positive, it
 * flushes and clears the session after every flushEvery_ saves. The save counter is shared across
 * calls and reset when a business process starts. Save failures go to the node connected to the
 * exception output instead of being rethrown.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.fpm.resources.Resource;
import com.raltetix.fpm.resources.ResourceId;
import com.raltetix.fpm.resources.ResourceNotFoundException;
import com.raltetix.fpm.resources.ResourcesManager;

import java.util.Iterator;

import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

@NodeBeautifier(description = "Hibernate Save", smallIcon = "../icons/db_output_16.gif", largeIcon = "../icons/db_output_32.gif", category = "Database")
public class HibernateSaveOutputNode extends OutputNodeSupport<Object> {

	private Resource<Session> dataSource_;

	private int flushEvery_ = 0;

	private int count_ = 0;

	@Override
	public void process(Object message) throws Exception {
		// The session is fetched on each call, including each recursive call made for a container
		// element.
		Session hibernateSession = dataSource_.getCurrentInstance();

		ClassMetadata metadata = hibernateSession.getSessionFactory()
				.getClassMetadata(message.getClass());
		// Null metadata means the class is not an entity. The checks then run in the order
		// Iterable, array, Iterator, and any other type fails with an exception naming the class.
		if (metadata == null) {
			if (message instanceof Iterable) {
				for (Iterator iterator = ((Iterable) message).iterator(); iterator
						.hasNext();) {
					Object element = iterator.next();
					process(element);
				}
				return;
			}
			if (message.getClass().isArray()) {
				// Each element is handed back to process, so nested containers are unpacked
				// recursively.
				Object[] messages = (Object[]) message;
				for (int i = 0; i < messages.length; i++) {
					process(messages[i]);
				}
				return;
			}
			if (message instanceof Iterator) {
				Iterator iterator = (Iterator) message;
				while (iterator.hasNext()) {
					Object element = iterator.next();
					process(element);
				}
				return;
			}
			throw new Exception("class " + message.getClass()
					+ " is not mapped with Hibernate");
		} else {
			try {
				hibernateSession.save(message);
				if (flushEvery_ > 0) {
					count_++;
					// With flushEvery_ set to 3, the third save makes count_ 3 and 3 % 3 is 0, so
					// the session is flushed and cleared and the counter restarts at 0.
					if (count_ % flushEvery_ == 0) {
						count_ = 0;
						hibernateSession.flush();
						hibernateSession.clear();
					}
				}
			} catch (Exception exc) {
				// Only errors from save, flush or clear reach here. The failing object is passed
				// on, and unpacking continues with the next element.
				getNodeConnectedToException().processException(exc, message);
			}
		}

	}

	@Override
	public void onBusinessProcessStart() throws Exception {
		// init flush counter
		count_ = 0;
	}

	@ConfigParam(required = true, description = "Name of the datasource messages will be saved to")
	public Resource<Session> getDataSource() {
		return dataSource_;
	}

	@ConfigParam(required = true, description = "Name of the datasource messages will be saved to")
	public void setDataSource(Resource<Session> dataSource) {
		dataSource_ = dataSource;
	}

	/**
	 * Number of saved messages after which the session is flushed and
	 * cleared. 0 (default value) disables periodic flushing.
	 */
	@ConfigParam(required = false, defaultValue = "0", description = "hibernate session max size (in objects number)")
	public int getFlushEvery() {
		return flushEvery_;
	}

	public void setFlushEvery(int flushEvery) {
		this.flushEvery_ = flushEvery;
	}

	/**
	 * Looks up the datasource resource by its id.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public void setDataSource(String dataSource)
			throws ResourceNotFoundException {
		dataSource_ = (Resource<Session>) ResourcesManager.getInstance()
				.getResource(new ResourceId(dataSource));
	}

}
