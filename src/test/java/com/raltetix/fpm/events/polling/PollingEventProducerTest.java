/*
 * Checks that a polling producer set to a 100 ms interval sends events into a recorder while
 * started, and that pause and stop both hold delivery until the next start. A small domain wires
 * the producer into a one-input process, and that input's out exit feeds the recorder node the
 * test reads from. A helper counts threads whose stacks show the producer's nested Poller class,
 * so the test can check that a quick stop followed by start does not leave an extra poller thread
 * running.
 */
package com.raltetix.fpm.events.polling;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PollingEventProducerTest
{
	public static class PollingDomain extends ApplicationDomain
	{
		PollingEventProducer poller_;
		RecorderNode events_;

		public PollingDomain(String id)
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
			poller_ = Interceptors.createEventProducer(PollingEventProducer.class, "poller");
			// The 100 ms interval keeps the test short; the 300 ms sleeps and 500 ms polls below
			// each span several intervals.
			poller_.setPollInterval(100);
			addEventProducer(poller_);
			poller_.init();
			PollingProcess process = Interceptors.createBusinessProcess(PollingProcess.class, "polled");
			addBusinessProcess(process);
			process.initialize();
			// The recorder goes on the input's out exit and the producer is then connected to that
			// input, so every polling event ends up in events_.
			events_ = TestRuntime.node(process, RecorderNode.class, "events");
			process.input_.connectNodeToOut(events_);
			BusinessProcess.connect(poller_, process.input_);
		}
	}

	public static class PollingProcess extends BusinessProcess
	{
		BusinessProcessInput<PollingEvent> input_;

		public PollingProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init()
		{
			input_ = addInput("in", PollingEvent.class);
		}
	}

	/** The threads that run a poller. */
	private static long pollers()
	{
		// A snapshot from Thread.getAllStackTraces of every live thread with a Poller frame
		// anywhere on its stack, so a poller still finishing its loop is counted too.
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(PollingEventProducer.class.getName() + "$Poller")))
				.count();
	}

	@Test
	void firesWhileStartedAndPauseAndStopHoldIt() throws Exception
	{
		PollingDomain domain = (PollingDomain) TestRuntime.start(PollingDomain.class, "polling").getApplicationDomain();
		try
		{
			assertInstanceOf(PollingEvent.class, domain.events_.next());
			assertInstanceOf(PollingEvent.class, domain.events_.next());

			// The sleep lets an event already in flight arrive so that clearing drops it; a null
			// from the 500 ms poll then shows nothing new fired while paused.
			domain.poller_.pause();
			Thread.sleep(300);
			domain.events_.messages_.clear();
			assertNull(domain.events_.messages_.poll(500, TimeUnit.MILLISECONDS));
			domain.poller_.start();
			assertInstanceOf(PollingEvent.class, domain.events_.next());

			domain.poller_.stop();
			Thread.sleep(300);
			domain.events_.messages_.clear();
			assertNull(domain.events_.messages_.poll(500, TimeUnit.MILLISECONDS));

			// A pause on a stopped producer followed by start still brings firing back.
			domain.poller_.pause();
			domain.poller_.start();
			assertInstanceOf(PollingEvent.class, domain.events_.next());

			// a start right after a stop, before the poller can see the stop, leaves one poller
			long pollers = pollers();
			// Holding the producer's own monitor keeps any other code that synchronizes on it from
			// running between the stop and the start.
			synchronized (domain.poller_)
			{
				domain.poller_.stop();
				domain.poller_.start();
			}
			assertInstanceOf(PollingEvent.class, domain.events_.next());
			// The count is retried until it settles at or below the earlier snapshot, so the start
			// did not add a poller next to the old one.
			assertTrue(TestRuntime.eventually(() -> pollers() <= pollers));
		}
		finally
		{
			// Runs in finally so the domain is shut down even when an assertion fails.
			domain.getExecutionContext().shutdown();
		}
	}
}
