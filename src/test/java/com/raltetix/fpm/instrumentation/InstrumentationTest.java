/*
 * Adds instruments to a running managed domain through its Instrumentation MBeans, runs the "work"
 * process with JMX commands, and checks what each instrument reports. It also checks that a node
 * instrument is refused on a process, and that the set saved in instrumented-instrumentation.xml
 * comes back after a restart. The helpers add and attribute build object names by appending the
 * Instrumentation key, and for attributes the Instrument key, to the instrumented MBean's name.
 * The runs are "ann" twice (the second with a refused commit), "fail" and "bob", and then "cid"
 * after the restart.
 */
package com.raltetix.fpm.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.ExecutionContext;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.CountingResource;
import com.raltetix.fpm.instrumentation.exceptions.IncompatibleInstrumentedObject;
import com.raltetix.fpm.instrumentation.instruments.application.LogApplicationDomainInstrument;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.BusinessProcessExecutionTimeMonitor;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.BusinessProcessStatusMonitor;
import com.raltetix.fpm.instrumentation.instruments.node.MessageCounter;
import com.raltetix.fpm.jmx.ManagedDomain;
import com.raltetix.fpm.resources.ResourcesManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class InstrumentationTest
{
	/**
	 * Each name extends the one before it, mirroring how the domain, its process and the process's
	 * node nest.
	 */
	static final String DOMAIN = "com.raltetix.fpm.FPM:FPM=instrumented";
	static final String WORK = DOMAIN + ",BusinessProcesses=Business processes,BusinessProcess=work";
	static final String GREETING = WORK + ",Nodes=Nodes,Node=greeting";

	private final MBeanServer server_ = ManagementFactory.getPlatformMBeanServer();

	private void add(String instrumented, Class<?> instrument, String name) throws Exception
	{
		// The operation is named and given a two-String signature: the instrument class name, then
		// the instrument's name.
		server_.invoke(new ObjectName(instrumented + ",Instrumentation=instrumentation"), "addInstrument",
				new Object[] { instrument.getName(), name }, new String[] { String.class.getName(), String.class.getName() });
	}

	private Object attribute(String instrumented, String instrument, String attribute) throws Exception
	{
		return server_.getAttribute(new ObjectName(instrumented + ",Instrumentation=instrumentation,Instrument=" + instrument), attribute);
	}

	@Test
	void instrumentsAddedOverJmxReportWhatRanAreSavedAndComeBackAfterARestart() throws Exception
	{
		File file = new File("instrumented-instrumentation.xml");
		// The file is removed first so the restart check sees only what this run saved.
		file.delete();
		ManagedDomain domain = (ManagedDomain) TestRuntime.start(ManagedDomain.class, "instrumented").getApplicationDomain();
		add(DOMAIN, LogApplicationDomainInstrument.class, "log");
		add(WORK, BusinessProcessExecutionTimeMonitor.class, "timer");
		add(WORK, BusinessProcessStatusMonitor.class, "status");
		add(GREETING, MessageCounter.class, "counter");
		// MessageCounter is a node instrument, so adding it to a process fails; the server wraps
		// the failure in an MBeanException whose cause is IncompatibleInstrumentedObject.
		MBeanException refused = assertThrows(MBeanException.class, () -> add(WORK, MessageCounter.class, "misplaced"));
		assertInstanceOf(IncompatibleInstrumentedObject.class, refused.getCause());

		domain.command_.fireEvent("ann");
		assertEquals("SUCCEEDED", attribute(WORK, "status", "LastExecutionResult"));
		// The resource is registered under the domain's id. With refuseCommits_ set, the second
		// "ann" run ends FAILED even though the greeting node produced its output; the finally
		// block turns commits back on for the later runs.
		CountingResource resource = new CountingResource("instrumented");
		ResourcesManager.getInstance().addResource(resource);
		resource.refuseCommits_ = true;
		try
		{
			domain.command_.fireEvent("ann");
		}
		finally
		{
			resource.refuseCommits_ = false;
		}
		assertEquals("FAILED", attribute(WORK, "status", "LastExecutionResult"));
		domain.command_.fireEvent("fail");
		assertEquals("FAILED", attribute(WORK, "status", "LastExecutionResult"));
		// For user "fail" the greeting node throws, its exception exit leads to the default
		// stopper, and the status monitor reports STOPPED.
		assertEquals("STOPPED", attribute(WORK, "status", "Status"));
		// Three runs so far: the timer has 3 entries and the counter saw 3 incoming messages, with
		// out 2 (both "ann" runs) and exception 1 (the "fail" run).
		assertEquals(3, ((List<?>) attribute(WORK, "timer", "ExecutionTimes")).size());
		assertEquals(3, attribute(GREETING, "counter", "IncomingMessagesCount"));
		Map<String, Integer> outgoing = new HashMap<String, Integer>();
		outgoing.put("out", 2);
		outgoing.put("exception", 1);
		assertEquals(outgoing, attribute(GREETING, "counter", "OutgoingMessagesCount"));

		// Uninstalling removes the status MBean. The fourth run, "bob", still reaches the timer,
		// which brings it to 4 entries.
		server_.invoke(new ObjectName(WORK + ",Instrumentation=instrumentation,Instrument=status"), "uninstallInstrument", null, null);
		assertFalse(server_.isRegistered(new ObjectName(WORK + ",Instrumentation=instrumentation,Instrument=status")));
		domain.command_.fireEvent("bob");
		assertEquals(4, ((List<?>) attribute(WORK, "timer", "ExecutionTimes")).size());
		// The saved file names timer with its class and counter, and no longer lists the
		// uninstalled status instrument.
		String saved = FileUtils.readFileToString(file, "UTF-8");
		assertTrue(saved.contains("name=\"timer\" type=\"" + BusinessProcessExecutionTimeMonitor.class.getName() + "\""), saved);
		assertTrue(saved.contains("name=\"counter\""), saved);
		assertFalse(saved.contains("name=\"status\""), saved);

		ExecutionContext first = domain.getExecutionContext();
		first.shutdown();
		// Starting again under the same id "instrumented" reads the saved file and rebuilds the
		// instruments on the new process, node and domain.
		ManagedDomain restarted = (ManagedDomain) TestRuntime.start(ManagedDomain.class, "instrumented").getApplicationDomain();
		try
		{
			InstrumentationManager manager = InstrumentationManager.getInstance();
			BusinessProcessInstrumentation work = manager.getBusinessProcessInstrumentation(restarted.work_);
			assertInstanceOf(BusinessProcessExecutionTimeMonitor.class, work.getInstrument("timer"));
			assertNull(work.getInstrument("status"));
			assertInstanceOf(MessageCounter.class, manager.getNodeInstrumentation(restarted.work_.greeting_).getInstrument("counter"));
			assertInstanceOf(LogApplicationDomainInstrument.class, manager.getApplicationDomainInstrumentation(restarted).getInstrument("log"));
			restarted.command_.fireEvent("cid");
			// The rebuilt timer starts empty, so the single "cid" run gives 1 entry, not 5.
			assertEquals(1, ((BusinessProcessExecutionTimeMonitor) work.getInstrument("timer")).getExecutionTimes().size());
		}
		finally
		{
			restarted.getExecutionContext().shutdown();
		}
	}
}
