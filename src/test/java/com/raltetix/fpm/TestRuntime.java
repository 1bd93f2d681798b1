package com.raltetix.fpm;

import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.events.jmx.JMXEventProducer;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.ResourceId;
import com.raltetix.fpm.resources.TransactionalResource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * Starts FPM on a domain as FPM.main does, and the nodes and resources the tests observe it with.
 */
public final class TestRuntime
{
	private TestRuntime()
	{
	}

	public static FPM start(Class<? extends ApplicationDomain> domainClass, String id) throws Exception
	{
		// The domain is set before initialize, and start comes only after initialize has returned.
		FPM fpm = Interceptors.createExecutionContext(FPM.class);
		fpm.setApplicationDomain(Interceptors.createApplicationDomain(domainClass, id));
		fpm.initialize();
		fpm.start();
		return fpm;
	}

	/** Something a test runs while it reads what is printed. */
	public interface Action
	{
		void run() throws Exception;
	}

	/** Returns what the action prints on System.out. */
	public static String printedBy(Action action) throws Exception
	{
		// The original stream is kept so that the finally block restores it even when the action
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes println output reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(out);
		}
		// The buffer is read only after System.out is restored, and it is decoded with the
		// platform charset.
		return printed.toString();
	}

	/** Waits up to ten seconds for the condition, and returns whether it holds. */
	public static boolean eventually(Callable<Boolean> condition) throws Exception
	{
		// The condition is checked every 50 ms for up to 10000 ms, which makes about 200 checks.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(50);
		}
		// This last check runs after the deadline, so a condition that became true during the
		// final sleep still counts. An exception from the condition propagates.
		return condition.call();
	}

	/** Builds the nodes of the process of a {@link TriggeredDomain}. */
	public interface Wiring
	{
		void wire(BusinessProcess process, BusinessProcessInput<JMXEvent> input) throws Exception;
	}

	/**
	 * Starts FPM on a domain whose JMX command "trigger" runs one process, built by the
	 * wiring; the command waits for the process to end.
	 */
	public static TriggeredDomain startTriggered(String id, Wiring wiring) throws Exception
	{
		// The wiring is kept in a static field because TriggeredProcess.init reads it during
		// start, so it must be set before start is called.
		TriggeredDomain.wiring_ = wiring;
		return (TriggeredDomain) start(TriggeredDomain.class, id).getApplicationDomain();
	}

	public static class TriggeredDomain extends ApplicationDomain
	{
		static Wiring wiring_;
		public JMXEventProducer trigger_;
		public TriggeredProcess process_;

		public TriggeredDomain(String id)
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
			// The command waits for the process to end.
			trigger_ = command("trigger");
			process_ = Interceptors.createBusinessProcess(TriggeredProcess.class, "process");
			addBusinessProcess(process_);
			process_.initialize();
			BusinessProcess.connect(trigger_, process_.input_);
		}

		/** Adds a JMX command that waits for its listeners, such as an input node. */
		public JMXEventProducer command(String id) throws Exception
		{
			JMXEventProducer command = Interceptors.createEventProducer(JMXEventProducer.class, id);
			command.setWaitExecutionTermination(true);
			addEventProducer(command);
			command.init();
			return command;
		}

		/** Sends the event of the user to the node, and waits for the process to end. */
		public void run(OutputConnectable<? super JMXEvent> node, String userId)
		{
			// Each call adds the node to the input, then fires the event.
			process_.input_.connectNodeToOut(node);
			fire(userId);
		}

		/** Runs the process for an event of the user, and waits for it. */
		public void fire(String userId)
		{
			trigger_.fireEvent(userId);
		}

		public void shutdown()
		{
			getExecutionContext().shutdown();
		}
	}

	public static class TriggeredProcess extends BusinessProcess
	{
		BusinessProcessInput<JMXEvent> input_;

		public TriggeredProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			input_ = addInput("in", JMXEvent.class);
			TriggeredDomain.wiring_.wire(this, input_);
		}
	}

	/** Creates a node through the interceptors and adds it to the process. */
	public static <T extends com.raltetix.fpm.nodes.Node> T node(BusinessProcess process, Class<T> type, String id) throws Exception
	{
		// The order is: create through the interceptors, set the id, add the node to the process,
		// and only then init it.
		T node = Interceptors.createNode(type);
		node.setId(id);
		process.addNode(node);
		node.init();
		return node;
	}

	/** Keeps what reaches it, on its normal and its exception input. */
	public static class RecorderNode extends NodeSupport
		implements OutputConnectable<Object>, ExceptionOutputConnectable<Object>
	{
		public final BlockingQueue<Object> messages_ = new LinkedBlockingQueue<Object>();
		public final BlockingQueue<Exception> exceptions_ = new LinkedBlockingQueue<Exception>();

		public void process(Object message)
		{
			messages_.add(message);
		}

		/**
		 * The exception and its message go to separate queues. next() returns the message, and
		 * exceptions_ is read on its own.
		 */
		public void processException(Exception exception, Object message)
		{
			exceptions_.add(exception);
			messages_.add(message);
		}

		public Object next() throws InterruptedException
		{
			// This returns null when nothing arrives within ten seconds.
			return messages_.poll(10, TimeUnit.SECONDS);
		}
	}

	/** Opens the file named by the user id of the event. */
	public static class FileOpenerNode extends SingleExitInternalNodeSupport<JMXEvent, InputStream>
	{
		@Override
		protected InputStream perform(JMXEvent event) throws IOException
		{
			// The user id of the event is used as the file path.
			return new FileInputStream(event.getUserId());
		}
	}

	/** Reads the stream it gets into a String and hands that on. */
	public static class ContentReaderNode extends SingleExitInternalNodeSupport<InputStream, String>
	{
		@Override
		protected String perform(InputStream in) throws IOException
		{
			// The whole stream is read as UTF-8 and is not closed here.
			return IOUtils.toString(in, "UTF-8");
		}
	}

	/** Counts the commits and rollbacks the ResourcesManager makes; refuses to commit when told to. */
	public static class CountingResource implements TransactionalResource<Object>
	{
		public volatile boolean refuseCommits_;
		public final AtomicInteger commits_ = new AtomicInteger();
		public final AtomicInteger rollbacks_ = new AtomicInteger();
		private ResourceId<Object> id_;

		public CountingResource(String id)
		{
			id_ = new ResourceId<Object>(id);
		}

		public ResourceId<Object> getResourceId()
		{
			return id_;
		}

		public Object getCurrentInstance()
		{
			// The current instance and every new instance are this same object, so all counts land
			// on one resource.
			return this;
		}

		public void releaseCurrentInstance()
		{
		}

		public Object getNewInstance()
		{
			return this;
		}

		public void init()
		{
		}

		public void terminate()
		{
		}

		public void test()
		{
		}

		public void commitCurrentInstance()
		{
			// A refused commit throws before counting, so it never increments commits_.
			if (refuseCommits_)
				throw new IllegalStateException("commit refused");
			commits_.incrementAndGet();
		}

		public void rollbackCurrentInstance()
		{
			rollbacks_.incrementAndGet();
		}
	}
}
