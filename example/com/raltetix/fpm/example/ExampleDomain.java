/*
 * Builds a sample domain in which a polling producer named poller, with a poll interval of 1000,
 * feeds the input of a business process. That process's only node writes each event to
 * example-output.txt. Each producer, process and node is created through Interceptors, added to
 * its owner and then initialized, and only after that are they connected.
 */
package com.raltetix.fpm.example;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.events.polling.PollingEvent;
import com.raltetix.fpm.events.polling.PollingEventProducer;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.log.MessageWriter;

/**
 * Example application domain: a polling event producer feeds a business process
 * that writes one line per polling event into example-output.txt.
 */
public class ExampleDomain extends ApplicationDomain
{
	public ExampleDomain(String id)
	{
		super(id);
	}

	@Override
	protected void setInitParams()
	{
		setNotes("Writes a line per polling event into example-output.txt");
	}

	@Override
	protected void init() throws Exception
	{
		PollingEventProducer poller = Interceptors.createEventProducer(PollingEventProducer.class, "poller");
		poller.setPollInterval(1000);
		addEventProducer(poller);
		poller.init();

		WriterProcess process = Interceptors.createBusinessProcess(WriterProcess.class, "writer");
		addBusinessProcess(process);
		process.initialize();

		// getInput returns null until WriterProcess.init has set input_, so this connection has to
		// follow process.initialize().
		BusinessProcess.connect(poller, process.getInput());
	}

	/**
	 * Business process whose input goes to a MessageWriter node.
	 */
	public static class WriterProcess extends BusinessProcess
	{
		private BusinessProcessInput<PollingEvent> input_;

		public WriterProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			// The input is named "in" and accepts PollingEvent messages, which go straight to the
			// writer node.
			input_ = addInput("in", PollingEvent.class);

			MessageWriter writer = Interceptors.createNode(MessageWriter.class);
			writer.setId("writer");
			writer.setOutputFile("example-output.txt");
			addNode(writer);
			writer.init();

			input_.connectNodeToOut(writer);
			// Exceptions raised by the writer are routed to the process's default stopper node.
			writer.connectNodeToException(getDefaultStopperNode());
		}

		public BusinessProcessInput<PollingEvent> getInput()
		{
			return input_;
		}
	}
}
