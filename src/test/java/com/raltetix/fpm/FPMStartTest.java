/*
 * Starts the example domain through FPM.main, as from the command line, and waits for two end
 * events of its "writer" process. It then checks the output file and shuts down through the JMX
 * operation on the platform MBean server. Finally it checks that the domain reports STOPPED, that
 * no live non-daemon pool thread remains, and that the output file stops growing.
 */
package com.raltetix.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.example.ExampleDomain;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class FPMStartTest
{
	/** The example domain, with a listener on the commits of its process. */
	public static class ObservedExampleDomain extends ExampleDomain
	{
		/**
		 * Static because FPM.main builds the domain from its class name, so the test can reach the
		 * latch only through the class.
		 */
		static final CountDownLatch commits_ = new CountDownLatch(2);

		public ObservedExampleDomain(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			super.init();
			getBusinessProcess("writer").asEndEventProducer().addListener(event -> commits_.countDown());
		}
	}

	@Test
	void mainRunsTheDomainUntilShutdownOverJmx() throws Exception
	{
		File output = new File("example-output.txt");
		// Deleted first so the first-line check and the line counts read only this run's output.
		output.delete();

		FPM.main(new String[] { ObservedExampleDomain.class.getName(), "example" });

		assertTrue(ObservedExampleDomain.commits_.await(10, TimeUnit.SECONDS));
		assertTrue(Files.readAllLines(output.toPath()).get(0).startsWith("com.raltetix.fpm.events.polling.PollingEvent produced by"));

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.invoke(new ObjectName("com.raltetix.fpm.FPM:ExecutionContext=execution context"), "shutdown", null, null);

		ObjectName domain = new ObjectName("com.raltetix.fpm.FPM:FPM=example");
		assertEquals("STOPPED", server.getAttribute(domain, "ExecutionState"));
		// Threads from the default executor thread factory are named "pool-N-thread-M"; a live
		// non-daemon one would keep the JVM running after shutdown.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && !t.isDaemon() && t.getName().startsWith("pool-")));
		long lines = Files.readAllLines(output.toPath()).size();
		// If polling were still running after shutdown, lines would keep being added during this
		// pause and the counts would differ.
		Thread.sleep(1500);
		assertEquals(lines, Files.readAllLines(output.toPath()).size());
	}
}
