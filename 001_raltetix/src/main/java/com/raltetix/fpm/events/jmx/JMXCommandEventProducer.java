package com.raltetix.fpm.events.jmx;

import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;

/**
 * Base class for {@link JMXEventProducerSupport} commands which are described
 * by a command definition file.
 * 
 * @see JMXEventProducerSupport
 */
@ModelParams({@ModelParam(name = "definition-file")})
@DefinitionFileParam("definition-file")
public abstract class JMXCommandEventProducer<T extends JMXEvent> extends JMXEventProducerSupport<T> {
	/**
	 * Creates a new JMXCommandEventProducer with the passed id.
	 * 
	 * @param id the event producer id
	 */
	public JMXCommandEventProducer(final String id) {
		super(id);
	}
}
