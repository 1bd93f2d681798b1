/*
 * Saves or updates messages through the current Hibernate session of a configured resource. A
 * message whose class is mapped goes to saveOrUpdate. An Iterable or an array is unpacked, and
 * each element goes through the same check again, so nested collections are flattened. Any other
 * message raises an exception.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.util.Iterator;

import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

/**
 * 
 * This node uses hibernate saveOrUpdate(message) function
 *
 */
@NodeBeautifier(description = "Hibernate SaveOrUpdate", category = "Database", largeIcon = "../icons/db_output_32.gif", smallIcon = "../icons/db_output_16.gif")
public class HibernateSaveOrUpdateOutputNode extends OutputNodeSupport<Object> {

	private Resource<Session> dataSource_;

	@Override
	public void process(Object message) throws Exception {
		Session hibernateSession = dataSource_.getCurrentInstance();

		// Mapping is looked up by the runtime class, so a List of mapped entities has no metadata
		// of its own and takes the Iterable branch.
		ClassMetadata metadata = hibernateSession.getSessionFactory()
				.getClassMetadata(message.getClass());
		if (metadata != null) {
			hibernateSession.saveOrUpdate(message);
		} else {
			if (message instanceof Iterable) {
				// Each element goes back through process. An element of an unsupported type throws
				// and stops the loop, and the elements before it have already been handed to the
				// session.
				for (Iterator iterator = ((Iterable) message).iterator(); iterator
						.hasNext();) {
					Object element = iterator.next();
					process(element);
				}
				return;
			}
			if (message.getClass().isArray()) {
				Object[] messages = (Object[]) message;
				for (int i = 0; i < messages.length; i++) {
					process(messages[i]);
				}
				return;
			}
			// Reached for any unmapped object that is neither an Iterable nor an array.
			throw new Exception("class " + message.getClass()
					+ " is not mapped with Hibernate");
		}

	}

	@ConfigParam(required = true, description = "Name of the datasource messages will be saved to")
	public Resource<Session> getDataSource() {
		return dataSource_;
	}

	@ConfigParam(required = true, description = "Name of the datasource messages will be saved to")
	public void setDataSource(Resource<Session> dataSource) {
		dataSource_ = dataSource;
	}

}
