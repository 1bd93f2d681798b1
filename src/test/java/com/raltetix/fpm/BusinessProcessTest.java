/*
 * Runs one engine domain shared by all the tests. A JMX trigger feeds FirstProcess, whose node
 * passes the event's user id to its output, and that output feeds SecondProcess. An exception from
 * the node goes to the default stopper and reaches SecondProcess through the exception output. A
 * counting transactional resource records commits and rollbacks, and a queue collects process
 * exception events. Because the domain is shared, tests read the counters before they fire and
 * compare differences.
 */
package com.raltetix.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime.CountingResource;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.events.jmx.JMXEventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessExceptionEvent;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.ResourcesManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BusinessProcessTest
{
	/** Takes the user id of the event on, and fails for the user "fail". */
	public static class UserIdNode extends SingleExitInternalNodeSupport<JMXEvent, String>
	{
		@Override
		protected String perform(JMXEvent event)
		{
			// The user "fail" selects the exception path that the second test drives.
			if (event.getUserId().equals("fail"))
				throw new IllegalArgumentException("refused");
			return event.getUserId();
		}
	}

	public static class FirstProcess extends BusinessProcess
	{
		BusinessProcessInput<JMXEvent> in_;
		BusinessProcessOutput<String> out_;

		public FirstProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			in_ = addInput("in", JMXEvent.class);
			out_ = addOutput("out", String.class);
			UserIdNode userId = TestRuntime.node(this, UserIdNode.class, "userId");
			in_.connectNodeToOut(userId);
			userId.connectNodeToOut(out_);
			// The exception goes to the default stopper node; the second test shows that the
			// failure then reaches the process exception output and causes one rollback.
			userId.connectNodeToException(getDefaultStopperNode());
		}
	}

	public static class SecondProcess extends BusinessProcess
	{
		BusinessProcessInput<String> in_;
		/**
		 * Receives the message that was being processed together with its exception;
		 * RecorderNode.processException queues both.
		 */
		BusinessProcessExceptionInput<Object> excIn_;
		RecorderNode results_;
		RecorderNode failures_;

		public SecondProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			in_ = addInput("in", String.class);
			excIn_ = addExceptionInput("exc", Object.class);
			results_ = TestRuntime.node(this, RecorderNode.class, "results");
			failures_ = TestRuntime.node(this, RecorderNode.class, "failures");
			in_.connectNodeToOut(results_);
			excIn_.connectNodeToException(failures_);
		}
	}

	public static class EngineDomain extends ApplicationDomain
	{
		JMXEventProducer trigger_;
		FirstProcess first_;
		SecondProcess second_;
		CountingResource resource_ = new CountingResource("counter");
		BlockingQueue<BusinessProcessExceptionEvent> processExceptions_ = new LinkedBlockingQueue<BusinessProcessExceptionEvent>();

		public EngineDomain(String id)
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
			// Registering the resource with the ResourcesManager lets its commit and rollback
			// counters show how each process run ended.
			ResourcesManager.getInstance().addResource(resource_);
			trigger_ = Interceptors.createEventProducer(JMXEventProducer.class, "trigger");
			// fireEvent then returns only after the processes have ended, so the tests can read
			// the counters right after firing.
			trigger_.setWaitExecutionTermination(true);
			addEventProducer(trigger_);
			trigger_.init();
			first_ = Interceptors.createBusinessProcess(FirstProcess.class, "first");
			addBusinessProcess(first_);
			first_.initialize();
			second_ = Interceptors.createBusinessProcess(SecondProcess.class, "second");
			addBusinessProcess(second_);
			second_.initialize();

			BusinessProcess.connect(trigger_, first_.in_);
			BusinessProcess.connect(first_.out_, second_.in_);
			BusinessProcess.connect(first_.asExcOutput(), second_.excIn_);
			// A blocking queue lets the test wait up to ten seconds for the event instead of
			// racing the listener.
			first_.asExcEventProducer().addListener(event -> processExceptions_.add(event));
		}
	}

	private static FPM fpm_;
	private static EngineDomain domain_;

	@BeforeAll
	static void start() throws Exception
	{
		fpm_ = TestRuntime.start(EngineDomain.class, "engine");
		domain_ = (EngineDomain) fpm_.getApplicationDomain();
	}

	@AfterAll
	static void stop()
	{
		fpm_.shutdown();
	}

	@Test
	void messageGoesThroughTheNodesToTheOutputThatFeedsTheNextProcessAndCommits() throws Exception
	{
		// Only rollbacks are read beforehand, because the test must prove that no rollback
		// happens.
		int rollbacks = domain_.resource_.rollbacks_.get();
		domain_.trigger_.fireEvent("alice");

		assertEquals("alice", domain_.second_.results_.next());
		// Commits are checked as at least one, since earlier tests may already have raised the
		// count.
		assertTrue(domain_.resource_.commits_.get() >= 1);
		assertEquals(rollbacks, domain_.resource_.rollbacks_.get());
		assertEquals("alice", domain_.first_.getUserId());
	}

	@Test
	void exceptionReachesTheExceptionOutputAndRollsBack() throws Exception
	{
		int rollbacks = domain_.resource_.rollbacks_.get();
		domain_.trigger_.fireEvent("fail");

		// The failure message is the JMXEvent that was inside the node when it threw, not a user
		// id string.
		assertInstanceOf(JMXEvent.class, domain_.second_.failures_.next());
		assertEquals("refused", domain_.second_.failures_.exceptions_.poll(10, TimeUnit.SECONDS).getMessage());
		BusinessProcessExceptionEvent processException = domain_.processExceptions_.poll(10, TimeUnit.SECONDS);
		assertInstanceOf(IllegalArgumentException.class, processException.getException());
		// The exception event's producer belongs to the first process, the one whose node threw.
		assertSame(domain_.first_, processException.getEventProducer().getBusinessProcess());
		// Exactly one rollback shows that the failed run was rolled back once and was not
		// committed.
		assertEquals(rollbacks + 1, domain_.resource_.rollbacks_.get());
	}
}
