/*
 * Starts one ManagedDomain named "managed" for all tests, with the HTML adaptor enabled on a free
 * port, and inspects it through the platform MBean server. The tests check that the domain,
 * producers, commands, process, node and configuration MBeans are registered and point to each
 * other, and that domain start, stop and pause drive the producers. They also check that a command
 * fired over JMX runs the process, that runtime-configurable parameters are writable and stored
 * under config/ while others refuse writes, and that the HTML page lists the MBeans. All tests
 * share domain_ and the config directory.
 */
package com.raltetix.fpm.jmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.admin.config.LocalFileConfigurationStoreManager;
import com.raltetix.fpm.admin.config.RuntimeConfigurationManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagementTest
{
	static final String DOMAIN = "com.raltetix.fpm.FPM:FPM=managed";
	static final String WORK = DOMAIN + ",BusinessProcesses=Business processes,BusinessProcess=work";
	static final String GREETING = WORK + ",Nodes=Nodes,Node=greeting";
	/**
	 * The directory is named after the domain class's canonical name and is deleted before start,
	 * so stored configuration begins empty each run.
	 */
	static final File CONFIG = new File("config/" + ManagedDomain.class.getCanonicalName());

	private static ManagedDomain domain_;
	private static MBeanServer server_ = ManagementFactory.getPlatformMBeanServer();
	private static int htmlPort_;

	@BeforeAll
	static void start() throws Exception
	{
		FileUtils.deleteDirectory(CONFIG);
		// Binding port 0 lets the system pick a free port; the socket is closed right away so the
		// adaptor can bind that number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			htmlPort_ = socket.getLocalPort();
		}
		// Set before TestRuntime.start so the settings are in place when the domain starts.
		System.setProperty("jmx.html.enabled", "true");
		System.setProperty("jmx.html.port", String.valueOf(htmlPort_));
		domain_ = (ManagedDomain) TestRuntime.start(ManagedDomain.class, "managed").getApplicationDomain();
	}

	@AfterAll
	static void stop()
	{
		domain_.getExecutionContext().shutdown();
	}

	private static ObjectName name(String name) throws Exception
	{
		return new ObjectName(name);
	}

	@Test
	void runtimeDomainProducersProcessesAndNodesAreMBeansUnderTheirParents() throws Exception
	{
		// Commands are registered under a Commands key, while the poller is under EventProducers.
		for (String name : Arrays.asList("com.raltetix.fpm.FPM:ExecutionContext=execution context", DOMAIN, DOMAIN + ",configuration=configuration",
				DOMAIN + ",EventProducers=Event producers,EventProducer=poller", DOMAIN + ",Commands=Commands,Command=command",
				WORK + ",configuration=configuration", GREETING + ",Instrumentation=instrumentation"))
			assertTrue(server_.isRegistered(name(name)), name);

		assertEquals(name(WORK), server_.getAttribute(name(GREETING), "ParentObjectName"));
		assertEquals(name(DOMAIN), server_.getAttribute(name(WORK), "ParentObjectName"));
		Map<?, ?> nodes = (Map<?, ?>) server_.getAttribute(name(WORK), "Nodes");
		assertEquals(name(GREETING), nodes.get("greeting"));
		// The command's listener is reported as the greeting node, the first node after the
		// process input it is connected to.
		assertArrayEquals(new ObjectName[] { name(GREETING) },
				(ObjectName[]) server_.getAttribute(name(DOMAIN + ",EventProducers=Event producers,EventProducer=command"), "Listeners"));
		assertEquals(name(DOMAIN + ",BusinessProcesses=Business processes,BusinessProcess=work"),
				((Map<?, ?>) server_.getAttribute(name(DOMAIN), "BusinessProcesses")).get("work"));
	}

	@Test
	void domainMBeanStartStopAndPauseDriveItsProducers() throws Exception
	{
		ObjectName poller = name(DOMAIN + ",EventProducers=Event producers,EventProducer=poller");
		ObjectName command = name(DOMAIN + ",Commands=Commands,Command=command");
		try
		{
			server_.invoke(name(DOMAIN), "pause", null, null);
			assertEquals("PAUSED", server_.getAttribute(poller, "ExecutionState"));
			assertEquals("PAUSED", server_.getAttribute(name(DOMAIN), "ExecutionState"));
			server_.invoke(name(DOMAIN), "stop", null, null);
			assertEquals("STOPPED", server_.getAttribute(poller, "ExecutionState"));
			// Stopping the domain removes the command's MBean, while the poller's MBean stays and
			// reports STOPPED.
			assertFalse(server_.isRegistered(command));
			// a command paused from stopped comes back with its MBean when started
			server_.invoke(name(DOMAIN), "pause", null, null);
		}
		finally
		{
			// Runs in finally so the shared domain is STARTED again for the other tests, even when
			// an assertion fails.
			server_.invoke(name(DOMAIN), "start", null, null);
		}
		assertEquals("STARTED", server_.getAttribute(poller, "ExecutionState"));
		assertTrue(server_.isRegistered(command));
	}

	@Test
	void commandFiredOverJmxRunsTheBoundProcessAndWaitsForIt() throws Exception
	{
		// Because the command waits for the run, the message is already in out_ when invoke
		// returns; remove both checks it and clears it for later tests.
		server_.invoke(name(DOMAIN + ",Commands=Commands,Command=command"), "fireEvent", new Object[] { "ann" },
				new String[] { String.class.getName() });

		assertTrue(domain_.work_.out_.messages_.remove("hello ann"));
	}

	@Test
	void runtimeConfigurableParameterIsSetOverJmxStoredAndReadBackAndOthersRefuseTheWrite() throws Exception
	{
		ObjectName configuration = name(GREETING + ",configuration=configuration");
		Map<String, Boolean> writable = new HashMap<String, Boolean>();
		// Maps each configuration attribute name to whether the MBean marks it writable.
		for (MBeanAttributeInfo attribute : server_.getMBeanInfo(configuration).getAttributes())
			writable.put(attribute.getName(), attribute.isWritable());
		assertEquals(Boolean.TRUE, writable.get("prefix"));
		assertEquals(Boolean.FALSE, writable.get("suffix"));

		// The write changes the node's live value and is stored in managed-config.xml under
		// CONFIG.
		server_.setAttribute(configuration, new Attribute("prefix", "hi-"));
		assertEquals("hi-", domain_.work_.greeting_.getPrefix());
		domain_.command_.fireEvent("bob");
		assertTrue(domain_.work_.out_.messages_.remove("hi-bob"));
		assertTrue(FileUtils.readFileToString(new File(CONFIG, "managed-config.xml"), "UTF-8").contains("<prefix>hi-</prefix>"));

		RuntimeConfigurationManager configurationManager = RuntimeConfigurationManager.getInstance();
		// A new store manager reads the file back from disk, so the stored "hi-" is found, while
		// suffix, never stored, falls back to the given "default".
		configurationManager.setConfigurationStoreManager(new LocalFileConfigurationStoreManager(CONFIG));
		assertEquals("hi-", configurationManager.getParameterValue(domain_.work_.greeting_, "prefix", "default"));
		assertEquals("default", configurationManager.getParameterValue(domain_.work_.greeting_, "suffix", "default"));

		// Writing a parameter that is not runtime-configurable throws
		// UnsupportedOperationException, which the server wraps in RuntimeMBeanException; the node
		// keeps its empty suffix.
		RuntimeMBeanException refused = assertThrows(RuntimeMBeanException.class,
				() -> server_.setAttribute(configuration, new Attribute("suffix", "!")));
		assertInstanceOf(UnsupportedOperationException.class, refused.getCause());
		assertEquals("", domain_.work_.greeting_.getSuffix());

		// a parameter made runtime-configurable on one producer stays read-only on the others
		refused = assertThrows(RuntimeMBeanException.class, () -> server_.setAttribute(
				name(DOMAIN + ",EventProducers=Event producers,EventProducer=poller,configuration=configuration"), new Attribute("notes", "changed")));
		assertInstanceOf(UnsupportedOperationException.class, refused.getCause());
		// The refused write must not reach the stored file either.
		assertFalse(FileUtils.readFileToString(new File(CONFIG, "managed-config.xml"), "UTF-8").contains("changed"));

		// a stored file that cannot be read counts as none
		FileUtils.writeStringToFile(new File(CONFIG, "managed-config.xml"), "<fpm-runtime-configuration>", "UTF-8");
		configurationManager.setConfigurationStoreManager(new LocalFileConfigurationStoreManager(CONFIG));
		// With only the truncated root element on disk, the stored "hi-" no longer counts and the
		// default comes back.
		assertEquals("default", configurationManager.getParameterValue(domain_.work_.greeting_, "prefix", "default"));
	}

	@Test
	void htmlAdaptorServesTheMBeansOnItsPort() throws Exception
	{
		// The adaptor answers plain HTTP on the loopback address, and its root page must name the
		// com.raltetix.fpm.FPM JMX domain.
		String page = IOUtils.toString(new URL("http://127.0.0.1:" + htmlPort_ + "/").openStream(), "UTF-8");
		assertTrue(page.contains("com.raltetix.fpm.FPM"), page);
	}
}
