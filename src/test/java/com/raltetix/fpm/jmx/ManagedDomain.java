/*
 * Builds the domain that the management, instrumentation and monitor tests start. A JMX command
 * producer waits for each run and feeds the "work" process, while a polling producer with an
 * hour-long interval is registered but never connected. In "work", the input leads to the greeting
 * node, whose out exit goes to a recorder and whose exception exit goes to the process's default
 * stopper. Only the command's "notes" and the greeting's "prefix" are marked runtime-configurable,
 * so the tests can check that other parameters refuse writes.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.events.jmx.JMXEventProducer;
import com.raltetix.fpm.events.polling.PollingEventProducer;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.utils.beans.BeanWithRuntimeConfigurableParams;

/**
 * The domain the management tests run: a JMX command runs the process "work", whose node
 * greets the user of the event (and fails for the user "fail"); a polling producer stands idle.
 */
public class ManagedDomain extends ApplicationDomain
{
	public static class GreetingNode extends SingleExitInternalNodeSupport<JMXEvent, String>
	{
		/**
		 * With these defaults, user "ann" gives "hello ann".
		 */
		private String prefix_ = "hello ";
		private String suffix_ = "";

		@Override
		protected String perform(JMXEvent event)
		{
			// The user id is compared by calling equals on it, so an event without a user id
			// throws NullPointerException here.
			if (event.getUserId().equals("fail"))
				throw new IllegalArgumentException("refused");
			return prefix_ + event.getUserId() + suffix_;
		}

		/**
		 * Both getters are optional config parameters; only prefix is later marked
		 * runtime-configurable, so suffix stays read-only over JMX.
		 */
		@ConfigParam(required = false)
		public String getPrefix()
		{
			return prefix_;
		}

		public void setPrefix(String prefix)
		{
			prefix_ = prefix;
		}

		@ConfigParam(required = false)
		public String getSuffix()
		{
			return suffix_;
		}

		public void setSuffix(String suffix)
		{
			suffix_ = suffix;
		}
	}

	public static class WorkProcess extends BusinessProcess
	{
		BusinessProcessInput<JMXEvent> input_;
		public GreetingNode greeting_;
		public RecorderNode out_;

		public WorkProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			input_ = addInput("in", JMXEvent.class);
			// The cast below needs the object that Interceptors.createNode returns to implement
			// BeanWithRuntimeConfigurableParams, and it throws ClassCastException if it does not.
			greeting_ = Interceptors.createNode(GreetingNode.class);
			greeting_.setId("greeting");
			((BeanWithRuntimeConfigurableParams) greeting_).setRuntimeConfigurable("prefix", true);
			addNode(greeting_);
			greeting_.init();
			out_ = TestRuntime.node(this, RecorderNode.class, "out");
			input_.connectNodeToOut(greeting_);
			greeting_.connectNodeToOut(out_);
			// A thrown IllegalArgumentException leaves by this exit, so the run ends at the
			// default stopper and not at out_.
			greeting_.connectNodeToException(getDefaultStopperNode());
		}
	}

	public JMXEventProducer command_;
	public PollingEventProducer poller_;
	public WorkProcess work_;

	public ManagedDomain(String id)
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
		command_ = Interceptors.createEventProducer(JMXEventProducer.class, "command");
		// With waiting on, fireEvent returns only after the process run, so tests can read out_
		// and the monitors straight after firing.
		command_.setWaitExecutionTermination(true);
		addEventProducer(command_);
		command_.init();
		((BeanWithRuntimeConfigurableParams) command_).setRuntimeConfigurable("notes", true);
		poller_ = Interceptors.createEventProducer(PollingEventProducer.class, "poller");
		// 3600000 ms is one hour, so the poller exists with its MBean but does not fire during a
		// test.
		poller_.setPollInterval(3600000);
		addEventProducer(poller_);
		poller_.init();
		work_ = Interceptors.createBusinessProcess(WorkProcess.class, "work");
		addBusinessProcess(work_);
		work_.initialize();
		// The command is the only producer connected to a process.
		BusinessProcess.connect(command_, work_.input_);
	}
}
