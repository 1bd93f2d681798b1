package com.raltetix.fpm.events.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.jms.JMSObjectReader;
import com.raltetix.fpm.nodes.jms.JMSTextReader;
import com.raltetix.fpm.process.ExecutionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One broker, connection and domain serve all tests, so each test drains what it leaves in read_
 * and refused_; a leftover event would turn up as the next test's result.
 */
class JMSEventProducerTest
{
	/**
	 * create=false makes the vm transport attach to the broker named fpm that start() runs, not
	 * start one of its own, so the broker must be up before anything connects.
	 */
	static final String BROKER_URL = "vm://fpm?create=false";

	/** A JMS producer whose events go to a text reader and an object reader. */
	public static class JMSDomain extends ApplicationDomain
	{
		JMSEventProducer jms_;
		RecorderNode read_;
		RecorderNode refused_;

		public JMSDomain(String id)
		{
			super(id);
		}

		@Override
		protected void setInitParams()
		{
		}

		@Override
		protected void init() throws Exception
		{
			jms_ = Interceptors.createEventProducer(JMSEventProducer.class, "jms");
			jms_.setJndiInitialContext("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			// the object messages' classes must be trusted by the client
			jms_.setBrokerUrl(BROKER_URL + "&jms.trustAllPackages=true");
			jms_.setConnectionFactory("QueueConnectionFactory");
			// With the ActiveMQ JNDI factory the dynamicQueues/ prefix names the queue "orders",
			// the same queue send() writes to and the browser reads.
			jms_.setQueueName("dynamicQueues/orders");
			addEventProducer(jms_);
			jms_.init();
			ReadersProcess process = Interceptors.createBusinessProcess(ReadersProcess.class, "readers");
			addBusinessProcess(process);
			process.initialize();
			JMSTextReader text = TestRuntime.node(process, JMSTextReader.class, "text");
			JMSObjectReader object = TestRuntime.node(process, JMSObjectReader.class, "object");
			read_ = TestRuntime.node(process, RecorderNode.class, "read");
			refused_ = TestRuntime.node(process, RecorderNode.class, "refused");
			text.connectNodeToOut(read_);
			object.connectNodeToOut(read_);
			text.connectNodeToException(refused_);
			object.connectNodeToException(refused_);
			jms_.addListener(text);
			jms_.addListener(object);
		}
	}

	public static class ReadersProcess extends BusinessProcess
	{
		public ReadersProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init()
		{
		}
	}

	private static BrokerService broker_;
	private static JMSDomain domain_;
	private static QueueConnection connection_;
	private static Session session_;
	private static Queue queue_;

	@BeforeAll
	static void start() throws Exception
	{
		broker_ = new BrokerService();
		broker_.setBrokerName("fpm");
		// Non-persistent and without JMX, the broker leaves nothing behind between runs.
		broker_.setPersistent(false);
		broker_.setUseJmx(false);
		broker_.start();
		connection_ = new ActiveMQConnectionFactory(BROKER_URL).createQueueConnection();
		connection_.start();
		session_ = connection_.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		queue_ = session_.createQueue("orders");
		// The domain starts last because its producer connects to the broker through the URL
		// above.
		domain_ = (JMSDomain) TestRuntime.start(JMSDomain.class, "jms").getApplicationDomain();
	}

	@AfterAll
	static void stop() throws Exception
	{
		domain_.getExecutionContext().shutdown();
		connection_.close();
		broker_.stop();
	}

	private static void send(javax.jms.Message message) throws Exception
	{
		session_.createProducer(queue_).send(message);
	}

	@Test
	void eachTextMessageReachesTheTextReaderOnceAndTheObjectReaderRefusesIt() throws Exception
	{
		send(session_.createTextMessage("first"));
		send(session_.createTextMessage("second"));

		// Both readers hear every message. The text reader passes each text on to read_ in sending
		// order.
		assertEquals(Arrays.asList("first", "second"), Arrays.asList(domain_.read_.next(), domain_.read_.next()));
		for (int i = 0; i < 2; i++)
		{
			// The object reader refuses each text message: its MessageFormatException and then the
			// event itself reach refused_, in separate queues.
			assertInstanceOf(MessageFormatException.class, domain_.refused_.exceptions_.poll(10, TimeUnit.SECONDS));
			assertInstanceOf(JMSEvent.class, domain_.refused_.next());
		}
		// No third text within 500 ms shows each message was delivered to the text reader once.
		assertNull(domain_.read_.messages_.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void objectMessageReachesTheObjectReaderAsTheObject() throws Exception
	{
		ArrayList<String> order = new ArrayList<String>(Arrays.asList("pen", "ink"));
		send(session_.createObjectMessage(order));

		assertEquals(order, domain_.read_.next());
		// The text reader refuses the object message the same way; draining refused_ keeps later
		// tests from seeing it.
		assertInstanceOf(MessageFormatException.class, domain_.refused_.exceptions_.poll(10, TimeUnit.SECONDS));
		domain_.refused_.next();
	}

	@Test
	void pauseHoldsDeliveryUntilStartAndStopLeavesTheMessagesOnTheQueue() throws Exception
	{
		domain_.jms_.pause();
		send(session_.createTextMessage("held"));
		// While paused, nothing is delivered within a second.
		assertNull(domain_.read_.messages_.poll(1, TimeUnit.SECONDS));
		domain_.jms_.start();
		assertEquals("held", domain_.read_.next());
		domain_.refused_.next();

		domain_.jms_.stop();
		send(session_.createTextMessage("left"));
		assertNull(domain_.read_.messages_.poll(1, TimeUnit.SECONDS));
		// After stop the message stays on the broker, as the browser still finds it.
		assertTrue(session_.createBrowser(queue_).getEnumeration().hasMoreElements());
		domain_.jms_.start();
		assertEquals("left", domain_.read_.next());
		domain_.refused_.next();
		// Once started, the message is consumed and the queue empties, though only after a short
		// while.
		assertTrue(TestRuntime.eventually(() -> !session_.createBrowser(queue_).getEnumeration().hasMoreElements()));

		// paused from stopped, it connects and holds delivery until started
		domain_.jms_.stop();
		domain_.jms_.pause();
		assertEquals(ExecutionState.PAUSED, domain_.jms_.getExecutionState());
		domain_.jms_.start();
		send(session_.createTextMessage("resumed"));
		assertEquals("resumed", domain_.read_.next());
		domain_.refused_.next();
	}
}

