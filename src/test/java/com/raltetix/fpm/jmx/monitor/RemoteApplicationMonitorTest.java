/*
 * Tests RemoteApplicationMonitor and GenericMBeanProxyFactory against the platform MBean server. A
 * proxy is made for an ordinary standard MBean, and a monitor pointed at a closed port must be
 * released by terminate. A third monitor connects over an RMI connector bound to loopback and must
 * see a started ManagedDomain as a tree of proxies, follow an instrument being added and removed,
 * and report its connection events. The RMI registry and the connector share
 * LoopbackSocketFactory, so both listen only on 127.0.0.1.
 */
package com.raltetix.fpm.jmx.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.BusinessProcessStatusMonitor;
import com.raltetix.fpm.jmx.ApplicationDomainWrapperMBean;
import com.raltetix.fpm.jmx.ManagedDomain;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.jupiter.api.Test;

class RemoteApplicationMonitorTest
{
	/** Binds the RMI registry and the connector to the loopback address. */
	static class LoopbackSocketFactory implements RMIServerSocketFactory
	{
		public ServerSocket createServerSocket(int port) throws java.io.IOException
		{
			// A backlog of 0 makes ServerSocket use its default queue length.
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	}

	public interface CounterMBean
	{
		int getCount();
	}

	/** An ordinary standard MBean. */
	public static class Counter implements CounterMBean
	{
		public int getCount()
		{
			// A fixed value lets the test compare what comes back through the proxy.
			return 7;
		}
	}

	@Test
	void proxyOfAnOrdinaryMBeanIsMadeFromItsObjectInstance() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.raltetix.fpm.test:type=Counter");
		server.registerMBean(new Counter(), name);
		try
		{
			// The proxy is built from the ObjectInstance and implements CounterMBean, so getCount
			// goes through the server and returns 7.
			assertEquals(7, ((CounterMBean) GenericMBeanProxyFactory.newProxyInstance(server.getObjectInstance(name), server)).getCount());
		}
		finally
		{
			// Unregistering in finally frees the name for the next run even when the assertion
			// fails.
			server.unregisterMBean(name);
		}
	}

	@Test
	void terminateEndsTheWaitForAServerThatIsNotThere() throws Exception
	{
		int port;
		// The port is found free and then closed, so nothing listens there and the monitor can
		// never connect.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		RemoteApplicationMonitor monitor = new RemoteApplicationMonitor("127.0.0.1", port, "admin", "secret", "com.raltetix.fpm.FPM");
		// startAndWaitForConnection blocks until connected or terminated, so it runs on its own
		// thread.
		Thread waiting = new Thread(monitor::startAndWaitForConnection);
		waiting.start();
		// Waiting for isRunning makes terminate come after the wait has begun; the 30 s preemptive
		// timeout fails the test if the join never returns.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			assertTrue(TestRuntime.eventually(monitor::isRunning));
			monitor.terminate();
			waiting.join();
		});
		assertFalse(monitor.isConnected());
	}

	@Test
	void monitorSeesTheDomainAsATreeOfProxiesAndReportsOpenAndTerminate() throws Exception
	{
		ManagedDomain domain = (ManagedDomain) TestRuntime.start(ManagedDomain.class, "remote").getApplicationDomain();
		// Set before the connector starts so the RMI stubs it exports carry the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		LoopbackSocketFactory sockets = new LoopbackSocketFactory();
		// No client socket factory is given; the server factory binds the registry to loopback.
		LocateRegistry.createRegistry(port, null, sockets);
		// The environment map gives the connector the same loopback factory for its own server
		// socket.
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets),
				ManagementFactory.getPlatformMBeanServer());
		connector.start();

		// A thread-safe list, because the listener may be called from the monitor's threads.
		List<String> events = new CopyOnWriteArrayList<String>();
		RemoteApplicationMonitor monitor = new RemoteApplicationMonitor("127.0.0.1", port, "admin", "secret", "com.raltetix.fpm.FPM");
		monitor.addConnectionEventsListener(new ConnectionEventsListener()
		{
			public void onConnectionError(RemoteApplicationMonitor source, Throwable e)
			{
				events.add("error");
			}

			public void onConnectionOpen(RemoteApplicationMonitor source)
			{
				events.add("open");
			}

			public void onConnectionClose(RemoteApplicationMonitor source, Notification notification)
			{
				events.add("close");
			}

			public void onErrorDuringConnectionClose(RemoteApplicationMonitor source, Exception e)
			{
				events.add("close error");
			}

			public void onTerminate(RemoteApplicationMonitor source)
			{
				events.add("terminate");
			}
		});
		try
		{
			monitor.startAndWaitForConnection();
			assertTrue(monitor.isConnected());

			java.util.Map<?, ?> beans = monitor.getManagedBeans();
			// Managed beans are keyed by the key property FPM=remote and come back as proxies
			// implementing the domain's MBean interface.
			ApplicationDomainWrapperMBean remote = (ApplicationDomainWrapperMBean) beans.get("FPM=remote");
			assertEquals("STARTED", remote.getExecutionState());
			GenericMBeanProxy root = monitor.getRootMBean();
			// The tree runs root, then the domain "remote", then process "work", whose children
			// include node "greeting" and the process's instrumentation.
			GenericMBeanProxy domainProxy = (GenericMBeanProxy) root.getChildren().get("remote");
			assertEquals(((GenericMBeanProxy) remote).getObjectName(), domainProxy.getObjectName());
			GenericMBeanProxy work = (GenericMBeanProxy) domainProxy.getChildren().get("work");
			GenericMBeanProxy greeting = (GenericMBeanProxy) work.getChildren().get("greeting");
			assertEquals("Node", greeting.getTypeName());
			assertEquals(work.getObjectName(), greeting.getParent().getObjectName());
			GenericMBeanProxy instrumentation = (GenericMBeanProxy) work.getChildren().get("instrumentation");
			// No instrument has been added yet, so the instrumentation entry has no children.
			assertTrue(instrumentation.getChildren().isEmpty());

			// an instrument added and uninstalled over JMX comes into the tree and leaves it
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			server.invoke(instrumentation.getObjectName(), "addInstrument", new Object[] { BusinessProcessStatusMonitor.class.getName(), "status" },
					new String[] { String.class.getName(), String.class.getName() });
			// The tree may change only after invoke returns, so the check is retried until the
			// status instrument shows up.
			assertTrue(TestRuntime.eventually(() -> instrumentation.getChildren().containsKey("status")));
			server.invoke(new ObjectName(instrumentation.getObjectName() + ",Instrument=status"), "uninstallInstrument", null, null);
			assertTrue(TestRuntime.eventually(() -> instrumentation.getChildren().isEmpty()));
		}
		finally
		{
			// The monitor is ended before the connector stops and the domain shuts down.
			monitor.terminate();
			connector.stop();
			domain.getExecutionContext().shutdown();
		}
		// "open" must come first, terminate must have been reported, and no connection error may
		// have occurred.
		assertEquals("open", events.get(0));
		assertTrue(events.contains("terminate"));
		assertFalse(events.contains("error"));
	}
}
