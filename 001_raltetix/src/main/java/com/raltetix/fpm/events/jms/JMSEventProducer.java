/*
 * Listens on a JMS queue and turns each received message into a JMSEvent for the attached process,
 * committing the transacted session after each one. The queue and connection factory are looked up
 * by name through JNDI, using the properties gathered by the setters, so the configuration must be
 * set before the first start or pause. Start and pause create the connection only when coming from
 * the stopped state. Stop closes the connection, so the next start builds a new one.
 */
package com.raltetix.fpm.events.jms;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.EventProducerSupport;
import com.raltetix.fpm.process.ExecutionState;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * JMS events producer.
 * Each message reception raises a JMSEvent.
 * @see JMSEvent
 */
@NodeBeautifier(description = "JMS Event Producer", category = "JMS")
public class JMSEventProducer extends EventProducerSupport<JMSEvent> implements MessageListener {
	private Logger logger_ = Logger.getLogger(JMSEventProducer.class);
	private String connectionFactory_;
	private String queueName_;
	/**
	 * JNDI environment passed to InitialContext; broker URL and initial context factory are kept
	 * under the standard Context keys.
	 */
	private Hashtable<String, String> props_ = new Hashtable<String, String>();
	private QueueConnection queueConnection_;
	private QueueSession queueSession_;
	private QueueReceiver queueReceiver_;
	
    /**
     * Creates a new JMS events producer.
     * @param id the event producer id
     */
	public JMSEventProducer(final String id) {
		super(id);
	}
	
	private void initJMS() throws NamingException, JMSException {
		Context jndiContext = new InitialContext(props_);
		QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory)jndiContext.lookup(connectionFactory_);
		Queue queue = (Queue)jndiContext.lookup(queueName_);
		queueConnection_ = queueConnectionFactory.createQueueConnection();
		logger_.debug("JMS Connection established");
		// The session is transacted, so the acknowledge mode is ignored and a message is
		// acknowledged only when onMessage commits.
		queueSession_ = queueConnection_.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
		logger_.debug("JMS Session created");
        queueReceiver_ = queueSession_.createReceiver(queue);
        queueReceiver_.setMessageListener(this);
	}

	@Override
	public void start() throws Exception {
		if(isRunning()) {
			logger_.info("JMSEventProducer already running");
			return;
		}
		// A paused producer keeps its connection, so only the stopped state needs a fresh lookup
		// and connection.
		if(isStopped()) {
			initJMS();
		}
		queueConnection_.start();
		super.setExecutionState(ExecutionState.STARTED);
		logger_.info("JMSEventProducer initialized on queue "+queueName_);
	}

	@Override
	public void stop() throws Exception {
		if(isStopped()) {
			logger_.info("JMSEventProducer already stopped");
			return;
		}
		// Closing the connection also closes its session and receiver; the state becomes STOPPED
		// so a later start calls initJMS again.
		queueConnection_.close();
		super.setExecutionState(ExecutionState.STOPPED);
		logger_.info("JMSEventProducer stopped");
	}
	
	@Override
	public void pause() throws Exception {
		if(isPaused()) {
			logger_.info("JMSEventProducer already paused");
			return;
		}
		if(isStopped()) {
			// Coming from stopped, the connection is built but not started, so no messages arrive
			// until start is called.
			initJMS();
			super.setExecutionState(ExecutionState.PAUSED);
			return;
		}
		queueConnection_.stop();
		super.setExecutionState(ExecutionState.PAUSED);
		logger_.info("JMSEventProducer paused");
	}

	/**
	 * Gets the JNDI broker URL
	 */
	@ConfigParam
	public String getBrokerUrl() {
		return props_.get(Context.PROVIDER_URL);
	}

	/**
	 * Sets the JNDI broker URL
	 */
	public void setBrokerUrl(final String brokerUrl) {
		// Hashtable rejects null values, so passing null throws NullPointerException.
		props_.put(Context.PROVIDER_URL, brokerUrl);
	}

	/**
	 * Gets the JNDI connection factory name
	 */
	@ConfigParam
	public String getConnectionFactory() {
		return connectionFactory_;
	}

	/**
	 * Sets the JNDI connection factory name
	 */
	public void setConnectionFactory(final String connectionFactory) {
		connectionFactory_ = connectionFactory;
	}

	/**
	 * Gets the JNDI initial context class name
	 */
	@ConfigParam
	public String getJndiInitialContext() {
		return props_.get(Context.INITIAL_CONTEXT_FACTORY);
	}

	/**
	 * Sets the JNDI initial context class name
	 */
	public void setJndiInitialContext(final String jndiInitialContext) {
		props_.put(Context.INITIAL_CONTEXT_FACTORY, jndiInitialContext);
	}
	
	/**
	 * Gets the JMS queue the producer is listening on
	 */
	@ConfigParam
	public String getQueueName() {
		return queueName_;
	}

	/**
	 * Sets the JMS queue the producer is listening on
	 */
	public void setQueueName(final String queueName) {
		queueName_ = queueName;
	}

	@Override
	public void onMessage(Message message) {
		JMSEvent event = new JMSEvent(message, this);
		// The event is fired before the commit, so the message is acknowledged only after
		// fireEvent returns; a failed commit is logged and not rethrown.
		fireEvent(event);
		try {
			queueSession_.commit();
		} catch(JMSException exc) {
			logger_.error(exc);
		}
	}
}
